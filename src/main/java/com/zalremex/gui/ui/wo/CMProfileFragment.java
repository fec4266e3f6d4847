/*
 * Shows the signed-in user's profile and lets each field be edited, either in place or through
 * child screens. On resume, getData posts to v2/user/info and configData fills the cached view's
 * text fields. The one exception is the resume right after onBitMapBack, which isChangeAvatar
 * suppresses. Edits come back through callbacks: onEditConfirm, onCMBack, setSex, setYaoqing and
 * onBitMapBack. Some of these only update the text, while others also post the change to
 * v2/user/edit. Logout posts to v2/user/logout, then clears cookies and login preferences and
 * returns to the content fragment.
 */
package com.zalremex.gui.ui.wo;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalremex.gui.CMApplication;
import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.cminterface.CMEditListener;
import com.zalremex.gui.cminterface.OnCmbackListener;
import com.zalremex.gui.cminterface.OnEditAvatarBackListener;
import com.zalremex.gui.http.CMHttpClient;
import com.zalremex.gui.http.CMHttpResponseHandler;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.sharedpreference.CMPreference;
import com.zalremex.gui.ui.login.CMLoginFragment;
import com.zalremex.gui.ui.shouye.CMContentFragment;
import com.zalremex.gui.ui.tuiguang.CMTuiguangFragement;
import com.zalremex.gui.utils.AppTools;
import com.zalremex.gui.utils.CMLog;
import com.zalremex.gui.utils.Util;
import com.zalremex.gui.view.CMSexDialog;
import com.zalremex.gui.view.CircleImageView;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Implements the edit, back and avatar callback interfaces so that child fragments and dialogs
 * created with this instance can report results straight back to it.
 */
public class CMProfileFragment extends BaseFragment implements
		View.OnClickListener, CMEditListener, OnCmbackListener,OnEditAvatarBackListener {
	/**
	 * Inflated once and kept across onCreateView calls, so the widget fields bound by initView
	 * stay valid; configData and onCMBack also look up rows through it.
	 */
	private View view;

	/**
	 * Passed to MainActivity.changeAvartar when the avatar row is tapped; onBitMapBack later puts
	 * the returned bitmap on it.
	 */
	public CircleImageView ivAvartar;
	private TextView tvRealName;
	private TextView tvName;
	private TextView tvSex, tvBirth,tvYaoqing;
	private TextView tvPhone;
	private TextView tvAddress;
	private TextView tvQQ;
	private TextView tvMail;
	private ImageView tuiguangImageView;
	private TextView tvJianjie;
	private Context context;

	private CMSexDialog cmSexDialog;
	private DatePickerDialog dateDialog;
	private View btModifyPass;
	private DisplayImageOptions options;
	private CMLoginPreference loginPreference;
	private CMPreference preference;
	/**
	 * Set by onBitMapBack and cleared by the next onResume, so that one resume skips getData,
	 * whose displayImage call would replace the new bitmap with the server's avatar URL.
	 */
	private boolean isChangeAvatar=false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The hosting activity; every navigation step below only runs when it is a MainActivity.
		context = getActivity();
		loginPreference = new CMLoginPreference(context);
		preference=new CMPreference(context);
		// RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, halving avatar memory;
		// default_pic covers both an empty URI and a failed load.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.default_pic)
				.showImageOnFail(R.drawable.default_pic).cacheOnDisk(true)
				.cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only the first call inflates and wires listeners; later calls detach the cached view
		// from its old parent, because a view can have only one parent.
		if (view == null) {
			view = inflater.inflate(R.layout.cm_profile_view, null);
			initView(view);
		} else if (view.getParent() != null) {
			// reuse the cached view, detaching it from its previous parent first
			((ViewGroup) view.getParent()).removeView(view);
		}
		return view;
	}

	@Override
	public void onResume() {
		// Registers this fragment as MainActivity's current content before the page-start event
		// and the reload.
		MainActivity.getInstance().mContent = this;
		MainActivity.getInstance().hideTableView(true, 0);
		super.onResume();
		MobclickAgent.onPageStart("CM_Profile"); //统计页面
		
		// Consumes the flag so that only the one resume following an avatar change skips the
		// reload.
		if(isChangeAvatar){
			isChangeAvatar=false;
		}else{
			
			getData();
			
		}
	}

	
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("CM_Profile");		
	}
	
	
	@Override
	public void onClick(View v) {
		// Text-field rows open CMEditProfileFragment with an "index" of 0 to 4 plus the current
		// text and a title. onEditConfirm maps indexes 0 to 3 back onto their TextViews.
		switch (v.getId()) {
		case R.id.ivABack:
			getFragmentManager().popBackStack();
			break;
		case R.id.btAvartarNext:
			if (context instanceof MainActivity) {
				((MainActivity) context).changeAvartar(ivAvartar);
			}
			break;
		case R.id.btRealNameNext:
			if (context instanceof MainActivity) {
				// getInstace(this) registers this fragment as the CMEditListener that later
				// receives onEditConfirm with the same index.
				CMEditProfileFragment fragment = CMEditProfileFragment
						.getInstace(this);
				Bundle bundle = new Bundle();
				bundle.putInt("index", 0);
				bundle.putString("content", tvRealName.getText().toString());
				bundle.putString("title", getString(R.string.zhenshixingming));
				fragment.setArguments(bundle);
				((MainActivity) context).switchContent(fragment, true);
			}
			break;
		case R.id.btNameNext:
			if (context instanceof MainActivity) {
				CMEditProfileFragment fragment = CMEditProfileFragment
						.getInstace(this);
				Bundle bundle = new Bundle();
				bundle.putInt("index", 4);
				bundle.putString("content", tvName.getText().toString());
				bundle.putString("title", getString(R.string.yonghuming));
				fragment.setArguments(bundle);
				((MainActivity) context).switchContent(fragment, true);
			}
			break;
		case R.id.btSexNext:
			if (cmSexDialog != null) {
				cmSexDialog = null;
			}
			// A new dialog is built on every tap, with this fragment passed in as its callback
			// target.
			cmSexDialog = new CMSexDialog(context, this);
			cmSexDialog.show();
			break;
		case R.id.btBirthNext:
			if (dateDialog != null) {
				dateDialog = null;
			}
			dateDialog = new DatePickerDialog(context,
					new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker datePicker, int year,
								int month, int day) {
							// DatePicker months are zero-based, hence the +1: picking 5 March 2000
							// delivers month 2 and shows "2000-3-5". That same text is then posted
							// as the birthday.
							tvBirth.setText(year + "-" + (month + 1) + "-"
									+ day);
							RequestParams params = new RequestParams();
							params.put("birthday", tvBirth.getText());
							// A plain CMHttpResponseHandler is used, so the server's reply is not
							// inspected here.
							CMHttpClient.getInstance().post(
									"v2/user/edit",
									params, new CMHttpResponseHandler());
						}
					}, 1949, 1, 1);
			dateDialog.show();
			break;
		case R.id.btAddressNext:
			if (context instanceof MainActivity) {
				CMEditAddressFragment fragment = CMEditAddressFragment
						.getInstance(this);
				((MainActivity) context).switchContent(fragment, true);
			}
			break;
		case R.id.btQQNext:
			if (context instanceof MainActivity) {
				CMEditProfileFragment fragment = CMEditProfileFragment
						.getInstace(this);
				Bundle bundle = new Bundle();
				bundle.putInt("index", 1);
				bundle.putString("content", tvQQ.getText().toString());
				bundle.putString("title", getString(R.string.qq));
				fragment.setArguments(bundle);
				((MainActivity) context).switchContent(fragment, true);
			}
			break;
		case R.id.btMailNext:
			if (context instanceof MainActivity) {
				CMEditProfileFragment fragment = CMEditProfileFragment
						.getInstace(this);
				Bundle bundle = new Bundle();
				bundle.putInt("index", 2);
				bundle.putString("content", tvMail.getText().toString());
				bundle.putString("title", getString(R.string.mail));
				fragment.setArguments(bundle);
				((MainActivity) context).switchContent(fragment, true);
			}
			break;
		case R.id.btPersonalNext:
			if (context instanceof MainActivity) {
				CMEditProfileFragment fragment = CMEditProfileFragment
						.getInstace(this);
				Bundle bundle = new Bundle();
				bundle.putInt("index", 3);
				bundle.putString("content", tvJianjie.getText().toString());
				bundle.putString("title", getString(R.string.gerenjianjie));
				fragment.setArguments(bundle);
				((MainActivity) context).switchContent(fragment, true);
			}
			break;
		case R.id.btModifyPass:
			if (context instanceof MainActivity) {
				CMModifyPassFragment fragment = CMModifyPassFragment
						.getInstance();
				((MainActivity) context).switchContent(fragment, true);
			}
			break;
		case R.id.btYaoqing:
			// An empty invite code shows the marker image and opens CMTuiguangFragement with this
			// fragment, which can later call setYaoqing; an existing code just hides the marker.
			String yaoqing = tvYaoqing.getText().toString();
			if(Util.isEmpty(yaoqing)){
				tuiguangImageView.setVisibility(View.VISIBLE);
				showTuiguangDialog();
			}else{
				tuiguangImageView.setVisibility(View.GONE);
			}
			
			break;
		case R.id.btLogout:
			doLogout();
			
			break;
		default:
			break;
		}

	}
	
	/**
	 * 注销账户
	 * 
	 */
	private void doLogout(){
		// Without a network connection only a toast is shown and the session is left untouched.
		if (!AppTools.isNetConnected(context)) {
			Toast.makeText(context, getString(R.string.net_no_open_str),
					Toast.LENGTH_SHORT).show();
		} else {
			showDialog(context);
			RequestParams params = new RequestParams();
			// The push token from login preferences is sent so the server can unbind this device.
			params.put("pushToken", loginPreference.getTokenUid());
			CMHttpClient.getInstance().post(
					"v2/user/logout",
					params, new CMHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							super.onSuccess(statusCode, headers, responseBody);
							try {
								// The dialog is dismissed before parsing, so a malformed reply
								// still closes it; parse errors are only printed.
								dismissDialog();
								configLogData(new String(responseBody));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							super.onFailure(statusCode, headers, responseBody,
									error);
							dismissDialog();
						}
					});
		}
	}
	/**
	 * The reply must have an "error" object; code 0 means success, and any other code shows its
	 * "msg" as a toast.
	 */
	private void configLogData(String string) throws Exception {
		JSONObject obj = new JSONObject(string);
		int code = obj.getJSONObject("error").getInt("code");
		if (code == 0) {
			// Clearing the persistent cookie store drops the session cookies used by later
			// requests.
			PersistentCookieStore myCookieStore = new PersistentCookieStore(CMApplication.getInstance());
			myCookieStore.clear();
			preference.saveCarDefault(" ");
			// 主页
			if (context instanceof MainActivity) {
				// Login info is cleared only inside the MainActivity branch, together with the
				// switch to the content fragment.
				loginPreference.clearInfo();
				CMContentFragment fragment = CMContentFragment.getInstance();
				((MainActivity) context).switchContent(fragment, false);
			}
		} else {
			String mesage = obj.getJSONObject("error").getString("msg");
			showToast(context, mesage);
		}
		
	}
	private void showTuiguangDialog(){
		if (context instanceof MainActivity) {
			CMTuiguangFragement fragement=CMTuiguangFragement.getInstance(this);
			((MainActivity) context).switchContent(fragement, true);
		}
	}
	/**
	 * btNameNext is deliberately not wired here; configData sets its listeners according to
	 * can_change_username.
	 */
	private void initView(View v) {
		ivAvartar = (CircleImageView) v.findViewById(R.id.ivAvartar);
		tvRealName = (TextView) v.findViewById(R.id.tvRealName);
		tvName = (TextView) v.findViewById(R.id.tvName);
		tvSex = (TextView) v.findViewById(R.id.tvSex);
		tvBirth = (TextView) v.findViewById(R.id.tvBirth);
		tvPhone = (TextView) v.findViewById(R.id.tvPhone);
		tvAddress = (TextView) v.findViewById(R.id.tvAddress);
		tvQQ = (TextView) v.findViewById(R.id.tvQQ);
		tvMail = (TextView) v.findViewById(R.id.tvMail);
		tvJianjie = (TextView) v.findViewById(R.id.tvJianjie);
		tvYaoqing = (TextView) v.findViewById(R.id.tvYaoqing);
		tuiguangImageView = (ImageView) v.findViewById(R.id.ivAnquan1111);

		btModifyPass = v.findViewById(R.id.btModifyPass);
		btModifyPass.setOnClickListener(this);

		v.findViewById(R.id.ivABack).setOnClickListener(this);
		v.findViewById(R.id.btAvartarNext).setOnClickListener(this);
		v.findViewById(R.id.btRealNameNext).setOnClickListener(this);
		v.findViewById(R.id.btSexNext).setOnClickListener(this);
		v.findViewById(R.id.btBirthNext).setOnClickListener(this);
		v.findViewById(R.id.btAddressNext).setOnClickListener(this);
		v.findViewById(R.id.btQQNext).setOnClickListener(this);
		v.findViewById(R.id.btMailNext).setOnClickListener(this);
		v.findViewById(R.id.btPersonalNext).setOnClickListener(this);
		v.findViewById(R.id.btYaoqing).setOnClickListener(this);
		v.findViewById(R.id.btLogout).setOnClickListener(this);
	}

	/**
	 * Sends an empty parameter set; the dialog is shown only when a request is actually made.
	 */
	private void getData() {

		if (!AppTools.isNetConnected(context)) {
			Toast.makeText(context, getString(R.string.net_no_open_str),
					Toast.LENGTH_SHORT).show();
		} else {
			RequestParams params = new RequestParams();
			showDialog(context);
			CMHttpClient.getInstance().post(
					"v2/user/info",
					params, new CMHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							super.onSuccess(statusCode, headers, responseBody);
							try {
								dismissDialog();
								configData(new String(responseBody));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							super.onFailure(statusCode, headers, responseBody,
									error);
							dismissDialog();
						}
					});
		}
	}

	/**
	 * Expects {"error":{"code","msg"},"data":{"user_info":{...}}}. JSONObject.getString and
	 * getBoolean throw on a missing key, which stops the fill part-way, and onSuccess catches and
	 * prints the exception.
	 */
	private void configData(String string) throws Exception {

		CMLog.i("TAG", "=====master/User_message========="+string);
		JSONObject obj = new JSONObject(string);
		int code = obj.getJSONObject("error").getInt("code");
		if (code == 0) {

			JSONObject json = obj.getJSONObject("data");
			JSONObject userInfo=json.getJSONObject("user_info");
			ImageLoader.getInstance().displayImage(userInfo.getString("avatar"),
					ivAvartar, options);
			// Most fields are overwritten only when non-empty, so an empty server value leaves the
			// earlier text in place.
			if (!Util.isEmpty(userInfo.getString("real_name"))) {
				tvRealName.setText(userInfo.getString("real_name"));
			}
			if (!Util.isEmpty(userInfo.getString("username"))) {
				tvName.setText(userInfo.getString("username"));
			}
			String gender = userInfo
					.getString("gender");
			// Codes 1, 2 and 3 match setSex's mapping; any other number leaves tvSex unchanged,
			// and a non-numeric value throws NumberFormatException.
			if (Integer.parseInt(gender) == 1) {
				tvSex.setText("男");
			} else if (Integer.parseInt(gender) == 2) {
				tvSex.setText("女");
			}else if (Integer.parseInt(gender) == 3) {
				tvSex.setText("保密");
			}
			if (!Util.isEmpty(userInfo
					.getString("birthday"))) {
				tvBirth.setText(userInfo
						.getString("birthday"));
			}
			String province=userInfo.getString("province");
			String city=userInfo.getString("city");
			// Builds the address text: both parts set gives "province city"; an empty province
			// gives the city alone; otherwise only the province is shown.
			if(!Util.isEmpty(province)&&!Util.isEmpty(city)){
				tvAddress.setText(province+" "+city);
			}else if(Util.isEmpty(province)){
				tvAddress.setText(city);
			}else{
				tvAddress.setText(province);
			}
			
			if (!Util.isEmpty(userInfo.getString("qq"))) {
				tvQQ.setText(userInfo.getString("qq"));
			}
			if (!Util.isEmpty(userInfo.getString("email"))) {
				tvMail.setText(userInfo.getString("email"));
			}
			if (!Util.isEmpty(userInfo.getString("description"))) {
				tvJianjie.setText(userInfo
						.getString("description"));
			}
			// The stored mobile is reset first, so a profile without one does not leave a stale
			// number in preferences.
			loginPreference.setUserMobile("");
			if (!Util.isEmpty(userInfo.getString("mobile"))) {
				tvPhone.setText(userInfo
						.getString("mobile"));
				//设置手机号
				loginPreference.setUserMobile(userInfo
						.getString("mobile"));
			}
			// When invite_from is true the invite row is hidden, so an invite code can no longer
			// be entered.
			boolean invite_from=userInfo.getBoolean("invite_from");
			if(invite_from){
				view.findViewById(R.id.btYaoqing).setVisibility(View.GONE);
			}else{
				view.findViewById(R.id.btYaoqing).setVisibility(View.VISIBLE);
			}
			
			
			// A touch listener that returns true consumes every event, so btNameNext never gets a
			// click. Returning false lets the click reach onClick. Each response replaces the
			// previous touch listener, so the latest flag wins.
			boolean ad=userInfo.getBoolean("can_change_username");
			if(ad){
				view.findViewById(R.id.ivTiwen11111).setVisibility(View.VISIBLE);
				view.findViewById(R.id.btNameNext).setOnClickListener(this);
				view.findViewById(R.id.btNameNext).setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return false;
					}
				});
			}else{
				view.findViewById(R.id.ivTiwen11111).setVisibility(View.GONE);
				view.findViewById(R.id.btNameNext).setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
			}
			
		} else {
			// A non-zero code shows the server message; only the specific code below also
			// navigates.
			String mesage = obj.getJSONObject("error").getString("msg");
			showToast(context, mesage);
			//掉登陆
			if(code==9930101){
				// The login fragment receives this fragment via getInstance(this).
				if (context instanceof MainActivity) {
					CMLoginFragment fragment=CMLoginFragment.getInstance(this);
					((MainActivity) context).switchContent(fragment, true);
				}
			}
		}
	}
	/**
	 * Fills in the invite code and hides the marker image that the btYaoqing branch showed.
	 */
	public void setYaoqing(String string){
		tvYaoqing.setText(string);
		tuiguangImageView.setVisibility(View.GONE);
	}

	/**
	 * Returns a new instance on every call; nothing is shared between instances.
	 */
	public static CMProfileFragment getInstance() {
		return new CMProfileFragment();
	}

	/**
	 * Updates the display only. Index 4 (username) and unknown indexes change nothing here, and no
	 * request is sent from this method.
	 */
	@Override
	public void onEditConfirm(String string, int index) {
		if (index == 0) {
			tvRealName.setText(string);
		} else if (index == 1) {
			tvQQ.setText(string);
		} else if (index == 2) {
			tvMail.setText(string);
		}else if (index == 3) {
			tvJianjie.setText(string);
		}
	}

	/**
	 * Maps the localized label back to gender code 1, 2 or 3 and posts it. A non-empty label
	 * matching none of the three is still shown, but the request then carries no gender field.
	 */
	public void setSex(String string) {
		if (!Util.isEmpty(string)) {
			tvSex.setText(string);
			RequestParams params = new RequestParams();
			if(string.equals(getString(R.string.male))){
				params.put("gender", 1);
			}else if(string.equals(getString(R.string.female))){
				params.put("gender", 2);
			}else if(string.equals(getString(R.string.baomi))){
				params.put("gender", 3);
			}
			CMHttpClient.getInstance().post(
					"v2/user/edit",
					params, new CMHttpResponseHandler());
		}
	}

	/**
	 * A bundle holding "refreshView" only hides the invite row. Any other bundle is treated as an
	 * address result: its "address" text is shown and posted whole as the "city" field.
	 */
	@Override
	public void onCMBack(Bundle bundle) {
		if(bundle.containsKey("refreshView")){
			view.findViewById(R.id.btYaoqing).setVisibility(View.GONE);
		}else{
			tvAddress.setText(bundle.getString("address"));
			RequestParams params = new RequestParams();
			params.put("city", tvAddress.getText().toString());
			CMHttpClient.getInstance().post(
					"v2/user/edit",
					params, new CMHttpResponseHandler());
		}
	}
	/**
	 * The flag is set even when bitmap is null, so the next resume skips the reload in both cases.
	 */
	@Override
	public void onBitMapBack(Bitmap bitmap) {
		isChangeAvatar=true;
		if(bitmap!=null){
			ivAvartar.setImageBitmap(bitmap);
		}
		
	}

}
