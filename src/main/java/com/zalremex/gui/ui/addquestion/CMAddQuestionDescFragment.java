/*
 * Collects a description and up to three pictures and posts them, with content, category and car
 * ids from a CarQuestionBean argument, to question/addQuestion. showPublish(true) hides the input
 * panel, shows a spinning sending panel, arms a timer and then calls postQuestion. When the timer
 * fires, a Handler runs changeShouye to mark the push as complete. Offline, HTTP-failure and
 * non-200 paths call showPublish(false), which returns to input and cancels the timer, and all but
 * the offline one then open the repost dialog. Picture results arrive through the CMDataCallBack
 * methods and go to the list adapter.
 */
package com.zalremex.gui.ui.addquestion;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.adapter.CMAddDescAdapter;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.cminterface.CMDataCallBack;
import com.zalremex.gui.http.CMHttpClient;
import com.zalremex.gui.http.CMHttpResponseHandler;
import com.zalremex.gui.mode.CarBrandItemData;
import com.zalremex.gui.mode.CarQuestionBean;
import com.zalremex.gui.mode.CarTip;
import com.zalremex.gui.ui.hot.CMHotFragment;
import com.zalremex.gui.ui.shouye.CMContentFragment;
import com.zalremex.gui.utils.AppTools;
import com.zalremex.gui.utils.CMLog;
import com.zalremex.gui.utils.Util;
import com.zalremex.gui.view.CMAlertDialog;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONObject;

public class CMAddQuestionDescFragment extends BaseFragment implements
        View.OnClickListener, CMDataCallBack {

    private Context context = null;
    private View view = null;

    public CMAddDescAdapter adapter;
    private List<CarBrandItemData> brandItems = null;

    private ListView lvList;
    private EditText etContent;

    private View llInputView;
    private View llPublish;

    /**
     * Null when no timer is armed; the two navigation buttons, showPublish(false) and changeShouye
     * cancel and clear it.
     */
    private Timer dismissTimer = null;
    /**
     * In seconds: showPublish multiplies by 1000, so 5 gives a 5000 ms delay.
     */
    private int dismissTime = 5;

    private CarQuestionBean bean;

    private InputMethodManager manager = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();

        manager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // getInstance sets no arguments, so the caller must attach a Bundle holding the bean under
        // addQuestion before this runs, or getArguments returns null here.
        bean = (CarQuestionBean) getArguments().getSerializable("addQuestion");
    }

    @Override
    public void onCoverViewHideOrShow(boolean isShow) {

        if (isShow) {
            coverView.setVisibility(View.VISIBLE);
        } else {
            coverView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onResume() {
        // Marks this fragment as the activity's current content and asks for the keyboard on the
        // description box.
        MainActivity.getInstance().mContent = this;
        manager.showSoftInput(etContent, InputMethodManager.SHOW_IMPLICIT);
        super.onResume();
        MobclickAgent.onPageStart("CM_AddQuestionDesc");
    }

    @Override
    public void onPause() {
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        super.onPause();
        MobclickAgent.onPageEnd("CM_AddQuestionDesc");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept, so initView runs once per instance and typed text and chosen
        // pictures stay when the view is shown again.
        if (view == null) {
            view = inflater.inflate(R.layout.cm_add_question_desc, null);
            initView(view);

            return view;
        } else {
            // 复用已创建的视图，先从旧的父容器中移除
            ViewGroup parent = (ViewGroup) view.getParent();
            // A View can have only one parent, so returning it still attached would make the
            // container's addView throw.
            if (parent != null) {
                parent.removeView(view);
            }
            return view;
        }

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btBack:
                MobclickAgent.onEvent(context, "CM_TIWEN_DESC_CANCEL");
                getFragmentManager().popBackStack();
                break;
            case R.id.btNext:
                showPublish(true);

                break;
            case R.id.ivCamera:

                { // 拍照
                    // Three pictures is the cap; below it, indexChoose is set to the current
                    // count, e.g. 2 with two pictures, giving takePhoto the next free slot, and
                    // the keyboard is hidden first.
                    if (adapter.getCount() >= 3) {
                        showToast(context, getString(R.string.allowpicnow));

                    } else {
                        adapter.indexChoose = adapter.getCount();

                        manager.hideSoftInputFromWindow(view.getWindowToken(),
                                0);

                        // The last takePhoto argument is 0 here and 1 in the album branch.
                        if (context instanceof MainActivity) {

                            ((MainActivity) context).takePhoto(adapter,
                                    adapter.indexChoose, 0);
                        }

                    }

                }

                break;
            case R.id.ivAlbum: { // 相册

                if (adapter.getCount() >= 3) {
                    showToast(context, getString(R.string.allowpicnow));

                } else {

                    adapter.indexChoose = adapter.getCount();

                    manager.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    if (context instanceof MainActivity) {

                        ((MainActivity) context).takePhoto(adapter,
                                adapter.indexChoose, 1);
                    }
                }
            }
            break;

            case R.id.btShouye:
                if (context instanceof MainActivity) {
                    // Cancelling before leaving keeps a pending tick from running changeShouye on
                    // this page after another fragment replaces it.
                    if (dismissTimer != null) {
                        dismissTimer.cancel();
                        dismissTimer = null;
                    }
                    CMContentFragment baseFragment;
                    baseFragment = CMContentFragment.getInstance();

                    ((MainActivity) context).switchChooseContent(baseFragment);
                }

                break;
            case R.id.btAround:
                if (context instanceof MainActivity) {
                    if (dismissTimer != null) {
                        dismissTimer.cancel();
                        dismissTimer = null;
                    }
                    CMHotFragment baseFragment;
                    baseFragment = CMHotFragment.getInstance();
                    Bundle bundle = new Bundle();
                    bundle.putInt("index", 0);

                    baseFragment.setArguments(bundle);
                    ((MainActivity) context).switchChooseContent(baseFragment);
                }

                break;

            default:
                break;
        }
    }

    /**
     * Timer tasks run on the Timer's own thread; this Handler, tied to the Looper of the thread
     * that builds the fragment, receives the empty message and runs changeShouye there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            changeShouye();
        }
    };

    /**
     * Stops the timer, hides the spinner and swaps the status text for the completion message plus
     * a toast. It is reached only from the timer, so completion shows after dismissTime seconds
     * unless a failure path cancelled the timer first.
     */
    private void changeShouye() {
        if (dismissTimer != null) {
            dismissTimer.cancel();
            dismissTimer = null;
        }
        view.findViewById(R.id.dsad).setVisibility(View.GONE);
        ((TextView) (view.findViewById(R.id.DAD))).setText("提问推送完成");
        showToast(context, "提问推送完成");
    }

    /**
     * Runs the whole publish sequence again, so each call sends a new request.
     */
    public void repostDialog() {
        showPublish(true);

    }

    protected void postQuestion() {
        // Offline: showPublish(false) returns to input and cancels the timer that
        // showPublish(true) armed before calling here.
        if (!AppTools.isNetConnected(context)) {// 未打开网络
            Toast.makeText(context, getString(R.string.net_no_open_str),
                    android.widget.Toast.LENGTH_SHORT).show();
            showPublish(false);
        } else {
            RequestParams params = new RequestParams();
            String contneg = etContent.getEditableText().toString();
            // A description is always sent; an empty box becomes a single space.
            if (Util.isEmpty(contneg)) {
                params.put("description", " ");
            } else {
                params.put("description", contneg);
            }
            params.put("content", bean.getContent());
            params.put("category", bean.getCategory());
            params.put("brand_id", bean.getBrand_id());
            params.put("series_id", bean.getSeries_id());
            params.put("model_id", bean.getModel_id());

            // For sizes 0 to 3, three image slots are sent: filled slots take getBrand_firstChar
            // as URL and getBrand_name as text in list order, the rest a single space. With two
            // pictures, slots 1 and 2 are filled and slot 3 is blank.
            int size = brandItems.size();
            if (size == 0) {
                params.put("imgUrl_1", " ");
                params.put("imgDesc_1", " ");
                params.put("imgUrl_2", " ");
                params.put("imgDesc_2", " ");
                params.put("imgUrl_3", " ");
                params.put("imgDesc_3", " ");

            } else if (size == 1) {
                CarBrandItemData b1 = brandItems.get(0);
                params.put("imgUrl_1", b1.getBrand_firstChar());
                params.put("imgDesc_1", b1.getBrand_name());
                params.put("imgUrl_2", " ");
                params.put("imgDesc_2", " ");
                params.put("imgUrl_3", " ");
                params.put("imgDesc_3", " ");

            } else if (size == 2) {
                CarBrandItemData b1 = brandItems.get(0);
                CarBrandItemData b2 = brandItems.get(1);

                params.put("imgUrl_1", b1.getBrand_firstChar());
                params.put("imgDesc_1", b1.getBrand_name());
                params.put("imgUrl_2", b2.getBrand_firstChar());
                params.put("imgDesc_2", b2.getBrand_name());
                params.put("imgUrl_3", " ");
                params.put("imgDesc_3", " ");

            } else if (size == 3) {
                CarBrandItemData b1 = brandItems.get(0);
                CarBrandItemData b2 = brandItems.get(1);
                CarBrandItemData b3 = brandItems.get(2);

                params.put("imgUrl_1", b1.getBrand_firstChar());
                params.put("imgDesc_1", b1.getBrand_name());
                params.put("imgUrl_2", b2.getBrand_firstChar());
                params.put("imgDesc_2", b2.getBrand_name());
                params.put("imgUrl_3", b3.getBrand_firstChar());
                params.put("imgDesc_3", b3.getBrand_name());
            }
            CMLog.i("TAG", "========question addd-=========" + params.toString());
            // A success body goes to configData, where a parse error is only logged; a failure
            // toasts the error text and opens the repost dialog.
            CMHttpClient.getInstance().post("question/addQuestion",
                    params, new CMHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              byte[] responseBody) {
                            super.onSuccess(statusCode, headers, responseBody);

                            try {
                                String content = new String(responseBody);
                                configData(content);
                            } catch (Exception e) {
                                e.printStackTrace();
                                CMLog.i("TAG",
                                        "=====Exception===="
                                                + e.getLocalizedMessage());
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              byte[] responseBody, Throwable error) {
                            super.onFailure(statusCode, headers, responseBody,
                                    error);
                            showToast(context, error.getLocalizedMessage());
                            showRepostDialog();
                        }

                    });

        }
    }

    /**
     * Only header.code is checked: anything but 200 opens the repost dialog and toasts the raw
     * body, while 200 leaves the sending panel and timer running. A missing header or code makes
     * getJSONObject or getInt throw, which the caller logs.
     */
    private void configData(String data) throws Exception {
        CMLog.i("TAG", "======ADDD QUESTION---------" + data);
        JSONObject jb = new JSONObject(data);
        JSONObject header = jb.getJSONObject("header");
        if (header.getInt("code") != 200) {
            showRepostDialog();
            showToast(context, data);
            return;
        }
    }

    private CMAlertDialog alertDialog = null;

    /**
     * Going back to the input panel first also cancels the completion timer before the dialog
     * opens.
     */
    private void showRepostDialog() {
        showPublish(false);
        CarTip data = new CarTip();
        data.setType(2);
        alertDialog = new CMAlertDialog(this, data);
        alertDialog.show();
    }

    private void initView(View view) {
        coverView = view.findViewById(R.id.cm_cover_view);
        llInputView = view.findViewById(R.id.llInputView);

        view.findViewById(R.id.btBack).setOnClickListener(this);
        view.findViewById(R.id.btNext).setOnClickListener(this);
        view.findViewById(R.id.ivCamera).setOnClickListener(this);
        view.findViewById(R.id.ivAlbum).setOnClickListener(this);

        lvList = (ListView) view.findViewById(R.id.lvList);
        etContent = (EditText) view.findViewById(R.id.etContent);
        etContent.requestFocus();
        etContent.setHint("示例：购于2015年4月，约当前公里数20392公里，然后换行详细描述您的车辆面临的问题。");
        // The list is reused and cleared if it exists, so the new adapter starts with no pictures.
        if (brandItems == null) {
            brandItems = new ArrayList<CarBrandItemData>();
        } else {
            brandItems.clear();
        }

        adapter = new CMAddDescAdapter(context, brandItems);
        lvList.setAdapter(adapter);
        // 初始化PublishView
        initPublishView(view);
        // Starts on the input panel with no timer armed.
        showPublish(false);
    }

    private void initPublishView(View view) {

        llPublish = view.findViewById(R.id.llPublish);
        llPublish.findViewById(R.id.btShouye).setOnClickListener(this);
        llPublish.findViewById(R.id.btAround).setOnClickListener(this);
    }
    public void showPublish(boolean isShow) {
        if (isShow) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            llInputView.setVisibility(View.GONE);
            llPublish.setVisibility(View.VISIBLE);

            TextView textView = ((TextView) view.findViewById(R.id.DAD));
            textView.setText(getString(R.string.sending));
            final ImageView image = (ImageView) view.findViewById(R.id.dsad);

            Animation animation = AnimationUtils.loadAnimation(context,
                    R.anim.rote_circle);

            // When the spin animation ends the spinner image is hidden; changeShouye also hides
            // it, whichever comes first.
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    image.setVisibility(View.GONE);
                }
            });

            image.startAnimation(animation);

            if (dismissTimer != null) {

                dismissTimer = null;

            }

            // The task only posts message 0, leaving all view work to the handler.
            dismissTimer = new Timer();
            dismissTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(0);
                }
            }, dismissTime * 1000);

            // Posting comes after the timer is armed, so failure paths calling showPublish(false)
            // find a timer to cancel.
            postQuestion();

        } else {
            llInputView.setVisibility(View.VISIBLE);
            llPublish.setVisibility(View.GONE);

            if (dismissTimer != null) {
                dismissTimer.cancel();
                dismissTimer = null;
            }
        }
    }

    /**
     * Returns a new instance on each call, with no arguments set.
     */
    public static CMAddQuestionDescFragment getInstance() {
        CMAddQuestionDescFragment fragment = new CMAddQuestionDescFragment();
        return fragment;
    }

    @Override
    public void onPicCallBack(String path) {
        CMLog.i("TAG", "====onPicCallBack=======" + path);
        // The adapter gets the current brandItems size as position, e.g. 1 when one picture
        // exists; onPicUrlCallBack does the same for a URL.
        adapter.addItem(brandItems.size(), true, path);
    }

    @Override
    public void onPicUrlCallBack(String path) {
        adapter.addItemUrl(brandItems.size(), path);

    }
}
