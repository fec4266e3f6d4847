/*
 * Lets the user set a new password through phone verification: enter a mobile number, request an
 * SMS code, then enter the code and the new password twice. countDown sends the code request and
 * starts a background thread that lowers a shared count once a second, while the handler on the
 * main thread turns each tick into the button text. The shared isStop flag links the two, and it
 * is cleared either by the handler at zero or by resetYanzheng when the request fails.
 * modifyProfile checks the form with checkField and posts the hashed password. configData then
 * reads the reply and, on success, closes the page and refreshes the global config and offline
 * data.
 */
package com.zalremex.gui.ui.wo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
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
import com.zalremex.gui.utils.Md5;
import com.zalremex.gui.utils.Util;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * fragment-修改密码
 */
public class CMModifyPassFragment extends BaseFragment implements
		View.OnClickListener {

	private Context context;
	private View view;

	private EditText etMobile;
	private EditText etYanzheng;
	private Button btCountDown;
	private EditText etPass;
	private EditText etPassConfirm;

	private InputMethodManager manager;
	private CMLoginPreference loginPreference;

	/**
	 * True while a countdown runs; the ticker thread keeps looping on it and countDown uses it to
	 * ignore repeated taps.
	 */
	private boolean isStop = false;

	/**
	 * Seconds left; lowered on the ticker thread and sent to the handler as the message's what
	 * value.
	 */
	private int count = 60;

	public static CMModifyPassFragment getInstance() {
		CMModifyPassFragment fragment = new CMModifyPassFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.context = getActivity();

		manager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		loginPreference = new CMLoginPreference(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.cm_edit_pass, null);

		initView(view);

		return view;
	}

	@Override
	public void onResume() {
		MainActivity.getInstance().hideTableView(true, 0);
		MainActivity.getInstance().mContent = this;

		// The keyboard targets the mobile field, which initView focused first.
		manager.showSoftInput(etMobile, InputMethodManager.SHOW_IMPLICIT);

		super.onResume();
		MobclickAgent.onPageStart("CM_EditPass");
	}

	@Override
	public void onPause() {
		manager.hideSoftInputFromWindow(view.getWindowToken(), 0);

		super.onPause();
		MobclickAgent.onPageEnd("CM_EditPass");
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ivABack:
			getFragmentManager().popBackStack();
			break;
		case R.id.ivConfirm:
			// Confirm only starts the request; the page closes later in configData, and only when
			// the server reports code 0.
			modifyProfile();
			break;
		case R.id.btCountDown:
			countDown();
			break;
		}
	}

	/**
	 * 刷新验证码按钮的倒计时显示
	 */
	private Handler handler = new Handler() {
		// Each message's what value is the seconds left. While a countdown runs, values above zero
		// show as, for example, 42 s, and zero ends the countdown by clearing isStop and restoring
		// the button label. Messages that arrive after isStop was cleared also just restore the
		// label.
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			try {
				int messagecount = msg.what;

				if (isStop) {
					if (msg.what <= 0) {
						isStop = false;
						btCountDown.setText(getString(R.string.yanzhengma));
					} else {
						btCountDown.setText(String.format("%d s", messagecount));
					}
				} else {
					btCountDown.setText(getString(R.string.yanzhengma));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 发送验证码并开始倒计时
	 */
	private void countDown() {
		if (!AppTools.isNetConnected(context)) {
			Toast.makeText(context, getString(R.string.net_no_open_str),
					Toast.LENGTH_SHORT).show();
		} else {
			final String dd = etMobile.getEditableText().toString();

			if (Util.isEmpty(dd)) {
				showToast(context, getString(R.string.phonenull));
				return;
			} else if (!Util.isPhone(dd)) {
				showToast(context, getString(R.string.phonewrong));
				return;
			} else {
				// A tap during a running countdown does nothing, so no second thread or SMS
				// request is started.
				if (!isStop) {
					isStop = true;
					count = 60;

					btCountDown.setText(String.format("%d s", 60));

					// Trace: count starts at 60, the first tick after one second sends 59, and the
					// sixtieth sends 0, which the handler uses to clear isStop so this loop stops.
					new Thread(new Runnable() {

						@Override
						public void run() {
							while (isStop) {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								count--;
								// The value is posted to the handler because the button may only
								// be changed on the main thread.
								handler.sendEmptyMessage(count);
							}

						}
					}).start();

					RequestParams params = new RequestParams();
					params.put("mobile", dd);
					// Sends type 4 when no mobile is stored for the login and type 2 otherwise;
					// the same stored-mobile check decides the bind action in modifyProfile.
					if (Util.isEmpty(loginPreference.getUserMobile())) {
						params.put("type", 4);
					} else {
						params.put("type", 2);
					}

					CMHttpClient.getInstance().post("v2/captcha/send_sms",
							params, new CMHttpResponseHandler() {
								@Override
								public void onSuccess(int statusCode,
										org.apache.http.Header[] headers,
										byte[] data) {
									super.onSuccess(statusCode, headers, data);
									try {
										configYanzhengData(new String(data));
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onFailure(int statusCode,
										org.apache.http.Header[] headers,
										byte[] data, Throwable throwable) {
									super.onFailure(statusCode, headers, data, throwable);
									// A failed request stops the countdown so the user can ask for
									// a code again.
									resetYanzheng();
								}
							});
				}
			}
		}
	}

	/**
	 * 解析数据
	 * 
	 * @param content
	 * @throws Exception
	 */
	private void configYanzhengData(String content) throws Exception {
		CMLog.i("TAG", "====configYanzhengData=====" + content);
		JSONObject jsonObject = new JSONObject(content);
		// Expects an error object holding code, where 0 means success, and msg; parse errors
		// thrown here are caught and printed by the caller.
		int code = jsonObject.getJSONObject("error").getInt("code");
		if (code == 0) {
			etYanzheng.requestFocus();
		} else {
			showToast(context, jsonObject.getJSONObject("error").getString(
					"msg"));

			// A refusal from the server also stops the ticker thread, by clearing isStop.
			resetYanzheng();
		}
	}

	/**
	 * 重置倒计时
	 */
	protected void resetYanzheng() {
		// Clearing isStop lets the ticker thread leave its loop after its current sleep; count
		// goes back to 60 for the next run.
		isStop = false;
		count = 60;
		btCountDown.setText(getString(R.string.yanzhengma));
	}

	/**
	 * 修改密码
	 */
	private void modifyProfile() {
		if (!AppTools.isNetConnected(context)) {
			Toast.makeText(context, getString(R.string.net_no_open_str),
					Toast.LENGTH_SHORT).show();
		} else {

			// checkField returns true for invalid input, after it has already shown a message.
			if (checkField()) {
				return;
			}

			RequestParams params = new RequestParams();
			params.put("mobile", etMobile.getEditableText().toString());
			params.put("code", etYanzheng.getEditableText().toString());
			// The mobile and code are sent as typed, the password as its MD5 digest.
			params.put("passwd", Md5.toMD5(etPass.getEditableText().toString()));

			// Without a stored mobile, the request also carries action=bind.
			if (Util.isEmpty(loginPreference.getUserMobile())) {
				params.put("action", "bind");
			}

			CMHttpClient.getInstance().post("v2/user/password", params,
					new CMHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode,
								org.apache.http.Header[] headers, byte[] data) {
							super.onSuccess(statusCode, headers, data);
							CMLog.i("TAG", "====onSuccess====" + new String(data));

							try {
								configData(new String(data));
							} catch (Exception e) {
								e.printStackTrace();
							}

						}

						@Override
						public void onFailure(int statusCode,
								org.apache.http.Header[] headers, byte[] data,
								Throwable throwable) {
							super.onFailure(statusCode, headers, data, throwable);
							CMLog.i("TAG", "=====onFailure===" + throwable.getLocalizedMessage());
						}
					});
		}
	}

	/**
	 * 获取全局配置信息
	 */
	protected void getConfigData(final int code) {
		// Fetches v2/config/system only when the stored config version differs from the one in the
		// reply, and saves the whole JSON under the new version only on error code 0. Example:
		// stored 3 and reply 4 fetches and stores under 4; stored 4 does nothing.
		int version = loginPreference.getGloaleConfigVersion();

		if (version != code) {
			RequestParams params = new RequestParams();
			CMHttpClient.getInstance().post("v2/config/system", params,
					new CMHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode,
								org.apache.http.Header[] headers, byte[] data) {
							super.onSuccess(statusCode, headers, data);

							try {
								JSONObject jsonObject = new JSONObject(
										new String(data));
								int co1de = jsonObject.getJSONObject("error")
										.getInt("code");
								if (co1de == 0) {
									// 保存配置
									loginPreference.setGloaleConfig(code,
											jsonObject.toString());
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
		}

	}

	/**
	 * 离线数据
	 * 
	 * @param code
	 * @param url
	 */
	private void getOffLineata(int code, String url) {
		// Starts the offline service only when the stored offline version differs from the one in
		// the reply.
		int version = loginPreference.getGloaleOffLineVersion();

		if (version != code) {
			MainActivity.getInstance().startOffLineService(code, url);
		}
	}

	/**
	 * 解析数据
	 * 
	 * @param content
	 * @throws Exception
	 */
	private void configData(String content) throws Exception {
		CMLog.i("TAG", "==========RESUTL=======" + content);
		JSONObject jsonObject = new JSONObject(content);
		int code = jsonObject.getJSONObject("error").getInt("code");
		String mesage = jsonObject.getJSONObject("error").getString("msg");
		// The server message is shown for every outcome, success included.
		showToast(context, mesage);

		if (code == 0) {
			// On success the page closes first. The config and offline checks then use the config
			// object of the same reply, which must hold config_version, offline_version and
			// resource_url.
			getFragmentManager().popBackStack();
			getConfigData(jsonObject.getJSONObject("config").getInt(
					"config_version"));
			getOffLineata(jsonObject.getJSONObject("config").getInt(
					"offline_version"), jsonObject.getJSONObject("config")
					.getString("resource_url"));
		} else if (code == 9930101) {// 未登录
			// For this code the login page is opened with this fragment passed in, but only when
			// the host is MainActivity.
			if (context instanceof MainActivity) {
				CMLoginFragment fragment = CMLoginFragment.getInstance(this);
				((MainActivity) context).switchContent(fragment, true);
			}
		}
	}

	/**
	 * 检测输入是否合法
	 * 
	 * @return
	 */
	private boolean checkField() {
		String mobile = etMobile.getEditableText().toString();
		String yanzheng = etYanzheng.getEditableText().toString();
		String pass = etPass.getEditableText().toString();
		String passConfirm = etPassConfirm.getEditableText().toString();

		// Checks run in order and stop at the first failure, each with its own message: empty or
		// invalid mobile, empty code, empty password, empty confirmation, then passwords that
		// differ.
		if (Util.isEmpty(mobile)) {
			showToast(context, getString(R.string.phonenull));
			return true;
		} else if (!Util.isPhone(mobile)) {
			showToast(context, getString(R.string.phonewrong));
			return true;
		} else if (Util.isEmpty(yanzheng)) {
			Toast.makeText(context, getString(R.string.yanzhengmanull),
					Toast.LENGTH_SHORT).show();
			return true;
		} else if (Util.isEmpty(pass)) {
			showToast(context, getString(R.string.passnull));
			return true;
		} else if (Util.isEmpty(passConfirm)) {
			showToast(context, getString(R.string.pleasepassagain));
			return true;
		} else if (!pass.equals(passConfirm)) {
			showToast(context, getString(R.string.mimabuyizhi));
			return true;
		}

		return false;
	}

	/**
	 * 控件初始化和控件事件绑定
	 */
	private void initView(View view) {
		etMobile = (EditText) view.findViewById(R.id.etMobile);
		// Focused first so that the keyboard shown in onResume lands on the mobile field.
		etMobile.requestFocus();
		etYanzheng = (EditText) view.findViewById(R.id.etYanzheng);
		btCountDown = (Button) view.findViewById(R.id.btCountDown);
		btCountDown.setOnClickListener(this);
		etPass = (EditText) view.findViewById(R.id.etPass);
		etPassConfirm = (EditText) view.findViewById(R.id.etPassConfirm);

		view.findViewById(R.id.ivABack).setOnClickListener(this);
		view.findViewById(R.id.ivConfirm).setOnClickListener(this);
	}
}
