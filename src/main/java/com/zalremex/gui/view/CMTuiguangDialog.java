/*
 * A modal dialog that reads one line of text and hands it to the fragment that opened it. The
 * constructor keeps the fragment and its activity, then init loads the layout, wires both buttons
 * to onClick and sizes and dims the window. On confirm, empty text shows a short toast; otherwise
 * the text and this dialog go to showTuiguang, but only when the owner is a CMProfileFragment.
 */
package com.zalremex.gui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.zalremex.gui.R;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.ui.wo.CMProfileFragment;
import com.zalremex.gui.utils.Util;

/**
 * 邀请码输入框
 */
public class CMTuiguangDialog extends Dialog implements View.OnClickListener {

    private BaseFragment fragment;
    private Context context;
    private EditText editText;

    public CMTuiguangDialog(BaseFragment activity) {
        // The fragment must already be attached, because getActivity supplies the dialog's
        // context.
        super(activity.getActivity(), R.style.self_dialog);
        this.context = activity.getActivity();
        this.fragment = activity;
        init();
    }

    private void init() {
        setContentView(R.layout.cm_content_yaoqing_input_dialog);
        editText = (EditText) findViewById(R.id.etContent);
        findViewById(R.id.btCancel).setOnClickListener(this);
        findViewById(R.id.btConfim).setOnClickListener(this);
        Window w = getWindow();
        WindowManager.LayoutParams wl = w.getAttributes();
        // Sizes are in dp scaled by screen density, so at density 2.0 the window is 400 by 600
        // pixels.
        wl.height = (int) (200 * context.getResources().getDisplayMetrics().density);
        wl.width = (int) (300 * context.getResources().getDisplayMetrics().density);
        wl.dimAmount = 0.5f;
        w.setAttributes(wl);
        // The 0.5 dim amount only takes effect once this flag is set.
        w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btCancel:
                dismiss();
                break;
            case R.id.btConfim:
                String s = editText.getEditableText().toString();
                if (Util.isEmpty(s)) {
                    Toast.makeText(context, context.getResources().getString(R.string.tuiguyangnull), Toast.LENGTH_SHORT).show();
                } else {
                    // For any other fragment type, confirm does nothing, and this dialog never
                    // dismisses itself on confirm.
                    if (fragment instanceof CMProfileFragment)
                        ((CMProfileFragment) fragment).showTuiguang(s, this);
                }
                break;
        }
    }
}
