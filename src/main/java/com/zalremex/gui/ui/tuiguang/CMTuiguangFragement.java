/*
 * Shows a single-field form that either submits a redemption code to v2/coupon/redeem or an invite
 * code to v2/user/edit, depending on whether the arguments bundle carries the isDuihuan key.
 * onCreate reads that flag once, and initView uses it to set the title, hint, tip area and length
 * limit, so the flag must be set before the view is built. postData checks connectivity and input,
 * shows a dialog and posts through CMHttpClient. The success handler dismisses the dialog and
 * hands the body to configYanzhengData, which pops back on success and, in invite mode, tells the
 * passed-in profile fragment to refresh, or opens CMLoginFragment for code 9930101.
 */
package com.zalremex.gui.ui.tuiguang;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.http.CMHttpClient;
import com.zalremex.gui.http.CMHttpResponseHandler;
import com.zalremex.gui.ui.login.CMLoginFragment;
import com.zalremex.gui.ui.wo.CMProfileFragment;
import com.zalremex.gui.ui.youhui.CMYouhuiFragment;
import com.zalremex.gui.utils.AppTools;
import com.zalremex.gui.utils.CMLog;
import com.zalremex.gui.utils.Util;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONObject;

public class CMTuiguangFragement extends BaseFragment implements View.OnClickListener{
    private InputMethodManager manager;
    /**
     * True only when the arguments hold the isDuihuan key; it picks redeem mode over invite mode
     * for the title, hint, length limit, validation, endpoint and what happens after success.
     */
    private boolean isDuihuan;
    /**
     * Page opened by the btXiZe button, read from the duihuanguize argument; it stays null without
     * that key, and the button then does nothing.
     */
    private String youhuiImageRedirectUrl;
    private EditText etContent;
    private Context context;
    private View view;
    private TextView tvShowText;
    /**
     * Fragment asked to refresh after a successful invite submit; with the no-argument constructor
     * it stays null, and the instanceof check in configYanzhengData then skips the refresh.
     */
    private BaseFragment cmProfileFragment;

    public CMTuiguangFragement(BaseFragment cmProfileFragment)
    {
        this.cmProfileFragment = cmProfileFragment;
    }

    public CMTuiguangFragement()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        manager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        Bundle bundle = getArguments();
        if(bundle!=null)
        {
            // Only the presence of the key matters, not its value, so a bundle holding isDuihuan
            // with any value switches to redeem mode.
            if(bundle.containsKey("isDuihuan"))
            {
                isDuihuan = true;
                youhuiImageRedirectUrl = bundle.getString("duihuanguize");
            }else
            {
                isDuihuan = false;
            }
        }else
        {
            isDuihuan = false;
        }
    }

    /**
     * 创建 new instance
     * @param cmProfileFragment
     * @return
     */
    public static CMTuiguangFragement getInstance(BaseFragment cmProfileFragment)
    {
        return new CMTuiguangFragement(cmProfileFragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.cm_tuiguang,null);
        initView(view);
        return view;
    }

    @Override
    public void onResume() {
        MainActivity.getInstance().mContent = this;
        MainActivity.getInstance().hideTableView(true,0);
        MobclickAgent.onPageStart("Tuiguang");
        // etContent is assigned in onCreateView, which runs before onResume, so the keyboard
        // request here targets an existing field.
        manager.showSoftInput(etContent, 1);
        super.onResume();
    }

    @Override
    public void onPause() {
        MobclickAgent.onPageEnd("Tuiguang");
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.ivABack:
                getFragmentManager().popBackStack();
                break;
            case R.id.btPost:
                postData();
                break;
            case R.id.btXiZe:
                // The rules page opens only with a non-empty URL and a MainActivity host;
                // otherwise the click is ignored.
                if(!Util.isEmpty(youhuiImageRedirectUrl)&&context instanceof MainActivity) {
                    MobclickAgent.onEvent(context,"MoreYouhui");
                    CMYouhuiFragment fragment = CMYouhuiFragment.getInstance();
                    Bundle bundle = new Bundle();
                    bundle.putString("url", youhuiImageRedirectUrl);
                    bundle.putString("tttttttt","兑换规则");
                    fragment.setArguments(bundle);
                    ((MainActivity)context).switchContent(fragment,true);
                }
                break;
        }
    }

    /**
     * 提交数据
     */
    private void postData()
    {
        // Without a network connection only a toast is shown, and nothing is validated or sent.
        if(!AppTools.isNetConnected(context))
        {
            Toast.makeText(context,getString(R.string.net_no_open_str),Toast.LENGTH_SHORT).show();
        }else
        {
            String content = etContent.getEditableText().toString();
            if(isDuihuan)
            {
                 if(Util.isEmpty(content))
                 {
                     showToast(context,"请输入兑换码");
                     return;
                 }
            }else
            {
                if(Util.isEmpty(content))
                {
                    showToast(context,"请输入"+getString(R.string.yaoqingma));
                    return;
                }
                // The length filter caps invite input at 11 characters, so only full-length
                // entries must pass Util.isPhone: a 10-character code is sent unchecked, while an
                // 11-character one is rejected unless Util.isPhone accepts it.
                if(content.length()>=11&&!Util.isPhone(content))
                {
                    showToast(context,"请输入正确格式的"+getString(R.string.yaoqingma));
                    return;
                }
            }
            showDialog(context);
            RequestParams params = new RequestParams();
            String url;
            if(isDuihuan)
            {
                url = "v2/coupon/redeem";
                params.put("code",content);
            }else
            {
                params.put("invite_from",content);
                url = "v2/user/edit";
            }
            CMHttpClient.getInstance().post(url,params,new CMHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    super.onSuccess(statusCode, headers, response);
                    try
                    {
                        dismissDialog();
                        // The dialog is dismissed before parsing, so a body that fails to parse,
                        // caught and printed below, does not leave the dialog showing.
                        configYanzhengData(new String(response));
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    super.onFailure(statusCode, headers, responseBody, error);
                    dismissDialog();
                }
            });
        }
    }

    /**
     * Expects a JSON body with an error object holding an int code and a string msg; msg is shown
     * as a toast for every code, and code 0 counts as success.
     */
    private void configYanzhengData(String string)throws Exception
    {
        CMLog.i("TAG","=====master/configYanzhengData========="+string);
        JSONObject jsonObject = new JSONObject(string);
        int code = jsonObject.getJSONObject("error").getInt("code");
        String mesage = jsonObject.getJSONObject("error").getString("msg");
        showToast(context,mesage);
        if(code==0)
        {
            // On success the page is popped in both modes; only invite mode then passes a
            // refreshView bundle to the profile fragment's onCMBack.
            getFragmentManager().popBackStack();
            if(!isDuihuan)
            {
                Bundle bundle = new Bundle();
                bundle.putString("refreshView","refreshView");
                if(cmProfileFragment instanceof CMProfileFragment)
                {
                    ((CMProfileFragment)cmProfileFragment).onCMBack(bundle);
                }
            }
        }else if(code==9930101)
        {
            // For code 9930101 a CMLoginFragment is opened with this fragment passed to it,
            // provided the host is MainActivity; any other non-zero code only shows the toast.
            if(context instanceof MainActivity) {
                CMLoginFragment fragment = CMLoginFragment.getInstance(this);
                ((MainActivity)context).switchContent(fragment,true);
            }
        }
    }

    private void initView(View view)
    {
        view.findViewById(R.id.ivABack).setOnClickListener(this);
        view.findViewById(R.id.btPost).setOnClickListener(this);
        TextView textView = (TextView)view.findViewById(R.id.tvTitle);
        // Redeem mode swaps the title and label text, shows the llTip area and wires btXiZe; in
        // invite mode that button gets no listener.
        if(isDuihuan)
        {
            textView.setText("兑换优惠码");
            view.findViewById(R.id.llTip).setVisibility(View.VISIBLE);
            view.findViewById(R.id.btXiZe).setOnClickListener(this);
            ((TextView)view.findViewById(R.id.tvddd)).setText("兑换");
        }
        etContent = (EditText)view.findViewById(R.id.etContent);
        etContent.requestFocus();
        if(isDuihuan)
        {
            etContent.setHint("请输入兑换码");
            // Redeem codes may be up to 12 characters and invite input up to 11; the 11 cap is
            // what the length check in postData relies on.
            etContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
        }else
        {
            etContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        }
        tvShowText = (TextView)view.findViewById(R.id.tvShowText);
        etContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                // Mirrors the field in upper case on every change, so typing ab12 shows AB12; the
                // text sent by postData keeps its original case.
                tvShowText.setText(arg0.toString().toUpperCase());
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
    }
}
