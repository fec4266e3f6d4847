/*
 * Lets the user rate an appointment, given by the "id" argument, with a RatingBar and a text
 * comment, then post them. getInstance keeps a reference to the CMBookingListFragment that opened
 * this screen. The submit button runs checkField and then postpINGJIA; configPostData shows the
 * server message and, on success, sets isComment and checks the config and offline versions.
 * Pressing back pops the back stack and, only after a successful post, passes the row position to
 * the list fragment through onCMBack.
 */
package com.zalremex.gui.ui.book;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.http.CMHttpClient;
import com.zalremex.gui.http.CMHttpResponseHandler;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.ui.login.CMLoginFragment;
import com.zalremex.gui.utils.AppTools;
import com.zalremex.gui.utils.CMLog;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 预约评价
 *
 */
public class CMBookingJugeFragment extends BaseFragment implements View.OnClickListener {

    private Context context;
    /**
     * Screen to notify on back. It stays null when the no-argument constructor is used, and then
     * no notification is sent.
     */
    private CMBookingListFragment fragment;
    private EditText etName;
    private String id;
    /**
     * Row position taken from the arguments and returned unchanged in the onCMBack bundle.
     */
    private int position = 0;
    private InputMethodManager manager;
    private CMLoginPreference loginPreference;
    private RatingBar ratingBar;
    private View view = null;
    /**
     * Becomes true only when a post returns code 0, and is reset in onCreate.
     */
    private boolean isComment = false;

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("AddBookJuge");
        MainActivity.getInstance().hideTableView(true, 0);
        MainActivity.getInstance().mContent = this;
    }

    /**
     * Android recreates fragments through the no-argument constructor, so a fragment rebuilt that
     * way loses this reference.
     */
    public CMBookingJugeFragment(CMBookingListFragment f) {
        fragment = f;
    }

    public CMBookingJugeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        loginPreference = new CMLoginPreference(context);
        // The arguments must exist and carry "id" and "position".
        id = getArguments().getString("id");
        position = getArguments().getInt("position");
        isComment = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.cm_yuyue_juge, null);
            initView();
        } else {
            ViewGroup vg = (ViewGroup) view.getParent();
            if (vg != null) {
                vg.removeView(view);
            }
        }
        return view;
    }

    @Override
    public void onPause() {
        MobclickAgent.onPageEnd("AddBookJuge");
        // Hides the soft keyboard using the cached view's window token, so the view must already
        // be inflated when the fragment pauses.
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        super.onPause();
    }

    private void initView() {
        view.findViewById(R.id.ivABack).setOnClickListener(this);
        view.findViewById(R.id.ivShare).setOnClickListener(this);
        ratingBar = (RatingBar) view.findViewById(R.id.rerrr);
        etName = (EditText) view.findViewById(R.id.etCONTENT);
    }

    public static CMBookingJugeFragment getInstance(CMBookingListFragment t) {
        CMBookingJugeFragment jugeFragment = new CMBookingJugeFragment(t);
        return jugeFragment;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivABack:
                getFragmentManager().popBackStack();
                // The list fragment is told only after a successful post, so it updates just the
                // row that was actually commented.
                if (isComment) {
                    if (fragment != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("position", position);
                        fragment.onCMBack(bundle);
                    }
                }
                break;
            case R.id.ivShare:
                postpINGJIA();
                break;
            default:
                break;
        }
    }

    private void postpINGJIA() {
        // checkField returns true when the input is invalid, so the request is sent only when it
        // returns false.
        if (!checkField()) {
            if (!AppTools.isNetConnected(context)) {
                Toast.makeText(context, getString(R.string.net_no_open_str), Toast.LENGTH_SHORT).show();
            } else {
                showDialog(context);
                String content = etName.getEditableText().toString();
                RequestParams params = new RequestParams();
                params.put("appointment_id", id);
                params.put("content", content);
                // The raw float rating is sent, while checkField checks only its integer part.
                params.put("score", ratingBar.getRating());
                CMLog.i("TAG", "==========POST --------------params---------" + params.toString());
                CMHttpClient.getInstance().post("v2/user/addPartnerComment", params,
                        new CMHttpResponseHandler() {


                            @Override
                            public void onSuccess(int arg0, Header[] arg1, byte[] responseBody) {
                                super.onSuccess(arg0, arg1, responseBody);
                                try {
                                    dismissDialog();
                                    // The dialog closes before parsing; any exception is only
                                    // printed.
                                    configPostData(new String(responseBody));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(int arg0, Header[] arg1, byte[] responseBody, Throwable e) {
                                super.onFailure(arg0, arg1, responseBody, e);
                                // Failure only closes the dialog. isComment stays unchanged, so
                                // the user can submit again.
                                dismissDialog();
                            }
                        });
            }
        }
    }

    private void configPostData(String response) throws Exception {
        try {
            JSONObject jsonObject = new JSONObject(response);
            int code = jsonObject.getJSONObject("error").getInt("code");
            String message = jsonObject.getJSONObject("error").getString("msg");
            // The server's message is shown for every code, success included.
            showToast(context, message);
            if (code == 0) {
                isComment = true;
                JSONObject config = jsonObject.getJSONObject("config");
                getConfigData(config.getInt("config_version"));
                getOffLineata(config.getInt("offline_version"),
                        config.getString("resource_url"));// 离线数据
            }else if(code==9930101){
                if(context instanceof MainActivity){
                    CMLoginFragment fragment = CMLoginFragment.getInstance(this);
                    ((MainActivity)context).switchContent(fragment, true);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Requests the system config only on a version mismatch and saves the reply with that version
     * only when its code is 0; errors are printed and the request is not repeated here.
     */
    protected void getConfigData(final int version) {
        int config_version = loginPreference.getGloaleConfigVersion();
        if (config_version != version) {
            RequestParams params = new RequestParams();
            CMHttpClient.getInstance().post("v2/config/system", params,
                    new CMHttpResponseHandler() {

                        @Override
                        public void onSuccess(int arg0, Header[] arg1, byte[] responseBody) {
                            super.onSuccess(arg0, arg1, responseBody);
                            try {
                                JSONObject root = new JSONObject(new String(responseBody));
                                JSONObject error = root.getJSONObject("error");
                                int code = error.getInt("code");
                                if (code == 0) {
                                    loginPreference.setGloaleConfig(version, root.toString());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });
        }

    }

    // 离线数据
    private void getOffLineata(final int version, final String url) {

        // A mismatch with the stored offline version passes the version and resource_url to
        // MainActivity's startOffLineService.
        int config_version = loginPreference.getGloaleOffLineVersion();
        if (config_version != version) {
            MainActivity.getInstance().startOffLineService(version, url);
        }

    }


    private boolean checkField() {
        // The cast truncates, so any rating below 1 (for example 0.5 becomes 0) is rejected with a
        // prompt toast.
        int grand =(int) ratingBar.getRating();
        if(grand == 0){
            showToast(context, "请"+getString(R.string.pingjiapingfen));
            return true;
        }
        return false;
    }
}
