/*
 * Shows another user's profile, identified by the "uid" argument, with a back button and three
 * buttons that open that user's lists. onCreateView inflates the layout once and calls getData.
 * getData posts the uid to "v2/user/profile", and configData fills the avatar, name, description,
 * car, counters and address from data.user_info. Each successful profile response also compares
 * the server's config and offline versions with those stored in CMLoginPreference and starts a
 * refresh when they differ. The list buttons open CMAnswerFragment with a tab index and the uid
 * under "other".
 */
package com.zalremex.gui.ui.other;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.http.CMHttpClient;
import com.zalremex.gui.http.CMHttpResponseHandler;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.ui.answer.CMAnswerFragment;
import com.zalremex.gui.utils.AppTools;
import com.zalremex.gui.utils.CMLog;
import com.zalremex.gui.utils.Util;
import com.zalremex.gui.view.CircleImageView;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class CMOtherFragment extends BaseFragment implements View.OnClickListener{

	/**
	 * Kept across onCreateView calls, so a fragment instance inflates its layout and requests the
	 * profile only once.
	 */
	private View view = null;
	private TextView tvDesc,tvCarName, tvTiwen, tvAnswer, tvGuanzhu,tvAddress,
			tvAnswerCountUnread, tvTiwenCountUnread;
	private TextView tvName;
	private CircleImageView ivAvartar;
	private Context context = null;
	private String uid = null;
	private DisplayImageOptions options = null;
	private CMLoginPreference loginPreference;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		Bundle bundle = getArguments();
		// The fragment needs arguments before onCreate; without them the call on bundle throws
		// NullPointerException.
		uid = bundle.getString("uid");
		loginPreference = new CMLoginPreference(context);
		// The same default_pic is shown when the avatar URL is empty and when loading it fails.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.default_pic)
		.showImageOnFail(R.drawable.default_pic)
		.build();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// When the fragment returns from the back stack, the cached view is reused. It is first
		// detached from its old parent, because a View with a parent cannot be added again and
		// would throw IllegalStateException.
		if (view == null) {
			view = inflater.inflate(R.layout.cm_other_view, null);
			initView(view);
			getData();
		} else {
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
		}

		return view;
	}

	@Override
	public void onResume() {
		// Each resume stores this fragment in MainActivity's mContent field.
		MainActivity.getInstance().mContent = this;
		MainActivity.getInstance().hideTableView(true, 0);
		super.onResume();
		// Page tracking is started here and ended in onPause, so each visible stretch is reported
		// as one page view.
		MobclickAgent.onPageStart("Yonghu");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("Yonghu");
	}
	
	@Override
	public void onClick(View view) {
		// The three list buttons differ only in the "index" they send: 0 for btQuestionNext, 1 for
		// btAnswerNext and 2 for btGuanzhuNext. Each checks that context is a MainActivity before
		// casting.
		switch (view.getId()) {
		case R.id.ivABack:
			getFragmentManager().popBackStack();
			break;
		case R.id.btQuestionNext:
			if (context instanceof MainActivity) {
				CMAnswerFragment fragment = CMAnswerFragment.getInstance();
				Bundle bundle = new Bundle();
				bundle.putInt("index", 0);
				bundle.putString("other", uid);
				fragment.setArguments(bundle);
				((MainActivity) context).switchContent(fragment, true);
			}
			break;
		case R.id.btAnswerNext:
			if (context instanceof MainActivity) {
				CMAnswerFragment fragment = CMAnswerFragment.getInstance();
				Bundle bundle = new Bundle();
				bundle.putInt("index", 1);
				bundle.putString("other", uid);
				fragment.setArguments(bundle);
				((MainActivity) context).switchContent(fragment, true);
			}
			break;
		case R.id.btGuanzhuNext:
			if (context instanceof MainActivity) {
				CMAnswerFragment fragment = CMAnswerFragment.getInstance();
				Bundle bundle = new Bundle();
				bundle.putInt("index", 2);
				bundle.putString("other", uid);
				fragment.setArguments(bundle);
				((MainActivity) context).switchContent(fragment, true);
			}
			break;
		}
	}

	private void initView(View view) {
		view.findViewById(R.id.ivABack).setOnClickListener(this);
		view.findViewById(R.id.btQuestionNext).setOnClickListener(this);
		view.findViewById(R.id.btAnswerNext).setOnClickListener(this);
		view.findViewById(R.id.btGuanzhuNext).setOnClickListener(this);

		ivAvartar = (CircleImageView) view.findViewById(R.id.ivAvartar);
		tvName = (TextView) view.findViewById(R.id.tvName);
		tvDesc = (TextView) view.findViewById(R.id.tvDesc);
		tvCarName = (TextView) view.findViewById(R.id.tvCarName);
		tvTiwen = (TextView) view.findViewById(R.id.tvTiwen);
		tvAnswer = (TextView) view.findViewById(R.id.tvAnswer);
		tvGuanzhu = (TextView) view.findViewById(R.id.tvGuanzhu);
		tvAddress = (TextView) view.findViewById(R.id.tvAddress);
		tvTiwenCountUnread  = (TextView) view.findViewById(R.id.tvTiwenCountUnread);
	    tvAnswerCountUnread  = (TextView) view.findViewById(R.id.tvAnswerCountUnread);
	}

	private void getData(){
		// With no network, only a toast is shown and no request is made, so the views keep their
		// layout defaults.
		if (!AppTools.isNetConnected(context)) {
			Toast.makeText(context, getString(R.string.net_no_open_str), Toast.LENGTH_SHORT).show();
		} else {
			RequestParams params = new RequestParams();
			params.put("uid", uid);
			// The progress dialog is dismissed in both the success and the failure callbacks.
			showDialog(context);
			CMHttpClient.getInstance().post("v2/user/profile", params, new CMHttpResponseHandler(){
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					super.onSuccess(statusCode, headers, responseBody);
					try {
						// The dialog is dismissed before parsing so that a malformed body still
						// closes it; any exception from configData is printed and dropped.
						dismissDialog();
						configData(new String(responseBody));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					super.onFailure(statusCode, headers, responseBody, error);
					dismissDialog();
				}
			});
		}
	}
	
	
	private void configData(String string) throws Exception{
		CMLog.i("TAG", "=======OTHER======="+string);
		JSONObject root = new JSONObject(string);
		// An error.code of 0 means success. A missing "error", "config", "data" or "user_info" key
		// throws JSONException to the caller.
		int code  = root.getJSONObject("error").getInt("code");
		if(code == 0){
			getConfigData(root.getJSONObject("config").getInt("config_version"));
			getOffLineata(root.getJSONObject("config").getInt("offline_version"), root.getJSONObject("config").getString("resource_url"));
		    JSONObject object = root.getJSONObject("data").getJSONObject("user_info");
		    ImageLoader.getInstance().displayImage(object.getString("avatar"), ivAvartar, options);
		    tvName.setText(object.getString("username"));
		    // An empty description or car is shown as an empty string instead of the raw value.
		    if (Util.isEmpty(object.getString("description"))) {
		    	tvDesc.setText("");
			} else {
				tvDesc.setText(object.getString("description"));
			}
		    if (Util.isEmpty(object.getString("car"))) {
		    	tvCarName.setText("");
			} else {
				tvCarName.setText(object.getString("car"));
			}
		    // The counters are read as strings and shown unchanged.
		    tvTiwen.setText(object.getJSONObject("counter").getString("question"));
		    tvAnswer.setText(object.getJSONObject("counter").getString("answer"));
		    tvGuanzhu.setText(object.getJSONObject("counter").getString("favorite"));
		    String province = object.getString("province");
		    String city = object.getString("city");
		    // Joins whichever parts exist: province "A" with city "B" gives "A B", only city "B"
		    // gives "B", and neither gives "".
		    if (Util.isEmpty(province) && Util.isEmpty(city)) {
		    	tvAddress.setText("");
			} else if (Util.isEmpty(province)) {
				tvAddress.setText(city);
			} else if (Util.isEmpty(city)) {
				tvAddress.setText(province);
			} else {
				tvAddress.setText(province+" "+city);
			}
		    
		}else{
			String msg = root.getJSONObject("error").getString("msg");
			showToast(context, msg);
		}
		
	}
	
	/**
	 * Any difference from the stored offline version, higher or lower, starts the offline service
	 * with the server's version and resource URL.
	 */
	private void getOffLineata(int version, String url){
		int localVersion = loginPreference.getGloaleOffLineVersion();
		if (localVersion!=version) {
			MainActivity.getInstance().startOffLineService(version, url);
		}
	}
	
	/**
	 * Fetches the system config only when the stored version differs, and stores the version with
	 * the whole response only if its error.code is 0. A failed fetch leaves the stored version
	 * unchanged, so the next profile response tries again.
	 */
	protected void getConfigData(final int version) {
		int localVersion = loginPreference.getGloaleConfigVersion();
		if (localVersion!=version) {
			RequestParams params = new RequestParams();
			CMHttpClient.getInstance().post("v2/config/system", params, new CMHttpResponseHandler(){

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					super.onSuccess(statusCode, headers, responseBody);
					try {
						JSONObject object = new JSONObject(new String(responseBody));
						int code  = object.getJSONObject("error").getInt("code");
						if(code==0){
							loginPreference.setGloaleConfig(version, object.toString());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			});
		}
	}
	
	/**
	 * Returns a new fragment each time; the caller must set arguments with "uid" before it is
	 * shown.
	 */
	public static CMOtherFragment getInstance(){
		return new CMOtherFragment();
	}
	
}
