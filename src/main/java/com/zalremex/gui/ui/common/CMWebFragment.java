/*
 * Shows a web page inside the main activity. onCreate reads a url, an optional title and a
 * "service" flag from the fragment arguments, and initView, called from onCreateView, sets up a
 * WebView with those values and loads the url. While resumed, the fragment registers itself as
 * MainActivity's current content, hides the tab bar and reports an "AllWebView" MobclickAgent
 * page. The back button steps through WebView history before popping the fragment back stack. When
 * the service flag is set, a completion button switches to CMServiceFragment.
 */
package com.zalremex.gui.ui.common;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.ui.service.CMServiceFragment;
import com.zalremex.gui.utils.CMLog;
import com.zalremex.gui.utils.Util;
import com.umeng.analytics.MobclickAgent;

/**
 * 服务
 *
 */

public class CMWebFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Activity captured in onCreate; later used for the cache directory and to reach
     * MainActivity.switchContent.
     */
    private Context context;
    /**
     * 标题
     */
    private TextView tvTitle;
    private WebView shareWebView;
    private String title;
    private String url;
    /**
     * True whenever the arguments contain a "service" key, whatever its value; it decides whether
     * the completion button is shown and wired.
     */
    private boolean service = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // Arguments must have been set before creation, since they are dereferenced immediately;
        // getInstance alone supplies none.
        Bundle arguments = getArguments();
        url = arguments.getString("url");
        // Only the presence of the key counts, so a "service" entry holding false still sets the
        // flag.
        if (arguments.containsKey("service")){
            service = true;
        }else{
            service = false;
        }
        CMLog.i("TAG", "====CMWebFragment========" + url);
        // A missing or empty title becomes a single space, so the title bar always receives some
        // text.
        if (arguments.containsKey("title")) {
            title = arguments.getString("title");
            if (Util.isEmpty(title)) {
                title = " ";
            }

        } else {
            title = " ";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.cm_common_web, null);
        initView(v);
        return v;
    }

    @Override
    public void onResume() {
        MainActivity.getInstance().mContent = this;
        MainActivity.getInstance().hideTableView(true, 0);
        // The page name must match the onPageEnd call in onPause so MobclickAgent can pair the
        // start and end of the visit.
        MobclickAgent.onPageStart("AllWebView");
        super.onResume();
    }

    @Override
    public void onPause() {
        MobclickAgent.onPageEnd("AllWebView");
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivABack:
                // Back goes through the WebView's history first; the fragment is popped only when
                // there is no earlier page.
                if (shareWebView.canGoBack()) {
                    shareWebView.goBack();
                } else {
                    getFragmentManager().popBackStack();
                }
                break;
            case R.id.ivShare://完成
                    // Switches only when the host is MainActivity; in any other host the click
                    // does nothing.
                    if (context instanceof MainActivity) {
                        CMServiceFragment content = CMServiceFragment.getInstance();
                        ((MainActivity) context).switchContent(content, false);
                    }
                break;
        }
    }

    private void initView(View v) {
        v.findViewById(R.id.ivABack).setOnClickListener(this);
        Button ivShare = (Button) v.findViewById(R.id.ivShare);
        // The completion button reuses the ivShare id; without the service flag it is hidden and
        // gets no listener, so the ivShare case in onClick is reached only in service mode.
        if (service){
            ivShare.setVisibility(View.VISIBLE);
            ivShare.setText(getString(R.string.wancheng));
            ivShare.setOnClickListener(this);
        }else {
            ivShare.setVisibility(View.GONE);
        }

        tvTitle = (TextView) v.findViewById(R.id.tvTitle);
        tvTitle.setText(title);
        shareWebView = (WebView) v.findViewById(R.id.shareWebView);
        WebSettings webSetting = shareWebView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setDomStorageEnabled(true);
        //开启 Application Caches 功能
        String appCachePath = context.getCacheDir().getAbsolutePath();
        webSetting.setAppCachePath(appCachePath);
        webSetting.setAllowFileAccess(true);
        webSetting.setAppCacheEnabled(true);
        setUserAgent(webSetting);
        // Loading the url and returning true keeps every link the page follows inside this
        // WebView.
        shareWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlstring) {
                shareWebView.loadUrl(urlstring);
                return true;
            }
        });
        // Copies page console messages to CMLog, then keeps the default console handling.
        shareWebView.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cm) {

                CMLog.i("TAG", "========consoleMessage====" + cm.message());
                return super.onConsoleMessage(cm);
            }

        });
        // The first load runs after both clients and the user agent are set, so the initial
        // request already carries the extended agent.
        shareWebView.loadUrl(url);
    }

    // 在默认 User-Agent 后追加应用版本
    protected void setUserAgent(WebSettings webSetting) {
        // Example: a default agent "X" and a version name "2.1" give "X 3/chemi/2.1", because the
        // suffix starts with a space.
        String agantString = webSetting.getUserAgentString();
        CMLog.i("TAG", "=====setUserAgent=======" + agantString);
        String ddd = " 3/chemi/"+ Util.getVersionName(true);

        webSetting.setUserAgentString(agantString + ddd);
        CMLog.i("TAG", "=====getUserAgent=======" + webSetting.getUserAgentString());
    }

    /**
     * The caller must attach arguments with at least "url" before the fragment is created.
     */
    public static CMWebFragment getInstance() {
        return new CMWebFragment();
    }


}
