/*
 * Lets the user pick female, male or the third option on a profile screen, and passes the matching
 * string resource to CMProfileFragment.setSex. Each row dismisses the dialog and then reports the
 * choice.
 */
package com.zalremex.gui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.zalremex.gui.R;
import com.zalremex.gui.ui.wo.CMProfileFragment;

public class CMSexDialog extends Dialog implements View.OnClickListener {

    private Context context;
    /**
     * Only the three-argument constructor sets this, and onClick calls it for every row, so the
     * dialog must be built with that constructor.
     */
    private CMProfileFragment cmProfileFragment;

    public CMSexDialog(Context context, int theme) {
        super(context, R.style.self_dialog);
        this.context = context;
        init();
    }

    public CMSexDialog(Context context) {
        super(context, R.style.self_dialog);
        this.context = context;
        init();
    }

    public CMSexDialog(Context context, CMProfileFragment cmProfileFragment) {
        super(context, R.style.self_dialog);
        this.context = context;
        this.cmProfileFragment = cmProfileFragment;
        init();
    }

    private void init() {
        setContentView(R.layout.cm_sex);
        findViewById(R.id.llFeMale).setOnClickListener(this);
        findViewById(R.id.llMale).setOnClickListener(this);
        findViewById(R.id.llBaomi).setOnClickListener(this);
        Window window = getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        float density = context.getResources().getDisplayMetrics().density;
        windowParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Width is 300 dp scaled by density, e.g. 600 px at density 2.0; height wraps the three
        // rows.
        windowParams.width = (int) (300 * density);
        windowParams.dimAmount = 0.5f;
        window.setAttributes(windowParams);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        switch (v.getId()) {
            case R.id.llMale:
                // The text comes from resources, so setSex receives the string for the current
                // locale.
                cmProfileFragment.setSex(context.getResources().getString(R.string.male));
                break;
            case R.id.llFeMale:
                cmProfileFragment.setSex(context.getResources().getString(R.string.female));
                break;
            case R.id.llBaomi:
                cmProfileFragment.setSex(context.getResources().getString(R.string.baomi));
                break;
        }
    }
}
