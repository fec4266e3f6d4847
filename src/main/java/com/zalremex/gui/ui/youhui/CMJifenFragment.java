/*
 * Shows a points screen: a list header with the available and cumulative point totals, three tabs,
 * and a pull-to-refresh list of point entries. The first tab pages entries from
 * "v2/user/credit_list" into carDetails, which the adapter displays. The other two tabs load the
 * mall_url and order_url values from that response into a WebView inside the header. Shared state
 * (carDetails, indexPage, the loading flag, has_next and the two URLs) is written by configData
 * and read by the refresh listener and changeTab. initView must build the header before
 * changeTab(0), which uses the header views and starts the first load.
 */
package com.zalremex.gui.ui.youhui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.adapter.CMJifenAdapter;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.common.CMWebChromeClient;
import com.zalremex.gui.http.CMHttpClient;
import com.zalremex.gui.http.CMHttpResponseHandler;
import com.zalremex.gui.mode.BookInfo;
import com.zalremex.gui.mode.CarDetails;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.ui.book.CMBookingFragment;
import com.zalremex.gui.ui.login.CMLoginFragment;
import com.zalremex.gui.utils.AppTools;
import com.zalremex.gui.utils.CMLog;
import com.zalremex.gui.utils.Util;
import com.zalremex.gui.view.pulltorefrsh.PullToRefreshBase;
import com.zalremex.gui.view.pulltorefrsh.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 积分
 */
public class CMJifenFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Root view inflated once and reused by every onCreateView call, so list contents and header
     * state survive view recreation.
     */
    private View view = null;
    private AlertDialog alertDialog = null;
    private Context context;
    
    private PullToRefreshListView lvCommon;
	private CMJifenAdapter adapter = null;
	/**
	 * Last page number requested; 0 means nothing has been requested, so the next getData asks for
	 * page 1.
	 */
	private int indexPage = 0;
	/**
	 * The same list instance is handed to the adapter in addHeader, so it is cleared and appended
	 * in place; assigning a new list would leave the adapter showing the old one.
	 */
	private List<CarDetails> carDetails= null;
	/**
	 * Guards getData so only one credit_list request is in flight; set before the request and
	 * cleared in both callbacks.
	 */
	private boolean isLoading = false;
	/**
	 * Copy of the last response's has_next flag; pull-up only requests another page while it is
	 * true.
	 */
	private boolean hasNextHuifu = false;
	/**
	 * Set by any link the WebView intercepts and cleared in onPageFinished, so the title script
	 * runs once per link-driven load and not for tab loads, which reset it first.
	 */
	private boolean isReload = false;
	
	private TextView tvKeYongJifen;
	private TextView tvLeijiJifen;
	/**
	 * WebView placed in the list header; visible only on tabs 1 and 2, and its visibility decides
	 * how both pull gestures behave.
	 */
	private WebView lvListYongcheTouTiao;
	
	private TextView btMingxi;
	private TextView btShangcheng;
	private TextView btDuihuanjilu;
	
	private View mingxiView;
	private View shangchengView;
	private View jiluView;
	/**
	 * Rules page URL taken from the "credit_rule_url" argument; the rules button does nothing
	 * while it is empty.
	 */
	private String youhuiImageRedirectUrl;
	
	private String shangchengUrl;
	
	private String duihuanUrl;
	
	private CMLoginPreference loginPreference;
	
	
   /**
    * Both accessors synchronize on the fragment, so the flag is read and written under the same
    * monitor from UI code and HTTP callbacks.
    */
   public synchronized void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}

	public synchronized boolean isLoading() {
		return isLoading;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		loginPreference = new CMLoginPreference(context);
		Bundle bundle = getArguments();
    	// Without arguments, or without that key, the rules URL stays null.
    	if (bundle != null) {
    		if (bundle.containsKey("credit_rule_url")) {
    			youhuiImageRedirectUrl = bundle.getString("credit_rule_url");
    		}
		}
	};
	
	public void onResume() {
		super.onResume();
		// Registers this fragment as MainActivity's current content each time it becomes visible.
		MainActivity.getInstance().mContent = this;
		MainActivity.getInstance().hideTableView(true,0);
	}
	
	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
	        if (view == null) {
	            view = inflater.inflate(R.layout.cm_jifen, null);
	            initView();
	        } else {
	            // A view can have only one parent, so the cached view is detached from its old
	            // container before being returned again.
	            if (view.getParent() != null) {
	            	((ViewGroup) view.getParent()).removeView(view);
	            }
	        }
	        return view;
	    }
	 
	 /**
	  * Checks connectivity and the loading guard before incrementing the page, so a refused call
	  * leaves indexPage unchanged. Example: after pull-down resets indexPage to 0, this requests
	  * page 1; the next pull-up requests page 2.
	  */
	 private void getData(){
		 if(!AppTools.isNetConnected(context)){
				Toast.makeText(context, getString(R.string.net_no_open_str), Toast.LENGTH_SHORT).show();
				return;
			}
			if(isLoading())
				return;
			setLoading(true);
			indexPage++;
			showDialog(context);
			if(carDetails ==null){
				carDetails= new ArrayList<CarDetails>();
			}
			RequestParams params = new RequestParams();
			params.put("page", indexPage);
			CMLog.i("TAG","========"+params.toString());
			// Both callbacks end the refresh animation, hide the progress dialog and clear the
			// loading flag.
			CMHttpClient.getInstance().post("v2/user/credit_list", params, new CMHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					super.onFailure(statusCode, headers, responseBody, error);
		    		dismissDialog();
		    		setLoading(false);
		    		lvCommon.onRefreshComplete();
					CMLog.i("TAG","====onFailure====configData======="+error.getLocalizedMessage());
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					super.onSuccess(statusCode, headers, responseBody);
					try {
						lvCommon.onRefreshComplete();
						setLoading(false);
						dismissDialog();
						// Any exception from parsing or filling the views is caught and logged
						// here, so a malformed body shows no error to the user.
						configData(new String(responseBody));
					} catch (Exception e) {
						e.printStackTrace();
						CMLog.i("TAG","===onSuccess=====Exception======="+e.getLocalizedMessage());
					} 
				}
			});
	 }
	 
	 /**
	  * On error.code 0 it checks the config and offline versions, stores has_next and both tab
	  * URLs, fills the totals and appends the page's entries. Any other code shows error.msg. For
	  * one specific code, when the context is MainActivity, it also switches to the login
	  * fragment.
	  */
	 private void configData(String message)  throws Exception{
		 CMLog.i("TAG","====message====configData======="+message);
			JSONObject jsonObject = new JSONObject(message);
			int code = jsonObject.getJSONObject("error").getInt("code");
			if (code == 0) {
				int configVersion = jsonObject.getJSONObject("config").getInt("config_version");
				getConfigData(configVersion);
				
				int offlineVersion = jsonObject.getJSONObject("config").getInt("offline_version");
				String resourceUrl = jsonObject.getJSONObject("config").getString("resource_url");
				getOffLineata(offlineVersion,resourceUrl);
				
				JSONObject data = jsonObject.getJSONObject("data");
				hasNextHuifu = data.getBoolean("has_next");
				if(carDetails ==null){
					carDetails= new ArrayList<CarDetails>();
				}
				
				shangchengUrl = data.getString("mall_url");
				duihuanUrl = data.getString("order_url");
				JSONObject json = data.getJSONObject("credit");
				String balance = json.getString("balance");
				// Example: balance "120" gives "可用积分\n120", eight characters; the span runs from 4
				// to 8, so the newline and the digits are enlarged and bold while the
				// four-character label keeps its size.
				String text = "可用积分\n"+balance;
				// 创建一个 SpannableString对象   
				SpannableString spannableString = new SpannableString(text);   
				spannableString.setSpan(new AbsoluteSizeSpan(40,true), 4, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
				spannableString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 4, text.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tvKeYongJifen.setText(spannableString);
				
				String earn = json.getString("earn");
				// The span starts at 4, after the four-character label, so it covers the two
				// spaces and the earned total. For earn "50" it runs from 4 to 8.
				String earnText = "累计积分  "+earn;
				SpannableString spannableStringearn = new SpannableString(earnText);   
				spannableStringearn.setSpan(new AbsoluteSizeSpan(20,true), 4, earnText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
				tvLeijiJifen.setText(spannableStringearn);
				
				JSONArray jsonArray = data.getJSONArray("credit_list");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject json_creditList = jsonArray.getJSONObject(i);
					// Point entries reuse CarDetails fields: num goes into id, log_type_readable
					// into desc, timeline into avartar and symbol into category, which the adapter
					// is expected to read back.
					CarDetails carDetail = new CarDetails();
					carDetail.setAcceptBook(true);
					carDetail.setId(json_creditList.getString("num"));
					carDetail.setDesc(json_creditList.getString("log_type_readable"));
					carDetail.setAvartar(json_creditList.getString("timeline"));
					carDetail.setCategory(json_creditList.getString("symbol"));
					carDetails.add(carDetail);
				}
				// Entries are appended, not replaced; pull-down is what clears the list before
				// page 1 is requested again.
				adapter.notifyDataSetChanged();
			}else{
				String msg = jsonObject.getJSONObject("error").getString("msg");
				showToast(context, msg);
				if (code == 9930101 && context instanceof MainActivity) {
					CMLoginFragment fragment = CMLoginFragment.getInstance(this);
					((MainActivity) context).switchContent(fragment,true);
				}
			}
	 }
	 
		/**
		 * Any difference between the stored and server offline versions starts the download
		 * service, whether the server's version is higher or lower.
		 */
		private void getOffLineata(int offlineVersion, String resourceUrl) {
			int version = loginPreference.getGloaleOffLineVersion();
			if (version != offlineVersion) {
				MainActivity.getInstance().startOffLineService(offlineVersion, resourceUrl);
			}
		}
	   
	 
	 /**
	  * Fetches "v2/config/system" only when the stored config version differs. The version and the
	  * whole JSON are saved together only on code 0. A failed fetch leaves the old version stored,
	  * so the next credit_list response tries again.
	  */
	 private void getConfigData(final int confiVersion){
		 	int version = loginPreference.getGloaleConfigVersion();
			if (version != confiVersion) {
				RequestParams params = new RequestParams();
				CMHttpClient.getInstance().post("v2/config/system", params, new CMHttpResponseHandler() {
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						super.onSuccess(statusCode, headers, responseBody);
						try {
							JSONObject jsonObject = new JSONObject(new String(responseBody));
							int code = jsonObject.getJSONObject("error").getInt("code");
							if (code == 0) {
								loginPreference.setGloaleConfig(confiVersion, jsonObject.toString());
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					};
				});
			}
	 }
	 
	  private void initView() {
		  	view.findViewById(R.id.ivABack).setOnClickListener(this);
	        lvCommon = (PullToRefreshListView) view.findViewById(R.id.lvListRemenzixun);
	        // BOTH enables pull-down (reload from page 1) and pull-up (next page) on the same
	        // list.
	        lvCommon.setMode(PullToRefreshBase.Mode.BOTH);
	        lvCommon.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

				@Override
	            public void onPullDownToRefresh(
	                    PullToRefreshBase<ListView> refreshView) {
					// While a web tab is showing there is nothing to page, so the gesture is just
					// ended after 200 ms.
					if(lvListYongcheTouTiao.getVisibility()==View.VISIBLE){
						lvCommon.postDelayed(new Runnable() {
		                    @Override
		                    public void run() {
		                    	lvCommon.onRefreshComplete();
		                    }
		                }, 200);
					}else{
						// The list is cleared before the request, so it stays empty until page 1
						// arrives or the request fails.
						if(carDetails ==null){
							carDetails= new ArrayList<CarDetails>();
						}else{
							carDetails.clear();
						}
						indexPage = 0;
		            	getData();
					}
	            }
	 
	            @Override
	            public void onPullUpToRefresh(
	                    PullToRefreshBase<ListView> refreshView) {
	            	if(lvListYongcheTouTiao.getVisibility()==View.VISIBLE){
						lvCommon.postDelayed(new Runnable() {
		                    @Override
		                    public void run() {
		                    	lvCommon.onRefreshComplete();
		                    }
		                }, 200);
	            	}else{
		            	if(hasNextHuifu){
		                   getData();
		            	}else{
		            		// 更新完成后调用该方法结束刷新
			            	lvCommon.postDelayed(new Runnable() {
			                    @Override
			                    public void run() {
			                    	lvCommon.onRefreshComplete();
			                    	showToast(context, "暂无数据");
			                    }
			                }, 200);
		            	}
	            	}
	            }
	        });
	        // Order matters: addHeader creates the header views and the adapter that changeTab(0)
	        // then uses.
	        addHeader();
	        changeTab(0);
	    }
	  
	  private void addHeader(){
		  LayoutInflater inflater = LayoutInflater.from(context);
		  // This local view is the header root, not the fragment root held in the field of the
		  // same name.
		  View view = inflater.inflate(R.layout.cm_jifen_header, null);
		  view.findViewById(R.id.btXiZe).setOnClickListener(this);
		  tvKeYongJifen = (TextView) view.findViewById(R.id.tvKeYongJifen);
		  tvLeijiJifen = (TextView) view.findViewById(R.id.tvLeijiJifen);
		  lvListYongcheTouTiao = (WebView) view.findViewById(R.id.lvListYongcheTouTiao);
		  configWebView(lvListYongcheTouTiao);
		  btMingxi = (TextView) view.findViewById(R.id.btMingxi);
		  btMingxi.setOnClickListener(this);
		  btShangcheng = (TextView) view.findViewById(R.id.btShangcheng);
		  btShangcheng.setOnClickListener(this);
		  btDuihuanjilu = (TextView) view.findViewById(R.id.btDuihuanjilu);
		  btDuihuanjilu.setOnClickListener(this);
		  mingxiView = view.findViewById(R.id.mingxiView);
		  shangchengView = view.findViewById(R.id.shangchengView);
		  jiluView = view.findViewById(R.id.jiluView);
		  if(carDetails ==null){
				carDetails= new ArrayList<CarDetails>();
			}else{
				carDetails.clear();
			}
		  // Creates the list and adapter and attaches the header. The header becomes the first row
		  // of the inner ListView, so it scrolls with the entries.
		  adapter = new CMJifenAdapter(context, carDetails );
		  lvCommon.setAdapter(adapter);
		  lvCommon.getRefreshableView().addHeaderView(view);
	  }
	    private void configWebView(final WebView shareWebView) {
	        WebSettings setting = shareWebView.getSettings();
	        setting.setJavaScriptEnabled(true);
	        setting.setDomStorageEnabled(true);
	        String appCachePath = context.getCacheDir().getAbsolutePath();
	        setting.setAppCachePath(appCachePath);
	        setting.setAllowFileAccess(true);
	        // These two setters exist only from API 16, hence the version check; file URLs may not
	        // read other file or web origins.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	            setting.setAllowFileAccessFromFileURLs(false);
	            setting.setAllowUniversalAccessFromFileURLs(false);
	        }
	        setting.setAppCacheEnabled(true);
	        setUserAgent(setting);

	        shareWebView.setWebChromeClient(new CMWebChromeClient(context));
	        shareWebView.setWebViewClient(new WebViewClient() {

	            // Every branch returns true, so the WebView never navigates by itself; only the
	            // generic branch reloads the URL in place.
	            public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            	isReload = true;
	            	CMLog.i("TAG", "============shouldOverrideUrlLoading============="+url);
	            	if (url.contains("appointmentrefreshbookinginfo2booking:")) {
	            		// 跳转到预约页面
	                	if (context instanceof MainActivity) {
							int index = url.indexOf("appointmentrefreshbookinginfo2booking");
							// Example: "...appointmentrefreshbookinginfo2booking:123" gives the
							// suffix ":123". Split on ":" this yields ["", "123"], so the company
							// id is "123". A suffix with no id leaves fewer than two parts and
							// returns without navigating.
							String suffix = url.substring(index + "appointmentrefreshbookinginfo2booking".length() , url.length());		
							CMLog.i("TAG", "========url===url======url====="+suffix);
							CMBookingFragment fragment = CMBookingFragment.getInstance();
							Bundle bundle = new Bundle();
							BookInfo bookInfo = new BookInfo();
							String[] strings = suffix.split(":");
							if (strings.length < 2) {
								return true;
							}
							bookInfo.setCompanyId(strings[1]);
				    		bundle.putSerializable("bookinfo", bookInfo);
				    		fragment.setArguments(bundle);
							((MainActivity) context).switchContent(fragment,true);
						}
	                } else if (url.contains("_refreshview")) {
	                	// Links containing "_refreshview" leave the app and open in any activity
	                	// that can view that URI as a browsable link.
	                	Uri uri = Uri.parse(url);
	            		Intent intent = new Intent(Intent.ACTION_VIEW,uri);
	            		intent.addCategory(Intent.CATEGORY_BROWSABLE);
	            		intent.setComponent(null);
	            		startActivity(intent); 
	            	}else if(url.toLowerCase().startsWith("tel:") ){
						showAlertDialog(url);
					} else {
	                	shareWebView.loadUrl(url);
	                }
	                return true;
	            }

	            @Override
	            public void onPageFinished(WebView view, String url) {
	                super.onPageFinished(view, url);
	                // Only after a link-driven load it runs a script passing document.title to
	                // window.local_obj.showSource; tab loads reset isReload first and skip it.
	                if (isReload) {
	                    isReload = false;
	                    view.loadUrl("javascript:window.local_obj.showSource(document.title);");
	                }
	                // Runs for every finished page, including the tab loads started by changeTab.
	                adapter.notifyDataSetChanged();
	            }
	        });
	    }
	    private void showAlertDialog(String url){
	    	if (alertDialog != null) {
				alertDialog = null;
			}
    		// Example: "tel:12345" splits into ["tel", "12345"], so "12345" is shown and dialled.
    		// A bare "tel:" splits into one part and no dialog is shown.
    		String[] strings=url.split(":");
    		if(strings.length==1) 
    			return;
    		final String phone=strings[1];
    		alertDialog = new AlertDialog.Builder(getActivity()).create();
			alertDialog.setMessage(phone);
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "呼叫",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// ACTION_CALL dials directly instead of opening the dialler; Android
							// requires the CALL_PHONE permission for it.
							Intent phoneIntent = new Intent(
									Intent.ACTION_CALL, Uri
											.parse("tel:" + phone));
							startActivity(phoneIntent);
						}
					});
			// The empty listener still closes the dialog, because AlertDialog buttons dismiss it
			// after their listener runs.
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
			alertDialog.show();
	    }
	    
	    private void setUserAgent(WebSettings setting) {
	        String userAgent = setting.getUserAgentString();
	        CMLog.i("TAG", "=====setUserAgent======="+userAgent);
	        // Pages loaded here receive the default agent followed by " 3/chemi/" and the app
	        // version name.
	        userAgent += " 3/chemi/" + Util.getVersionName(true);
	        setting.setUserAgentString(userAgent);
	        CMLog.i("TAG", "=====getUserAgent======="+setting.getUserAgentString());
	    }

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ivABack:
				getFragmentManager().popBackStack();
				break;
			// Opens the rules page in CMYouhuiFragment, passing the URL under "url" and the title
			// under "tttttttt". It acts only when a rules URL was given and the host is
			// MainActivity, and it logs an analytics event first.
			case R.id.btXiZe:
				// 积分细则
				if (!Util.isEmpty(youhuiImageRedirectUrl) && context instanceof MainActivity) {
					MobclickAgent.onEvent(context, "MoreYouhui");
					CMYouhuiFragment fragment = CMYouhuiFragment.getInstance();
					Bundle bundle = new Bundle();
					bundle.putString("url", youhuiImageRedirectUrl);
					bundle.putString("tttttttt", "积分细则");
					fragment.setArguments(bundle);
					((MainActivity) context).switchContent(fragment,true);
				}
				break;
			case R.id.btMingxi:
				changeTab(0);
				break;
			case R.id.btShangcheng:
				changeTab(1);
				break;
			case R.id.btDuihuanjilu:
				changeTab(2);
				break;
			default:
				break;
			}
		}
		
		/**
		 * Index 0 shows the list tab, hides the WebView and loads page 1 only when no entries are
		 * held, so switching back keeps loaded pages. Index 1 loads the mall URL and index 2 the
		 * order URL. Until a successful response sets them, tapping these tabs changes nothing.
		 */
		private void changeTab(int index){
			if (index==0) {
				mingxiView.setVisibility(View.VISIBLE);
				shangchengView.setVisibility(View.INVISIBLE);
				jiluView.setVisibility(View.INVISIBLE);
				btMingxi.setTextColor(Color.parseColor("#000000"));
				btShangcheng.setTextColor(Color.parseColor("#959595"));
				btDuihuanjilu.setTextColor(Color.parseColor("#959595"));
				lvListYongcheTouTiao.setVisibility(View.GONE);
				if (!haveData()) {
					indexPage = 0;
					getData();
				}
			}else if(index==1){
				if(!Util.isEmpty(shangchengUrl)){
					// The adapter is told to hide its rows so that only the header, with the
					// WebView, is shown.
					adapter.hideTable();
					lvListYongcheTouTiao.setVisibility(View.VISIBLE);
					// Cleared before loadUrl so this tab load does not trigger the title script in
					// onPageFinished.
					isReload = false;
					mingxiView.setVisibility(View.INVISIBLE);
					shangchengView.setVisibility(View.VISIBLE);
					jiluView.setVisibility(View.INVISIBLE);
					btMingxi.setTextColor(Color.parseColor("#959595"));
					btShangcheng.setTextColor(Color.parseColor("#000000"));
					btDuihuanjilu.setTextColor(Color.parseColor("#959595"));
					lvListYongcheTouTiao.loadUrl(shangchengUrl);
				}
			}else{
				if(!Util.isEmpty(duihuanUrl)){
					adapter.hideTable();
					lvListYongcheTouTiao.setVisibility(View.VISIBLE);
					mingxiView.setVisibility(View.INVISIBLE);
					shangchengView.setVisibility(View.INVISIBLE);
					jiluView.setVisibility(View.VISIBLE);
					btMingxi.setTextColor(Color.parseColor("#959595"));
					btShangcheng.setTextColor(Color.parseColor("#959595"));
					btDuihuanjilu.setTextColor(Color.parseColor("#000000"));
					isReload = false;
					lvListYongcheTouTiao.loadUrl(duihuanUrl);
				}
			}
		}
		
		private boolean haveData(){
			// True only when the list exists and holds at least one entry.
			return carDetails !=null  && carDetails.size()!=0;
		}
		
		/**
		 * Returns a new instance with no arguments, so the rules button stays inactive unless the
		 * caller sets "credit_rule_url".
		 */
		public static CMJifenFragment getInstance() {
			return new CMJifenFragment();
		}
}
