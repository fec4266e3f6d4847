/*
 * Loads a web page whose address is built from fragment arguments plus a stored city, and adds an
 * external script to each page after it loads. onCreate reads a base url and three vehicle fields
 * from the arguments and the city from CMLoginPreference, then joins them after a "#" into the url
 * that initView loads. While resumed, the fragment registers as MainActivity's current content and
 * hides the tab bar. The back button walks WebView history before popping the fragment, and the
 * always-visible completion button switches to CMServiceFragment.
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
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.ui.service.CMServiceFragment;
import com.zalremex.gui.utils.CMLog;
import com.zalremex.gui.utils.Util;

/**
 * 服务
 * 
 * 
 */

public class CMWebWeizhangFragment extends BaseFragment implements View.OnClickListener {
	private Context context;
	/**
	 * 标题
	 */
	private TextView tvTitle;
	private String title;
	private String url;
	/**
	 * Base url from the arguments with "#" appended, so the joined values end up in the fragment
	 * part of the address.
	 */
	private String weizhangUrl;
    private String city;
    private String plate_number;
    private String engine_number;
    private String chassis_number;
	private WebView shareWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
        // The city comes from saved login preferences, not from the arguments.
        CMLoginPreference preference = new CMLoginPreference(context);
		Bundle arguments = getArguments();
        city = preference.getCityInfo();
        weizhangUrl = arguments.getString("url")+"#";
        plate_number = arguments.getString("plate_number");
        engine_number = arguments.getString("engine_number");
        chassis_number = arguments.getString("chassis_number");
        // Example: base "u", city "c", plate "p", engine "e", chassis "s" give "u#c,p,e,s"; an
        // absent argument appears as the text "null", because Java string concatenation renders
        // null that way.
        url = weizhangUrl+city+","+plate_number+","+engine_number+","+chassis_number;

        CMLog.i("TAG", "======URL=========" + url);
		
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
        // Registration happens before super.onResume, matching the order in CMWebFragment.
        MainActivity.getInstance().mContent = this;
        MainActivity.getInstance().hideTableView(true, 0);
		super.onResume();
	}

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivABack:
			// History comes first; the fragment is popped only when the WebView cannot go back.
			if(shareWebView.canGoBack()){
				shareWebView.goBack();
			}else{
				getFragmentManager().popBackStack();
			}
			break;
		case R.id.ivShare:
            // Does nothing unless the host activity is MainActivity.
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
		// No flag is checked here, so the completion button is always visible and wired to
		// onClick.
		ivShare.setText(getString(R.string.wancheng));
		ivShare.setOnClickListener(this);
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
		// Only onPageFinished is overridden; link navigation keeps WebViewClient's default
		// handling inside this WebView.
		shareWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // 页面加载完成后注入查询脚本
                String js = "var newscript = document.createElement(\"script\");";
                js += "newscript.src=\"https://static.example/weizhang/weizhang.js\";";
                js += "document.body.appendChild(newscript);";
                // Runs the snippet through a javascript: url. It creates a script element that
                // points at the external file and appends it to document.body.
                view.loadUrl("javascript:" + js);
            }

        });
		// Copies page console messages to CMLog, then keeps the default handling.
		shareWebView.setWebChromeClient(new WebChromeClient(){
			public boolean onConsoleMessage(ConsoleMessage cm) {  
				
				CMLog.i("TAG","========consoleMessage===="+cm.message());
		        return super.onConsoleMessage(cm);  
		    }  

		});
		// Loaded after the clients and user agent are configured, so the injection hook and the
		// extended agent apply from the first page.
		shareWebView.loadUrl(url);
	}

    // 在默认 User-Agent 后追加应用版本
    protected void setUserAgent(WebSettings webSetting) {
        // Appends the same " 3/chemi/<version>" suffix as CMWebFragment, so both web screens
        // identify themselves alike.
        String agantString = webSetting.getUserAgentString();
        CMLog.i("TAG", "=====setUserAgent=======" + agantString);
        String ddd = " 3/chemi/"+Util.getVersionName(true);
        webSetting.setUserAgentString(agantString + ddd);
        CMLog.i("TAG", "=====getUserAgent=======" + webSetting.getUserAgentString());
    }

	/**
	 * The caller must attach "url" and the three vehicle arguments; the city is read from
	 * preferences.
	 */
	public static CMWebWeizhangFragment getInstance() {
		return new CMWebWeizhangFragment();
	}
	
	
}
