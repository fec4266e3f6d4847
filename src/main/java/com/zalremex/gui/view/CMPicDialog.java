/*
 * Offers a centered three-row picker for taking a photo, choosing from the album, or cancelling.
 * Every row dismisses the dialog first. The camera and album rows then call MainActivity's
 * startCamera or startAlbum, and do nothing more when the context is another kind of activity.
 */
package com.zalremex.gui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;

public class CMPicDialog extends Dialog {

    private Context context;

    public CMPicDialog(Context context, int theme) {
        super(context, R.style.self_dialog);
        this.context = context;
        init();
    }

    public CMPicDialog(Context context) {
        super(context, R.style.self_dialog);
        this.context = context;
        init();
    }

    private void init() {
        setContentView(R.layout.takepic);
        findViewById(R.id.llPIC).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CMPicDialog.this.dismiss();
                if (context instanceof MainActivity)
                    ((MainActivity) context).startCamera();
            }
        });
        findViewById(R.id.llXiangce).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CMPicDialog.this.dismiss();
                if (context instanceof MainActivity)
                    ((MainActivity) context).startAlbum();
            }
        });
        findViewById(R.id.llQuxiao).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CMPicDialog.this.dismiss();
            }
        });
        Window window = getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        float density = context.getResources().getDisplayMetrics().density;
        // Height wraps the three rows while width is fixed at 200 dp, e.g. 400 px at density 2.0.
        windowParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        windowParams.width = (int) (200 * density);
        windowParams.dimAmount = 0.5f;
        // Gravity.CENTER pins the window to the middle of the screen.
        windowParams.gravity = Gravity.CENTER;
        window.setAttributes(windowParams);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
}
