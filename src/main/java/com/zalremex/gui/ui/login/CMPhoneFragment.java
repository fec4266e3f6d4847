/*
 * Binds a mobile number to the account using an SMS verification code. The countdown button
 * validates the number, starts a 60-second countdown and requests an SMS. A worker thread and the
 * main-thread handler share the isStop and count fields: the thread decrements count each second
 * and the handler shows it on the button. The login button posts the number and code, and on
 * success pops this fragment and refreshes the fragment it was given. The fragment must be created
 * with arguments holding an int "type".
 */
package com.zalremex.gui.ui.login;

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
import android.widget.ImageView;
import android.widget.Toast;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.http.CMHttpClient;
import com.zalremex.gui.http.CMHttpResponseHandler;
import com.zalremex.gui.ui.carlist.CMCarListFragment;
import com.zalremex.gui.ui.message.CMMessageInfoFragment;
import com.zalremex.gui.ui.service.CMServiceFragment;
import com.zalremex.gui.utils.AppTools;
import com.zalremex.gui.utils.CMLog;
import com.zalremex.gui.utils.Util;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONObject;

public class CMPhoneFragment extends BaseFragment implements View.OnClickListener {
	private View view;
	private Button btCountDown;
	private EditText etName, etPass;
	/**
	 * True while a countdown runs. The worker thread loops on it, and resetYanzheng or the handler
	 * clearing it makes the thread exit at its next check.
	 */
	private boolean isStop = false;
	/**
	 * count holds the seconds left, starting from 60. type comes from the "type" argument and only
	 * picks the icon drawable.
	 */
	private int count = 60, type = 0;
	private Context context;
	private InputMethodManager manager;

	/**
	 * The screen to refresh after a successful bind. It is null when the no-argument constructor
	 * or getInstance() was used.
	 */
	private BaseFragment fragment = null;

	public CMPhoneFragment(BaseFragment fragment) {
		this.fragment = fragment;
	}

	public CMPhoneFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		manager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// getArguments() must not be null here, so the fragment needs a Bundle with "type" set
		// before it is added.
		type = getArguments().getInt("type");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.cm_login_phone_view, null);
		initView();
		return view;
	}

	@Override
	public void onResume() {
		MainActivity.getInstance().mContent = this;
		MainActivity.getInstance().hideTableView(true, 0);
		// Any countdown left over from a previous visit is cancelled, so the button shows its
		// label again.
		resetYanzheng();
		MobclickAgent.onPageStart("LoginPhone");
		manager.showSoftInput(etName, InputMethodManager.SHOW_IMPLICIT);
		super.onResume();
		CMLog.i("TAG", "=======CMPhoneFragment=====onResume===============");
	}

	@Override
	public void onPause() {
		resetYanzheng();
		MobclickAgent.onPageEnd("LoginPhone");
		manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		super.onPause();
	}

	private void initView() {
		view.findViewById(R.id.btBack).setOnClickListener(this);
		view.findViewById(R.id.btLogin).setOnClickListener(this);
		etName = ((EditText) view.findViewById(R.id.etName));
		etPass = ((EditText) view.findViewById(R.id.etPass));
		btCountDown = ((Button) view.findViewById(R.id.btCountDown));
		btCountDown.setOnClickListener(this);
		ImageView ivBind = (ImageView) view.findViewById(R.id.ivBind);
		// Type 0 and type 1 each get their own drawable, and every other value falls back to a
		// third.
		if (type == 0) {
			ivBind.setBackgroundResource(R.drawable.qqbing);
		} else if (type == 1) {
			ivBind.setBackgroundResource(R.drawable.microblog);
		} else {
			ivBind.setBackgroundResource(R.drawable.wechat);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btBack:
			getFragmentManager().popBackStack();
			break;
		case R.id.btCountDown:
			countDown();
			break;
		case R.id.btLogin:
			if (!AppTools.isNetConnected(context)) {
				Toast.makeText(context, getString(R.string.net_no_open_str),
						Toast.LENGTH_SHORT).show();
				return;
			}
			// The request is sent only when checkField passes, so both fields are known to be
			// filled in and the number to be valid.
			if (checkField()) {
				showDialog(context);
				RequestParams params = new RequestParams();
				String url = "v2/user/set_bind_mobile";
				params.put("code", etPass.getEditableText().toString());
				params.put("mobile", etName.getEditableText().toString());
				CMLog.i("TAG",
						"========d==d==========" + params.toString());
				CMHttpClient.getInstance().post(url, params,
						new CMHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode,
									Header[] headers, byte[] responseBody) {
								super.onSuccess(statusCode, headers,
										responseBody);
								try {
									dismissDialog();
									// Parsing exceptions, including a missing "error" object, are
									// caught below, so a bad body only leaves the dialog closed.
									configData(new String(responseBody));
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, byte[] responseBody,
									Throwable error) {
								super.onFailure(statusCode, headers,
										responseBody, error);
								CMLog.i(
										"TAG",
										"======lOGIN====throwable=="
												+ error.getLocalizedMessage());
								dismissDialog();
							}
						});
			}
			break;

		default:
			break;
		}
	}

	/**
	 * The isStop guard on the last branch makes repeated taps during a running countdown do
	 * nothing. A second SMS request cannot start until the count reaches zero or a reset happens.
	 */
	private void countDown() {
		if (!AppTools.isNetConnected(context)) {
			Toast.makeText(context, getString(R.string.net_no_open_str),
					Toast.LENGTH_SHORT).show();
			return;
		}
		String phone = etName.getEditableText().toString();

		if (Util.isEmpty(phone)) {
			showToast(context, getString(R.string.phonenull));
		} else if (!Util.isPhone(phone)) {
			showToast(context, getString(R.string.phonewrong));
		} else if (!isStop) {
			isStop = true;
			count = 60;
			btCountDown.setText(String.format("%d s", 60));
			// Ticks once per second and posts the remaining seconds to the handler
			new Thread(new Runnable() {

				@Override
				public void run() {
					// For example, the first tick, after about one second, sends 59. The tick that
					// sends 0 makes the handler clear isStop and restore the label, and the loop
					// then stops at a later check.
					while (isStop) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						count--;
						handler.sendEmptyMessage(count);
					}
				}
			}).start();

			RequestParams params = new RequestParams();
			params.put("mobile", phone);
			// Type 4 is sent as the SMS purpose code with the number.
			params.put("type", 4);
			CMHttpClient.getInstance().post("v2/captcha/send_sms", params,
					new CMHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							super.onSuccess(statusCode, headers, responseBody);
							try {
								configYanzhengData(new String(responseBody));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							super.onFailure(statusCode, headers, responseBody,
									error);
							// A network failure cancels the countdown so the user can ask for a
							// code again at once.
							resetYanzheng();
						}
					});
		}
	}

	/**
	 * Clearing isStop is what stops the worker thread, because it exits its loop on the next
	 * check.
	 */
	protected void resetYanzheng() {
		isStop = false;
		count = 60;
		btCountDown.setText(getString(R.string.yanzhengma));
	}

	/**
	 * Checks happen in order: an empty number, then the number's format, then an empty code. Only
	 * the first problem found is shown, and valid stays false unless all three pass.
	 */
	private boolean checkField() {
		boolean valid = false;
		String name = etName.getEditableText().toString();
		String pass = etPass.getEditableText().toString();

		if (Util.isEmpty(name)) {
			Toast.makeText(context, getString(R.string.phonenull),
					Toast.LENGTH_SHORT).show();
		} else if (!Util.isPhone(name)) {
			Toast.makeText(context, getString(R.string.phonewrong),
					Toast.LENGTH_SHORT).show();
		} else if (Util.isEmpty(pass)) {
			Toast.makeText(context, getString(R.string.yanzhengmanull),
					Toast.LENGTH_SHORT).show();
		} else {
			valid = true;
		}
		return valid;
	}

	private void configYanzhengData(String content) throws Exception {
		CMLog.i("TAG", "====configYanzhengData=====" + content);
		JSONObject jsonObject = new JSONObject(content);

		int code = jsonObject.getJSONObject("error").getInt("code");
		showToast(context, jsonObject.getJSONObject("error").getString("msg"));
		// The server's message is toasted for every result. Code 0 moves focus to the code field,
		// and any other code cancels the countdown.
		if (code == 0) {
			etPass.requestFocus();
		} else {
			resetYanzheng();
		}
	}

	private void configData(String content) throws Exception {
		CMLog.i("TAG", "======lOGIN======" + content);
		JSONObject jsonObject = new JSONObject(content);

		int code = jsonObject.getJSONObject("error").getInt("code");
		// On code 0, the refresh call is chosen from the type of the stored fragment. Fragments of
		// other types, and a null fragment, are only returned to.
		if (code == 0) {
			getFragmentManager().popBackStack();
			if (fragment != null) {
				if (fragment instanceof CMMessageInfoFragment) {
					((CMMessageInfoFragment) fragment).reloadDataAfterLogin();
				} else if (fragment instanceof CMCarListFragment) {
					((CMCarListFragment) fragment).getData();
				} else if (fragment instanceof CMServiceFragment) {
					((CMServiceFragment) fragment).getData();
				}
			}
		} else {
			showToast(context, jsonObject.getJSONObject("error")
					.getString("msg"));
		}
	}

	/**
	 * Runs on the main thread, so it is the only place the worker's ticks touch the button. A tick
	 * that arrives after isStop was cleared just shows the label again.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {

				int messagecount = msg.what;
				if (isStop) {
					// A count of zero or below ends the countdown here, which also makes the
					// worker thread stop.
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
	 * Pass the screen that should reload once the number is bound. The caller must still set the
	 * "type" arguments before the fragment is shown.
	 */
	public static CMPhoneFragment getInstance(BaseFragment fragment) {
		return new CMPhoneFragment(fragment);
	}

	public static CMPhoneFragment getInstance() {
		return new CMPhoneFragment();
	}
}
