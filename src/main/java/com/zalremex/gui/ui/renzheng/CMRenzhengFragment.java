/*
 * Shows a partner shop's detail page and lets the user book, call, route to it or add it. onCreate
 * takes the partner id from the "url" argument. onCreateView inflates the layout once and calls
 * getData, which posts that id to "v2/partner/detail" and hands the reply to configYuyueData; that
 * method fills the views and stores bookInfo, pingjiaUrl, location, phone and phoneRescu for
 * onClick to use later. When the "fuckAdd" argument is present a choose button appears, and
 * addPartener posts the same id to "v2/user/addUserPartner". Error code 9930101 in either reply
 * opens CMLoginFragment.
 */
package com.zalremex.gui.ui.renzheng;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.adapter.CMYouhuiAdapter;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.common.CMWebChromeClient;
import com.zalremex.gui.http.CMHttpClient;
import com.zalremex.gui.http.CMHttpResponseHandler;
import com.zalremex.gui.mode.BookInfo;
import com.zalremex.gui.mode.CMAnswer;
import com.zalremex.gui.ui.book.CMBookingFragment;
import com.zalremex.gui.ui.common.CMWebFragment;
import com.zalremex.gui.ui.jishi.CMJishiFragment;
import com.zalremex.gui.ui.login.CMLoginFragment;
import com.zalremex.gui.ui.service.CMDriveLineFragment;
import com.zalremex.gui.ui.service.CMSSSSListFragment;
import com.zalremex.gui.utils.AppTools;
import com.zalremex.gui.utils.CMLog;
import com.zalremex.gui.utils.Util;
import com.zalremex.gui.view.CMListView;
import com.zalremex.gui.view.CircleImageView;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class CMRenzhengFragment extends BaseFragment implements View.OnClickListener {

	private View view = null;
	/**
	 * Partner id sent as "partner_id" by both getData and addPartener; set once in onCreate from
	 * the "url" argument.
	 */
	private String id;
	private TextView tvTitleName;
	private TextView tvRenzheng;
	private TextView tvAddress;
	private TextView tvPhone;
	private TextView tvPhoneRescu;
	private CMListView listView;
	private WebView webView;
	private ImageView ivImage;
	private ImageView ivImageV;
	private LinearLayout llExpert;
	private Button button;
	private RatingBar rbBar;
	private TextView tvBar;
	/**
	 * Review page URL from the detail reply; an empty value hides the review row and makes its
	 * click do nothing.
	 */
	private String pingjiaUrl;
	private String phoneRescu;
	private String phone;
	private String location;
	private AlertDialog alertDialog = null;
	private DisplayImageOptions optionsImage;
	private DisplayImageOptions option;
	/**
	 * Built only when the partner accepts appointments, otherwise it stays null; onClick passes it
	 * to CMBookingFragment under "bookinfo".
	 */
	private BookInfo bookInfo = null;
	private Context context;
	private LayoutInflater layoutInflater;
	/**
	 * Optional list fragment given by the one-argument constructor; after a successful add it is
	 * cleared and its back stack popped as well.
	 */
	private CMSSSSListFragment cmssMapFragment = null;

	public CMRenzhengFragment(){
		cmssMapFragment = null;
	}
	
	public CMRenzhengFragment(CMSSSSListFragment cmssMapFragment){
		this.cmssMapFragment = cmssMapFragment;
	}
	
	/**
	 * Set in onCreate, which runs before onCreateView, so initView can rely on it to decide
	 * whether the choose button is shown.
	 */
	private boolean isAddSSSS = false;

	@Override
	public void onResume() {
		MobclickAgent.onPageStart("Renzheng");
		// Registers this fragment as MainActivity's current content and hides the tab bar while
		// the page is visible.
		MainActivity.getInstance().mContent = this;
		MainActivity.getInstance().hideTableView(true, 0);
		super.onResume();
	}

	@Override
	public void onPause() {
		MobclickAgent.onPageEnd("Renzheng");
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		layoutInflater = LayoutInflater.from(context);
		optionsImage = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.loadpic)
				.showImageOnLoading(R.drawable.loadpic)
				.showImageOnFail(R.drawable.loadpic).cacheOnDisk(true)
				.cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		option = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.default_user)
				.showImageOnLoading(R.drawable.default_user)
				.showImageOnFail(R.drawable.default_user).cacheOnDisk(true)
				.cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		// getArguments() must be non-null and hold "url"; a null url makes url.contains below
		// throw.
		String url = getArguments().getString("url");
		
		if (getArguments().containsKey("fuckAdd")) {
			isAddSSSS = true;
		}else{
			isAddSSSS = false;
		}
		
		
		if (url.contains("?third_origin=app")) {
			int index = url.lastIndexOf("/");
			int idnex = url.indexOf("?third_origin=app");
			id = url.substring(index, idnex);
			CMLog.i("TAG", "======ID=====" + id);
			if (id.contains("/")) {
				id = id.replace("/", "").trim();
			}
		} else {
			id = url;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept across view recreation, so initView and getData run only on
		// the first pass and data is not fetched again. On later passes the cached view is
		// detached from its old parent, because a view can only have one parent.
		if (view == null) {
			view = inflater.inflate(R.layout.cm_renzheng_view, null);
			initView();
			getData();
		} else {
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
		}
		return view;
	}

	private void getData() {
		// Without a network only a toast appears and no request is made, so the layout keeps its
		// default content and the fields onClick reads stay unset.
		if (!AppTools.isNetConnected(context)) {
			Toast.makeText(context, getString(R.string.net_no_open_str), Toast.LENGTH_SHORT).show();
			return;
		}
		RequestParams params = new RequestParams();
		params.put("partner_id", id);

		CMHttpClient.getInstance().post("v2/partner/detail", params,
				new CMHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// Parsing errors are only printed, so a malformed reply leaves every view
						// that had not yet been filled at its layout default.
						super.onSuccess(statusCode, headers, responseBody);
						try {
							configYuyueData(new String(responseBody));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						super.onFailure(statusCode, headers, responseBody,
								error);
					}

				});
	}

	private void initView() {
		view.findViewById(R.id.ivABack).setOnClickListener(this);
		
		button = (Button) view.findViewById(R.id.btPost);
		button.setOnClickListener(this);

		view.findViewById(R.id.llAddress).setOnClickListener(this);

		view.findViewById(R.id.llPhone).setOnClickListener(this);
		view.findViewById(R.id.llPhoneRescu).setOnClickListener(this);
		view.findViewById(R.id.llPingjia).setOnClickListener(this);
		
		llExpert = (LinearLayout) view.findViewById(R.id.llExpert);
		// The choose button is wired only when the add flag is set; when it is hidden it gets no
		// listener.
		if (isAddSSSS) {
			view.findViewById(R.id.btChoose).setVisibility(View.VISIBLE);
			view.findViewById(R.id.btChoose).setOnClickListener(this);
		}else{
			view.findViewById(R.id.btChoose).setVisibility(View.GONE);
		}
		
		ivImage = (ImageView) view.findViewById(R.id.ivImage);
		ivImageV = (ImageView) view.findViewById(R.id.ivImageV);
		tvTitleName = (TextView) view.findViewById(R.id.tvTitleName);
		tvRenzheng = (TextView) view.findViewById(R.id.tvRenzheng);
		tvAddress = (TextView) view.findViewById(R.id.tvAddress);
		tvPhone = (TextView) view.findViewById(R.id.tvPhone);

		tvPhoneRescu = (TextView) view.findViewById(R.id.tvPhoneRescu);
		listView = (CMListView) view.findViewById(R.id.cmListView);
		tvBar = (TextView) view.findViewById(R.id.tvBar);
		rbBar = (RatingBar) view.findViewById(R.id.rbBar);
		// Five stars, matching the whole-point rating that configYuyueData sets.
		rbBar.setNumStars(5);
		webView = (WebView) view.findViewById(R.id.webView);
		webView.setWebChromeClient(new CMWebChromeClient(context));

		// Appends the app marker to the WebView user agent before any description HTML is loaded
		// into it.
		setUserAgent(webView.getSettings());

	}

	protected void setUserAgent(WebSettings settings) {
		String agantString = settings.getUserAgentString();
		// The result is the default agent plus a suffix, e.g. a version name "2.1" gives
		// "<default> 3/chemi/2.1".
		String ddd = " 3/chemi/" + Util.getVersionName(true);
		settings.setUserAgentString(agantString + ddd);
	}

	private void configYuyueData(String string) throws Exception {

		CMLog.i("TAG", "========configData=======" + string);

		JSONObject jsonObject = new JSONObject(string);
		// Every reply must carry "error" with "code"; a missing key throws JSONException, which
		// the caller's catch only prints.
		JSONObject jsonError = jsonObject.getJSONObject("error");
		int code = jsonError.getInt("code");
		if (code == 0) {
			JSONObject data = jsonObject.getJSONObject("data");
			JSONObject objectPartner = data.getJSONObject("partner_info");

			// The booking button and bookInfo follow accept_appointment together, so the button is
			// only visible when bookInfo exists.
			if (objectPartner.getBoolean("accept_appointment")) {
				button.setVisibility(View.VISIBLE);
				bookInfo = new BookInfo();
				bookInfo.setCompany(objectPartner.getString("partner_name"));
				bookInfo.setCompanyId(objectPartner.getString("partner_id"));
				if (objectPartner.has("province_name")) {
					bookInfo.setCompany_province_name(objectPartner.getString("province_name"));
				}
				bookInfo.setTecinfo_id(" ");
				bookInfo.setTecinfo_name(" ");
			} else {
				button.setVisibility(View.GONE);
			}

			pingjiaUrl = jsonObject.getJSONObject("data").getString("review_list_url");
			// Coordinate string kept for the address row, which passes it to CMDriveLineFragment
			// as "latlang".
			location= objectPartner.getString("coordinate");
			
			tvTitleName.setText(objectPartner.getString("partner_name"));
			ImageLoader.getInstance().displayImage(objectPartner.getString("logo"), ivImage,optionsImage);
			ImageLoader.getInstance().displayImage(objectPartner.getString("brand_logo"), ivImageV,optionsImage);
			
			if (objectPartner.getBoolean("is_certified")) {

				// The leading "&" is covered by the image span set on the range 0 to 1 below, so
				// the badge drawable shows in its place before the text.
				String dad = "&" + "优选认证" + "-4S店";

				Drawable d = context.getResources().getDrawable(
						R.drawable.v);
				// 这一步必须要做,否则不会显示.
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				SpannableString spannableString = new SpannableString(dad);

				ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
				spannableString.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				
				tvRenzheng.setText(spannableString);

			} else {
				
				tvRenzheng.setText("4S店");
			}
			
			
			
			// getInt truncates a fractional rating, e.g. 4.5 becomes 4, so the bar and the "分"
			// text both show whole points.
			rbBar.setRating(objectPartner.getInt("ratings"));
			tvBar.setText(objectPartner.getInt("ratings") + "分");
			tvAddress.setText(objectPartner.getString("address"));

			phone = objectPartner.getString("phone");
			tvPhone.setText("电话: " + phone);

			phoneRescu = objectPartner.getString("service_phone_24");
			tvPhoneRescu.setText("24小时救援电话: " + phoneRescu);

			JSONArray technicianArray = jsonObject.getJSONObject("data")
					.getJSONArray("technician_list");
			// With no technicians, both the technician section and its separator view are hidden.
			int cfosize = technicianArray.length();
			if (cfosize == 0) {
				view.findViewById(R.id.llJishi).setVisibility(View.GONE);
				view.findViewById(R.id.viewjishi).setVisibility(View.GONE);
			} else {
				view.findViewById(R.id.llJishi).setVisibility(View.VISIBLE);
				view.findViewById(R.id.viewjishi).setVisibility(View.VISIBLE);

				// Clearing first keeps rows from doubling if this method runs again on the same
				// view.
				llExpert.removeAllViews();

				for (int i = 0; i < cfosize; i++) {
					JSONObject objectA = technicianArray.getJSONObject(i);
					// This local view shadows the fragment's field inside the loop; the
					// findViewById calls after the loop use the field again.
					View view = layoutInflater.inflate(
							R.layout.cm_renzheng_item, null);
					CircleImageView ivAvatar = (CircleImageView) view
							.findViewById(R.id.ivAvartar);
					TextView tvName = (TextView) view.findViewById(R.id.tvName);
					TextView tvTitle = (TextView) view
							.findViewById(R.id.tvTitle);

					String avatar = objectA.getString("avatar");
					ImageLoader.getInstance().displayImage(avatar,
							ivAvatar, option);
					tvName.setText(objectA.getString("username"));
					tvTitle.setText(objectA.getJSONObject("cert").getString(
							"title"));
					// The uid is captured as final so each row's click opens CMJishiFragment for
					// its own technician.
					final String userId = objectA.getString("uid");
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
							// Navigation goes through MainActivity.switchContent, so it only
							// happens when the host is MainActivity.
							if (context instanceof MainActivity) {
								CMJishiFragment fragment = CMJishiFragment.getInstance();
								Bundle bundle = new Bundle();
								bundle.putString("uid", userId);
								fragment.setArguments(bundle);
								((MainActivity) context).switchContent(fragment,true);
							}
							
						}
					});

					llExpert.addView(view);
				}
			}

			// Hides the review row and its separator when no URL came back; onClick still checks
			// the URL before opening it.
			if (Util.isEmpty(pingjiaUrl)) {
				view.findViewById(R.id.llPingjia).setVisibility(View.GONE);
				view.findViewById(R.id.viewPingjia).setVisibility(View.GONE);
			} else {
				view.findViewById(R.id.llPingjia).setVisibility(View.VISIBLE);
				view.findViewById(R.id.viewPingjia).setVisibility(View.VISIBLE);
			}

			JSONArray commentArray = jsonObject.getJSONObject("data")
					.getJSONArray("events");
			int eventCount = commentArray.length();

			if (eventCount == 0) {
				view.findViewById(R.id.llYouhui).setVisibility(View.GONE);
				view.findViewById(R.id.viewYouhui).setVisibility(View.GONE);

			} else {
				view.findViewById(R.id.llYouhui).setVisibility(View.VISIBLE);
				view.findViewById(R.id.viewYouhui).setVisibility(View.VISIBLE);

				// Each event becomes a CMAnswer: image goes to carUrl, title to name, summary to
				// content, and url is kept as is, for CMYouhuiAdapter to show.
				List<CMAnswer> cmAnswers = new ArrayList<CMAnswer>();

				for (int i = 0; i < eventCount; i++) {
					JSONObject objectC = commentArray.getJSONObject(i);
					CMAnswer cmSearchItem = new CMAnswer();
					cmSearchItem.setCarUrl(objectC.getString("image"));
					cmSearchItem.setName(objectC.getString("title"));
					cmSearchItem.setContent(objectC.getString("summary"));
					cmSearchItem.setUrl(objectC.getString("url"));
					cmAnswers.add(cmSearchItem);
				}

				CMYouhuiAdapter adapter = new CMYouhuiAdapter(context, cmAnswers);
				listView.setAdapter(adapter);
			}
			String description = objectPartner.getString("description");
			if (Util.isEmpty(description)) {
				view.findViewById(R.id.llJianjie).setVisibility(View.GONE);
			} else {
				view.findViewById(R.id.llJianjie).setVisibility(View.VISIBLE);

				// The content is passed as plain UTF-8 text, not percent-encoded data.
				description = "<html>"+description+"</html>";
				
				// A null base URL makes the page load as about:blank, so relative links in the
				// description have no host to resolve against.
				webView.loadDataWithBaseURL(null, description, "text/html",
						"UTF-8", null);

			}

		} else {
			// On a non-zero code the server's msg is shown as a toast before any code-specific
			// handling.
			String mesage = jsonError.getString("msg");
			showToast(context, mesage);
			
			// This code sends the user to the login screen; the login fragment receives this
			// fragment as its argument.
			if (code == 9930101) {

				// 去登陆页面
				if (context instanceof  MainActivity) {
					CMLoginFragment fragment = CMLoginFragment.getInstance(this);
					((MainActivity) context).switchContent(fragment, true);
				}

			}
			
		}

	}

	
	/**
	 * Factory with no list fragment, so a successful add only pops this fragment.
	 */
	public static CMRenzhengFragment getInstance() {
		return new CMRenzhengFragment();
	}
	
	/**
	 * Factory that links the list fragment, so a successful add also clears it and pops its back
	 * stack.
	 */
	public static CMRenzhengFragment getInstance(CMSSSSListFragment cmssMapFragment) {
		return new CMRenzhengFragment(cmssMapFragment);
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivABack:
			goBack();
			break;

		// Opens booking with whatever bookInfo holds; it is filled only by a detail reply that
		// accepts appointments.
		case R.id.btPost:
			if (context instanceof  MainActivity) {
				CMBookingFragment fragment = CMBookingFragment.getInstance();
				Bundle bundle = new Bundle();
				bundle.putSerializable("bookinfo", bookInfo);
				fragment.setArguments(bundle);
				((MainActivity) context).switchContent(fragment,true);
			}
			break;
			
		case R.id.llPingjia:
			if (!Util.isEmpty(pingjiaUrl)) {
				if (context instanceof MainActivity) {
					CMWebFragment fragment = CMWebFragment.getInstance();
					Bundle bundle = new Bundle();
					bundle.putString("title", "评价");
					bundle.putString("url", pingjiaUrl);
					fragment.setArguments(bundle);
					((MainActivity) context).switchContent(fragment,true);
				}
			}
			break;
		// location stays null until the detail reply has been parsed, and in that case null is
		// passed on as "latlang".
		case R.id.llAddress:
		
			if (context instanceof MainActivity) {
				CMDriveLineFragment fragment = CMDriveLineFragment.getInstance();
				Bundle b = new Bundle();
				b.putString("title", " ");
				b.putString("latlang",location);
				fragment.setArguments(b);
				((MainActivity) context).switchContent(fragment,true);
			}
			
			break;
		case R.id.llPhone:
			if (!Util.isEmpty(phone)) {
				makeCall(phone);
			}
			break;
		// Only reachable when the add flag made the button visible and attached the listener.
		case R.id.btChoose:
			addPartener();
			break;
		case R.id.llPhoneRescu:
			if (!Util.isEmpty(phoneRescu)) {
				makeCall(phoneRescu);
			}
			break;

		default:
			break;
		}
	}

	public void addPartener() {
		if (!AppTools.isNetConnected(context)) {
			Toast.makeText(context, getString(R.string.net_no_open_str), Toast.LENGTH_SHORT).show();
			return;
		}
		// The progress dialog shown here is dismissed in both the failure and the success
		// callback.
		showDialog(context);
		RequestParams params = new RequestParams();
		params.put("partner_id", id);
		CMLog.i("TAG", "========"+params.toString());
		CMHttpClient.getInstance().post("v2/user/addUserPartner", params,
				new CMHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						super.onFailure(statusCode, headers, responseBody,
								error);
						dismissDialog();
						CMLog.i("TAG", "====onFailure====configData======="+error.getLocalizedMessage());
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						super.onSuccess(statusCode, headers, responseBody);
						try {
							// Dismissed before parsing so that a parse exception cannot leave the
							// dialog on screen.
							dismissDialog();
							configAddData(new String(responseBody));
						} catch (Exception e) {
							e.printStackTrace();
							CMLog.i("TAG", "===onSuccess====="+"Exception======="+e.getLocalizedMessage());
						}
					}
				});
	}

	private void configAddData(String string) throws Exception {
		CMLog.i("TAG", "========configAddData=======" + string);

		JSONObject jsonObject = new JSONObject(string);
		JSONObject jsonError = jsonObject.getJSONObject("error");
		int code = jsonError.getInt("code");
		String mesage = jsonError.getString("msg");
		// The server message is toasted for every code, success included.
		showToast(context, mesage);
		if (code == 0) {
			
			// On success this fragment leaves the back stack; when a list fragment was given, its
			// map is cleared and its manager pops once more.
			getFragmentManager().popBackStack();
			
			if (cmssMapFragment != null) {
				cmssMapFragment.clearMap();
				cmssMapFragment.getFragmentManager().popBackStack();
			}

		} else if (code == 9930101) {

			// 去登陆页面
			if (context instanceof MainActivity) {
				CMLoginFragment fragment = CMLoginFragment.getInstance(this);
				((MainActivity) context).switchContent(fragment, true);
			}

		}

	}

	private void makeCall(String phone) {

		// Drops the reference to any previous dialog; a new one is built for each call request.
		if (alertDialog != null) {
			alertDialog = null;
		}

		if (!Util.isEmpty(phone)) {
			
			
			String pheon;
			// Only the first of several comma-separated numbers is dialed, e.g. "111,222" becomes
			// "111".
			if (phone.contains(",")) {
				pheon = phone.split("\\,")[0];
			}else{
				pheon = phone;
			}
			
			alertDialog = new AlertDialog.Builder(context).create();

			alertDialog.setMessage(pheon);
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "呼叫",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							// ACTION_CALL dials straight away rather than opening the dialer,
							// which on Android needs the CALL_PHONE permission.
							Intent intent = new Intent(Intent.ACTION_CALL,
									Uri.parse("tel:" + pheon));
							context.startActivity(intent);

						}
					});

			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});

			alertDialog.show();
		}

	}
	public void goBack(){
		// Back first steps through the WebView's own history and pops the fragment only when the
		// WebView has nothing to go back to.
		if (webView.canGoBack()) {
			webView.goBack();	
		}else{
			getFragmentManager().popBackStack();
		}
	}
	
}
