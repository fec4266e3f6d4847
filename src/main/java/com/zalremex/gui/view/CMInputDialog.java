/*
 * Presents a text box for writing a reply and forwards the typed text, along with the name, uid
 * and aid it was built with, to a CMShareFragment. init chooses the hint. It shows a plain answer
 * prompt when no name is given or when uid matches the logged-in user, and a reply-to-name prompt
 * otherwise. Cancel closes the dialog; confirm posts without closing it.
 */
package com.zalremex.gui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.zalremex.gui.R;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.ui.share.CMShareFragment;
import com.zalremex.gui.utils.Util;

public class CMInputDialog extends Dialog implements View.OnClickListener {
    private BaseFragment fragment;
    private Context context;
    private CMEditText editText;

    private CMLoginPreference loginPreference;


    /**
     * This constructor keeps no fragment, so confirm has no CMShareFragment to post to.
     */
    public CMInputDialog(BaseFragment fragment, int theme) {
        super(fragment.getActivity(), R.style.self_dialog);
        this.context = fragment.getActivity();
        init();
    }

    private String name;
    private String uid;
    private String aid;

    public CMInputDialog(BaseFragment fragment, String name, String uid, String aid) {
        super(fragment.getActivity(), R.style.self_dialog);
        this.context = fragment.getActivity();
        this.fragment = fragment;
        this.name = name;
        this.uid = uid;
        this.aid = aid;
        // The preference is created before init because init reads the logged-in uid from it.
        this.loginPreference = new CMLoginPreference(context);
        init();
    }

    private void init() {
        setContentView(R.layout.cm_content_input_dialog);
        editText = ((CMEditText) findViewById(R.id.etContent));
        if (Util.isEmpty(name)) {
            editText.setHint("请输入您的回答");
        } else {
            // Both uid strings are parsed as ints, so a non-numeric value throws
            // NumberFormatException here; comparing them as numbers lets "007" match "7".
            if (Integer.parseInt(uid) == Integer.parseInt(loginPreference.getLoginUid())) {
                editText.setHint("请输入您的回答");
            } else {
                editText.setHint("回复: @" + name);
            }
        }
        findViewById(R.id.btCancel).setOnClickListener(this);
        findViewById(R.id.btConfim).setOnClickListener(this);
        Window window = getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        float density = context.getResources().getDisplayMetrics().density;
        windowParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        windowParams.width = (int) (300 * density);
        windowParams.dimAmount = 0.5f;
        window.setAttributes(windowParams);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btCancel:
                dismiss();
                break;
            case R.id.btConfim:
                // The text goes out as typed, and the dialog stays open after confirm because only
                // cancel dismisses it.
                if (fragment instanceof CMShareFragment) {
                    ((CMShareFragment) fragment).postHuiFu(editText.getEditableText().toString(), name, uid, aid);
                }
                break;
        }
    }
}
