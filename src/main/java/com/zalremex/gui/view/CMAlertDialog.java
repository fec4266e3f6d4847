/*
 * Shows a fixed-size confirm/cancel prompt whose text and confirm action are both chosen by the
 * CarTip type code. Each constructor only stores the context, adapter, row position, fragment and
 * tip it receives, then calls init, which builds the view; onClick later reads those same fields.
 * Type 0 leads to login, 10 and 11 delete a row through the adapter, 12 opens a pushed URL, 15
 * cancels a booking, and any other type reposts a question. Cancel and a null tip only close the
 * dialog.
 */
package com.zalremex.gui.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.adapter.CMAddDescAdapter;
import com.zalremex.gui.adapter.CMBookingsAdapter;
import com.zalremex.gui.adapter.CMCarListAdapter;
import com.zalremex.gui.adapter.CMMessageAdapter;
import com.zalremex.gui.adapter.CMSSSSAdapter;
import com.zalremex.gui.adapter.CarManagerAdapter;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.mode.CarTip;
import com.zalremex.gui.ui.addquestion.CMAddquestionFragment;
import com.zalremex.gui.ui.login.CMLoginFragment;
import com.zalremex.gui.ui.push.CMPushAction;
import com.zalremex.gui.ui.search.CMSearchFragment;

public class CMAlertDialog extends Dialog implements View.OnClickListener {

    private CarTip carTip;
    private Button btConfim;
    private Button btCancel;
    /**
     * Only the adapter constructor sets this; types 10, 11 and 15 call back into it with position
     * to act on that row.
     */
    private BaseAdapter adapter = null;

    private Context context;
    /**
     * Set only by the fragment constructor; type 0 hands it to the login screen, and the catch-all
     * type asks it to repost.
     */
    private BaseFragment fragment;
    private int position;

    public CMAlertDialog(Context context, int theme) {
        super(context, R.style.self_dialog);
        this.context = context;
        init();
    }

    public CMAlertDialog(Context context, CarTip carTip) {
        super(context, R.style.self_dialog);
        this.context = context;
        this.carTip = carTip;
        init();
    }

    public CMAlertDialog(Context context, BaseAdapter adapter, int posiotion, CarTip carTip) {
        super(context, R.style.self_dialog);
        this.context = context;
        this.adapter = adapter;
        this.carTip = carTip;
        this.position = posiotion;
        init();
    }

    /**
     * The context comes from the fragment's activity, so the fragment must be attached when the
     * dialog is built.
     */
    public CMAlertDialog(BaseFragment fragment, CarTip carTip) {
        super(fragment.getActivity(), R.style.self_dialog);
        this.fragment = fragment;
        this.context = fragment.getActivity();
        this.carTip = carTip;
        init();
    }

    public CMAlertDialog(Context context) {
        super(context, R.style.self_dialog);
        this.context = context;
        init();
    }

    private void init() {
        setContentView(R.layout.cm_dialog_tip);
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        TextView tvContent = ((TextView) findViewById(R.id.tvContent));
        btConfim = ((Button) findViewById(R.id.btConfim));
        btConfim.setOnClickListener(this);
        btCancel = ((Button) findViewById(R.id.btCancel));
        btCancel.setOnClickListener(this);

        // The title is set before the type checks so that type 12 can replace it with its own
        // heading.
        tvTitle.setText("温馨提示");
        // carTip is null for the constructors that take no tip; the layout's own content text is then kept.
        if (carTip == null) {
            // Nothing type-specific to show.
        } else if (carTip.getType() == 0) {
            tvContent.setText("为了得到更专业的技师服务，建议您先登录");
        } else if (carTip.getType() == 10) {
            tvContent.setText("是否要删除?");
        } else if (carTip.getType() == 11) {
            tvContent.setText("是否要删除此消息?");
        } else if (carTip.getType() == 12) {
            tvTitle.setText("新消息");
            tvContent.setText(carTip.getContent());
        } else if (carTip.getType() == 15) {
            tvContent.setText(carTip.getContent());
        } else {
            // Every unlisted type code lands here and gets the repost question; the last branch in
            // onClick matches this catch-all.
            tvContent.setText("问发布失败，是否重新发送?");
        }

        Window window = getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        // Size is given in dp and scaled by density, e.g. density 3.0 gives a window 900 px wide
        // and 600 px high.
        float density = context.getResources().getDisplayMetrics().density;
        windowParams.height = (int) (200 * density);
        windowParams.width = (int) (300 * density);
        windowParams.dimAmount = 0.5f;
        window.setAttributes(windowParams);
        // FLAG_DIM_BEHIND makes dimAmount take effect, darkening the screen behind the dialog by
        // half.
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

    }

    @Override
    public void onClick(View v) {
        // Dismissing first closes the dialog whichever button was pressed, even when the chosen
        // action then does nothing.
        dismiss();
        if (carTip == null) {
            return;
        }
        // Only the confirm button has a case, so cancel ends after the dismiss above.
        switch (v.getId()) {
            case R.id.btConfim:
                if (carTip.getType() == 0) {
                    // Navigation needs MainActivity's switchContent; with any other context,
                    // confirming the login prompt only closes it.
                    if (context instanceof MainActivity) {
                        CMLoginFragment fragment2 = CMLoginFragment.getInstance(fragment);
                        // From the search screen, the pending category (content) and question text
                        // are passed as the login fragment's arguments.
                        if (fragment instanceof CMSearchFragment) {
                            Bundle args = new Bundle();
                            args.putString("category", carTip.getContent());
                            args.putString("contentQuestion", carTip.getQuestionContent());
                            fragment2.setArguments(args);
                        } else {
                            fragment2 = CMLoginFragment.getInstance(fragment);
                        }
                        ((MainActivity) context).switchContent(fragment2, true);
                    }
                } else if (carTip.getType() == 10) {
                    // Confirm is routed by the adapter's concrete class.
                    if (adapter instanceof CMCarListAdapter) {
                        ((CMCarListAdapter) adapter).delMessage(position);
                    } else if (adapter instanceof CMAddDescAdapter) {
                        ((CMAddDescAdapter) adapter).addItem(position, false, null);
                    } else if (adapter instanceof CMSSSSAdapter) {
                        ((CMSSSSAdapter) adapter).delMessage(position);
                    } else if (adapter instanceof CarManagerAdapter) {
                        ((CarManagerAdapter) adapter).delMessage(position);
                    }
                } else if (carTip.getType() == 15) {
                    // Only a CMBookingsAdapter reacts. The status the button chose (kept in
                    // questionContent; content is the prompt) is passed along with the row index.
                    if (adapter instanceof CMBookingsAdapter) {
                        ((CMBookingsAdapter) adapter).cancelBookings(position, carTip.getQuestionContent());
                    }
                } else if (carTip.getType() == 11) {
                    ((CMMessageAdapter) adapter).delMessage(position);
                } else if (carTip.getType() == 12) {
                    // The pushed URL is handed to CMPushAction together with the dialog's context,
                    // which performs the linked action.
                    String url = carTip.getUrl();
                    Bundle bundle = new Bundle();
                    bundle.putString("url", url);
                    CMPushAction.getInstance().handleThirdAction(url, context);
                } else {
                    // Catch-all confirm: only an owner that is a CMAddquestionFragment is asked to
                    // repost; any other owner gets nothing.
                    if (fragment instanceof CMAddquestionFragment) {
                        ((CMAddquestionFragment) fragment).repostDialog();
                    }
                }
                break;
        }

    }
}
