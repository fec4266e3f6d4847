/*
 * Drives the login screen: a user signs in with a phone number and an SMS code, with an account
 * name and a password, or through QQ, Weibo or WeChat authorization. Each path posts to a server
 * endpoint and hands the JSON reply to configData. On success, configData stores the user id from
 * cookies, registers the push token and copies the server's default car into CMPreference. It then
 * pops this screen and either refreshes the fragment that opened it or opens phone binding. The
 * SMS countdown shares isStop and count between a worker thread, the main-thread handler and
 * resetYanzheng.
 */
package com.zalremex.gui.ui.login;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalremex.gui.CMApplication;
import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.http.CMHttpClient;
import com.zalremex.gui.http.CMHttpResponseHandler;
import com.zalremex.gui.mode.BookInfo;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.sharedpreference.CMPreference;
import com.zalremex.gui.ui.carlist.CMCarListFragment;
import com.zalremex.gui.ui.input.CMInputContentFragment;
import com.zalremex.gui.ui.message.CMMessageInfoFragment;
import com.zalremex.gui.ui.service.CMServiceFragment;
import com.zalremex.gui.ui.wo.CMSSFragment;
import com.zalremex.gui.ui.wo.CMWoFragment;
import com.zalremex.gui.utils.AppTools;
import com.zalremex.gui.utils.CMLog;
import com.zalremex.gui.utils.Md5;
import com.zalremex.gui.utils.Util;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

/**
 * The optional BaseFragment passed to the constructor is the screen that asked for login. goBack
 * and configData use it to decide what to pop or reload.
 */
public class CMLoginFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * The caller to notify after login or to pop together with this screen on back; null when
	 * opened without one.
	 */
	private BaseFragment fragment = null;
	/**
	 * True while the SMS countdown runs. The worker thread loops on it, so setting it false from
	 * the main thread ends the thread after its current sleep.
	 */
	private boolean isStop = false;
	/**
	 * Seconds left on the SMS countdown, decremented only by the worker thread and restored to 60
	 * on start and reset.
	 */
	private int count = 60;
	private Button btCountDown;
	private CMLoginPreference loginPreference = null;
	private CMPreference cmPreference = null;
	private EditText etName, etPass, etUserName, etUserPass;
	private View llMobile, llPass;
	private TextView tvMobile, tvPass;
	private View bbMobile, bbPass;
	private Context context;
	private View view;

	public CMLoginFragment() {
		super();
		fragment = null;
	}

	/**
	 * Keeps the caller so a successful login can refresh it, or back navigation can pop it as
	 * well.
	 */
	public CMLoginFragment(BaseFragment fragment) {
		super();
		this.fragment = fragment;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// context and manager are set here, before onCreateView, because initView, onResume and
		// onPause all rely on them.
		context = getActivity();
		manager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// 清空用户数据
		loginPreference = new CMLoginPreference(context);
		// Opening the login screen wipes the stored login data, so an earlier session's values do
		// not survive into the new login.
		loginPreference.clearInfo();
		cmPreference = new CMPreference(context);
		// Replaces any previous default-car data until configData saves the server's config after
		// a successful login.
		cmPreference.saveCarDefault(" ");
		// Must run here so mController exists before doWeiboLogin or doQQLogin is called.
		configLogin();
	};

	private void configLogin() {
		// Gets the shared social service for the "com.umeng.login" key and registers Sina and QQ
		// SSO handlers on it, which the OAuth calls below use.
		mController = UMServiceFactory.getUMSocialService("com.umeng.login");
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(getActivity(),
				"YOUR_QQ_APP_ID",
				"YOUR_QQ_APP_KEY");
		qqSsoHandler.addToSocialSDK();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the container passed in is not used for layout parameters.
		view = inflater.inflate(R.layout.cm_login_view, null);
		initView(view);
		return view;
	}

	@Override
	public void onResume() {
		// Registers this fragment as the activity's current content and hides the tab bar while
		// logging in.
		MainActivity.getInstance().mContent = this;
		MainActivity.getInstance().hideTableView(true, 0);
		// Clearing isStop here also ends any countdown thread left running from before the pause.
		resetYanzheng();
		MobclickAgent.onPageStart("Login");
		manager.showSoftInput(etName, InputMethodManager.SHOW_IMPLICIT);
		super.onResume();
	}

	@Override
	public void onPause() {
		// Stops the countdown when leaving, so the worker thread does not keep posting ticks while
		// the screen is not visible.
		resetYanzheng();
		MobclickAgent.onPageEnd("Login");
		manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		super.onPause();
	}

	public static CMLoginFragment getInstance() {
		return new CMLoginFragment();
	}

	/**
	 * Wires two input groups: phone plus SMS code (etName, etPass) and account plus password
	 * (etUserName, etUserPass). Only one group is visible at a time.
	 */
	private void initView(View view) {
		view.findViewById(R.id.btBack).setOnClickListener(this);

		etName = (EditText) view.findViewById(R.id.etName);
		etPass = (EditText) view.findViewById(R.id.etPass);
		view.findViewById(R.id.btLogin).setOnClickListener(this);
		btCountDown = (Button) view.findViewById(R.id.btCountDown);
		btCountDown.setOnClickListener(this);

		etUserName = (EditText) view.findViewById(R.id.etName1);
		etUserPass = (EditText) view.findViewById(R.id.etPass1);
		llMobile = view.findViewById(R.id.llMobile);
		llPass = view.findViewById(R.id.llPass);
		tvMobile = (TextView) view.findViewById(R.id.btMobile);
		tvMobile.setOnClickListener(this);
		tvPass = (TextView) view.findViewById(R.id.btPass);
		tvPass.setOnClickListener(this);
		bbMobile = view.findViewById(R.id.remenView);
		bbPass = view.findViewById(R.id.toutiaoView);
		view.findViewById(R.id.btWeiBo).setOnClickListener(this);
		view.findViewById(R.id.btQQ).setOnClickListener(this);
		view.findViewById(R.id.btWeiXin).setOnClickListener(this);

		// The screen always opens on the phone-and-code panel.
		changeInput(0);
	}

	/**
	 * Index 0 shows the phone panel, and any other value shows the password panel. The visibility
	 * of llMobile set here later decides which check checkField runs and which endpoint the login
	 * uses.
	 */
	private void changeInput(int index) {
		if (index == 0) {
			llMobile.setVisibility(View.VISIBLE);
			llPass.setVisibility(View.GONE);

			bbMobile.setBackgroundColor(Color.parseColor("#3367b2"));
			bbPass.setBackgroundColor(Color.parseColor("#e5e5e5"));
			tvMobile.setTextColor(Color.parseColor("#313131"));
			tvPass.setTextColor(Color.parseColor("#a0a0a0"));
		} else {
			llMobile.setVisibility(View.GONE);
			llPass.setVisibility(View.VISIBLE);

			bbPass.setBackgroundColor(Color.parseColor("#3367b2"));
			bbMobile.setBackgroundColor(Color.parseColor("#e5e5e5"));
			tvMobile.setTextColor(Color.parseColor("#e5e5e5"));
			tvPass.setTextColor(Color.parseColor("#313131"));
		}
	}

	/**
	 * Pops this screen, then for the known caller types also leaves the caller. The user goes back
	 * past the screen that required login, instead of landing on it again while still logged out.
	 */
	public void goBack() {
		getFragmentManager().popBackStack();
		
		if (fragment != null) {
			if (fragment instanceof CMWoFragment) {
				((CMWoFragment) fragment).onCMBack(null);
			} else if (fragment instanceof CMCarListFragment) {
				// The caller may no longer be attached, in which case it has no fragment manager
				// to pop.
				if (((CMCarListFragment) fragment).getFragmentManager() != null)
					((CMCarListFragment) fragment).getFragmentManager()
							.popBackStack();
			} else if (fragment instanceof CMSSFragment) {
				fragment.getFragmentManager().popBackStack();
			} else if (fragment instanceof CMInputContentFragment) {
				fragment.getFragmentManager().popBackStack();
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btBack:
			goBack();
			break;
		case R.id.btCountDown:
			countDown();
			break;
		case R.id.btLogin:
			if (!AppTools.isNetConnected(context)) {
				Toast.makeText(context,
						getString(R.string.net_no_open_str),
						Toast.LENGTH_SHORT).show();
			} else {
				if (checkField()) {
					showDialog(context);
					String url = null;
					RequestParams params = new RequestParams();
					// The visible panel picks both the endpoint and the field names sent.
					if (llMobile.getVisibility() == View.VISIBLE) {
						url = "v2/user/mobile_login";
						// On the phone panel, etPass holds the SMS code, not a password.
						params.put("code", etPass.getEditableText().toString());
						params.put("mobile", etName.getEditableText()
								.toString());
					} else {
						url = "v2/user/login";
						String conyent = etUserName.getEditableText()
								.toString();

						// An account entry that passes Util.isPhone is sent as "mobile", and
						// anything else as "username".
						if (Util.isPhone(conyent))
							params.put("mobile", conyent);
						else
							params.put("username", conyent);
						// The password is sent as its Md5.toMD5 hash, never as typed.
						params.put("password",
								Md5.toMD5(etUserPass.getEditableText()
										.toString()));
					}
					CMLog.i("TAG", "========d==d==========" + url);
					CMHttpClient.getInstance().post(url, params,
							new CMHttpResponseHandler() {

								@Override
								public void onSuccess(int statusCode,
										Header[] headers, byte[] responseBody) {
									super.onSuccess(statusCode, headers,
											responseBody);
									try {
										dismissDialog();
										// -1 marks a non-social login. configData forwards it as
										// the "type" argument if phone binding is needed.
										configData(new String(responseBody), -1);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onFailure(int statusCode,
										Header[] headers, byte[] responseBody,
										Throwable throwable) {
									super.onFailure(statusCode, headers,
											responseBody, throwable);
									CMLog.i("TAG",
											"======lOGIN====throwable=="
													+ throwable.getLocalizedMessage());
									// A failed request only closes the progress dialog and logs;
									// the user sees no message.
									dismissDialog();
								}
							});
				}
			}
			break;
		case R.id.btMobile:
			changeInput(0);
			break;
		case R.id.btPass:
			changeInput(1);
			break;
		case R.id.btWeiBo:
			doWeiboLogin();
			break;
		case R.id.btQQ:
			doQQLogin();
			break;
		case R.id.btWeiXin:
			// WeChat login is started by MainActivity, which is expected to call back
			// doWeixinLoginWithCode with the authorization code.
			if (context instanceof MainActivity) {
				((MainActivity) context).doWeixinLogin();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Validates the phone number, then starts both the one-second ticker and the SMS request. The
	 * isStop guard makes repeated taps during a running countdown do nothing, so no second thread
	 * or request is started.
	 */
	private void countDown() {
		if (!AppTools.isNetConnected(context)) {
			Toast.makeText(context,
					getString(R.string.net_no_open_str),
					Toast.LENGTH_SHORT).show();
		} else {
			final String dd = etName.getEditableText().toString();
			if (Util.isEmpty(dd)) {
				showToast(context, getString(R.string.phonenull));
			} else if (!Util.isPhone(dd)) {
				showToast(context, getString(R.string.phonewrong));
			} else {
				if (!isStop) {
					isStop = true;
					count = 60;
					// The label shows "60 s" at once because the first tick only arrives after a
					// full second.
					btCountDown.setText(String.format("%d s", 60));

					// Each loop sleeps one second, decrements count and posts it as msg.what to
					// the handler, which updates the button on the main thread. For example, after
					// ten ticks the label reads "50 s".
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
								handler.sendEmptyMessage(count);
							}
						}
					}).start();
					RequestParams params = new RequestParams();
					params.put("mobile", dd);
					// Sends the number with a fixed type of 1 alongside it.
					params.put("type", 1);
					CMHttpClient.getInstance().post("v2/captcha/send_sms", params,
							new CMHttpResponseHandler() {

								@Override
								public void onSuccess(int statusCode,
										Header[] headers, byte[] responseBody) {
									super.onSuccess(statusCode, headers,
											responseBody);
									try {
										configYanzhengData(new String(
												responseBody));
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onFailure(int statusCode,
										Header[] headers, byte[] responseBody,
										Throwable throwable) {
									super.onFailure(statusCode, headers,
											responseBody, throwable);
									// A failed SMS request stops the countdown, so the user can
									// ask again at once.
									resetYanzheng();
								}
							});
				}
			}
		}
	}

	/**
	 * Also called from onResume and onPause. Clearing isStop is what makes the worker thread exit.
	 */
	protected void resetYanzheng() {
		isStop = false;
		count = 60;
		btCountDown.setText(getString(R.string.yanzhengma));
	}

	/**
	 * The phone panel checks emptiness, phone format and code presence in that order, showing the
	 * first failure as a toast. The password panel checks only emptiness, because its account
	 * field accepts either a username or a phone number.
	 */
	private boolean checkField() {
		if (llMobile.getVisibility() == View.VISIBLE) {
			String name = etName.getEditableText().toString();
			String pass = etPass.getEditableText().toString();
			if (Util.isEmpty(name)) {
				Toast.makeText(context,
						getString(R.string.phonenull),
						Toast.LENGTH_SHORT).show();
				return false;
			} else if (!Util.isPhone(name)) {
				Toast.makeText(context,
						getString(R.string.phonewrong),
						Toast.LENGTH_SHORT).show();
				return false;
			} else if (Util.isEmpty(pass)) {
				Toast.makeText(context,
						getString(R.string.yanzhengmanull),
						Toast.LENGTH_SHORT).show();
				return false;
			} else {
				return true;
			}
		} else {
			String name = etUserName.getEditableText().toString();
			String pass = etUserPass.getEditableText().toString();
			if (Util.isEmpty(name)) {
				Toast.makeText(context,
						getString(R.string.pleasephone11null),
						Toast.LENGTH_SHORT).show();
				return false;
			} else if (Util.isEmpty(pass)) {
				Toast.makeText(context,
						getString(R.string.passnull),
						Toast.LENGTH_SHORT).show();
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Expects {"error":{"code":…,"msg":…}} and shows the server's msg in every case. Code 0 moves
	 * focus to the code field; any other code stops the countdown so the user can retry.
	 */
	private void configYanzhengData(String content) throws Exception {
		CMLog.i("TAG", "====configYanzhengData=====" + content);
		JSONObject jsonObject = new JSONObject(content);
		int code = jsonObject.getJSONObject("error").getInt("code");
		showToast(context,
				jsonObject.getJSONObject("error").getString("msg"));
		if (code == 0) {
			etPass.requestFocus();
		} else {
			resetYanzheng();
		}
	}

	/**
	 * msg.what carries the remaining seconds. A value at or below 0 while running clears isStop
	 * and restores the label, which also lets the worker thread exit on its next check.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				int messagecount = msg.what;
				if (isStop) {
					if (msg.what <= 0) {
						isStop = false;
						btCountDown.setText(getString(R.string.yanzhengma));
					} else {
						btCountDown.setText(String.format("%d s",
								messagecount));
					}
				} else {
					// A tick that arrives after a reset only restores the label, so a stale count
					// never reappears.
					btCountDown.setText(getString(R.string.yanzhengma));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Handles every login reply; indexPlatform is -1 for phone or password login and 0, 1 or 2 for
	 * the social paths. A missing "data", "config" or "default_car" object throws, and both
	 * callers catch that and only print the stack trace.
	 */
	private void configData(String content, final int indexPlatform) throws Exception {
		CMLog.i("TAG", "======lOGIN======" + content);
		JSONObject jsonObject = new JSONObject(content);
		int code = jsonObject.getJSONObject("error").getInt("code");
		if (code == 0) {
			// Runs first so the uid and nickname from the login response's cookies are stored
			// before anything else uses them.
			getUserName();

			postToken();
			JSONObject object = jsonObject.getJSONObject("data")
					.getJSONObject("config").getJSONObject("default_car");

			// Missing "is_bind" counts as bound, so only an explicit false leads to phone binding.
			boolean is_bind = true;
			
			if (jsonObject.getJSONObject("data").has("is_bind")) {
				is_bind = jsonObject.getJSONObject("data").getBoolean("is_bind");
			}
			
			// A default_car with "brand_id" means the server already has a car for this user.
			if (object.has("brand_id")) {
				String modelId = object.getString("model_id");
				String cacheChooseModelId = cmPreference.getChooseCarModeId();
				// If the server has no model but a model was chosen locally, the local one is
				// uploaded; if both exist and differ, the local one is uploaded too. In both cases
				// the stored model id below is still overwritten with the server's value, for
				// example server "" and local "M1" posts M1, then stores "".
				if (Util.isEmpty(modelId)) {
					postCar(cacheChooseModelId);
				} else if (!Util.isEmpty(cacheChooseModelId)
						&& !cacheChooseModelId.equals(modelId)) {
					postCar(cacheChooseModelId);
				}

				// The saved default is a wrapper of the form {"config": …} holding the server's
				// config object.
				JSONObject jsonObject2 = new JSONObject();
				jsonObject2.put("config",
						jsonObject.getJSONObject("data").getJSONObject("config"));
				cmPreference.saveCarDefault(jsonObject2.toString());
				cmPreference.setChooseCarBrandId(object.getString("brand_id"));
				cmPreference.setChooseCarSeriesId(object.getString("series_id"));
				cmPreference.setChooseCarModeId(modelId);
				cmPreference.setChooseCarName(object.getString("brand_name")
						+ " " + object.getString("series_name"));
				cmPreference.setChooseCarId(object.getInt("car_id"));
				cmPreference.setChooseBrandName(object.getString("brand_name"));
				cmPreference.setCarUrl(object.getString("brand_logo"));
				if (object.has("color")) {
					cmPreference.setCarColor(object.getString("color"));
				}

				if (object.has("price")) {
					cmPreference.setPrice(object.getString("price"));
				}

				if (object.has("purchase_time")) {
					cmPreference.setCarBuyTime(object.getString("purchase_time"));
				}

				// An empty plate, a plate that fails Util.isChePai, or a prefix with no match
				// clears area and plate alike. With a configured entry "P=X", plate "X123" stores
				// area name "X", area id "P" and plate "123".
				if (object.has("plate_number")) {
					String plateNumber = object.getString("plate_number");
					if (Util.isEmpty(plateNumber)) {
						cmPreference.setAreaId("");
						cmPreference.setAreaName("");
						cmPreference.setChePai("");
					} else {
						if (Util.isChePai(plateNumber)) {
							String areaName = plateNumber.substring(0, 1);
							List<BookInfo> list = getCarList();
							int index = -1;
							for (int i = 0; i < list.size(); i++) {
								BookInfo bookInfo = list.get(i);
								String company = bookInfo.getCompany();
								if (company.equals(areaName)) {
									index = i;
									break;
								}
							}
							if (index == -1) {
								cmPreference.setAreaId("");
								cmPreference.setAreaName("");
								cmPreference.setChePai("");
							} else {
								cmPreference.setChePai(plateNumber.substring(1,
										plateNumber.length()));

								cmPreference.setAreaId(list.get(index)
										.getCompany_province_name());
								cmPreference.setAreaName(list.get(index)
										.getCompany());
							}
						} else {
							cmPreference.setAreaId("");
							cmPreference.setAreaName("");
							cmPreference.setChePai("");
						}
					}
				}
				if (object.has("engine_number")) {
					cmPreference.setFadongji(object.getString("engine_number"));
				}
				if (object.has("chassis_number")) {
					cmPreference.setCheJia(object.getString("chassis_number"));
				}
			} else {
				// With no server car, the locally chosen model, if any, is uploaded through
				// postCar.
				postCar(cmPreference.getChooseCarModeId());
			}
			// This screen is popped before the caller is refreshed or the binding screen is
			// opened.
			getFragmentManager().popBackStack();
			// Only three caller types are reloaded; any other caller is just revealed by the pop.
			if (is_bind) {
				if (fragment != null) {
					if (fragment instanceof CMMessageInfoFragment) {
						((CMMessageInfoFragment) fragment)
								.reloadDataAfterLogin();
					} else if (fragment instanceof CMCarListFragment) {
						((CMCarListFragment) fragment).getData();
					} else if (fragment instanceof CMServiceFragment) {
						((CMServiceFragment) fragment).getData();
					}
				}
			} else {
				// Unbound social accounts go to CMPhoneFragment, which gets the platform index as
				// "type" and the original caller if there is one.
				if (context instanceof MainActivity) {
					
					CMPhoneFragment phoneFragment = null;
					if (fragment == null) {
						phoneFragment = CMPhoneFragment.getInstance();
					} else {
						phoneFragment = CMPhoneFragment.getInstance(fragment);
					}
					
					Bundle args = new Bundle();
					args.putInt("type", indexPlatform);
					phoneFragment.setArguments(args);
					((MainActivity) context).switchContent(
							phoneFragment, true);
				}
			}
		} else {// 如果出现错误
			showToast(context,jsonObject
							.getJSONObject("error").getString("msg"));
		}
	}

	/**
	 * Empty model ids are skipped; the add_car reply is handled only by the default
	 * CMHttpResponseHandler.
	 */
	protected void postCar(String chooseCarModeId) {
		if (!Util.isEmpty(chooseCarModeId)) {
			RequestParams params = new RequestParams();
			params.put("model_id", chooseCarModeId);
			CMHttpClient.getInstance().post("v2/user/add_car", params, new CMHttpResponseHandler());
		}
	}

	/**
	 * Reads the cookies persisted by the HTTP client after login. The uid is first reset to " ",
	 * so it stays " " when no "uid" cookie exists. The "username" cookie is URL-decoded as UTF-8
	 * into the nickname, and name matching ignores case.
	 */
	private void getUserName() {
		try {
			PersistentCookieStore cookieStore = new PersistentCookieStore(
					CMApplication.getInstance());
			CMLoginPreference preference = new CMLoginPreference(
					CMApplication.getInstance());
			List<Cookie> cookies = cookieStore.getCookies();
			preference.setLoginUid(" ");
			for (int i = 0; i < cookies.size(); i++) {
				Cookie cookie = cookies.get(i);
				String name = cookie.getName();
				if (!Util.isEmpty(name) && name.equalsIgnoreCase("uid")) {
					preference.setLoginUid(cookie.getValue());
				}

				if (!Util.isEmpty(name) && name.equalsIgnoreCase("username")) {
					String nickName = URLDecoder.decode(cookie.getValue(), "UTF-8");
					preference.setLoginNickName(nickName);
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses the configured plate list, shaped like "province=prefix,province=prefix". Entries
	 * without "=" are skipped.
	 */
	private List<BookInfo> getCarList() {
		String carPlates = loginPreference.getConfigCarPlate();
		List<BookInfo> list = new ArrayList<BookInfo>();
		// For example, "A=x,B=y" yields two entries with company "x" and "y" and province names
		// "A" and "B".
		String[] entries = carPlates.split(",");
		for (String s : entries) {
			String[] pair = s.split("=");
			if (pair.length < 2)
				continue;
			BookInfo info = new BookInfo();
			info.setCompany(pair[1]);
			info.setCompany_province_name(pair[0]);
			list.add(info);
		}
		return list;
	}

	// 上传token
	private void postToken() {
		// Registers the stored push token with the server; the reply is only logged and does not
		// affect login.
		RequestParams params = new RequestParams();
		params.put("token", loginPreference.getTokenUid());
		CMLog.i("TAG", "===onSuccess=====postToken==========" + params.toString());
		CMHttpClient.getInstance().post("v2/user/device_register", params,
				new CMHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						super.onSuccess(statusCode, headers, responseBody);
						CMLog.i("TAG",
								"===onSuccess=====PUSH=========="
										+ new String(responseBody));
					}

					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable throwable) {
						super.onFailure(statusCode, headers, responseBody,
								throwable);
						CMLog.i("TAG",
								"====onFailure====PUSH=========="
										+ throwable.getLocalizedMessage());
					};
				});
	}

	/**
	 * Set in onCreate and used to show the keyboard on resume and hide it on pause.
	 */
	private InputMethodManager manager;

	public static CMLoginFragment getInstance(BaseFragment fragment) {
		return new CMLoginFragment(fragment);
	}

	/**
	 * Created in the no-argument configLogin during onCreate; the OAuth methods assume it is
	 * already set.
	 */
	public UMSocialService mController;

	/**
	 * Starts Sina OAuth. A result bundle with a non-empty "uid" is accepted, using "access_token"
	 * or, if that key is absent, "access_key", and is sent with platform index 1. Errors and
	 * cancellation are ignored silently.
	 */
	public void doWeiboLogin() {
		mController.doOauthVerify(context,
				SHARE_MEDIA.SINA, new SocializeListeners.UMAuthListener() {

					@Override
					public void onStart(SHARE_MEDIA arg0) {
					}

					@Override
					public void onError(SocializeException arg0,
							SHARE_MEDIA arg1) {
					}

					@Override
					public void onComplete(Bundle value, SHARE_MEDIA arg1) {
						if (value != null
								&& !Util.isEmpty(value.getString("uid"))) {
							String access_token = null;
							if (value.containsKey("access_token")) {
								access_token = value.getString("access_token");
							} else {
								access_token = value.getString("access_key");
							}
							CMLog.i("TAG", "========access_token=====");
							configLogin(access_token, 1);

						} else {
							// The user sees a failure toast whenever the bundle is null or lacks a
							// uid.
							showToast(context, "授权失败");
						}
					}

					@Override
					public void onCancel(SHARE_MEDIA arg0) {
					}
				});
	}

	/**
	 * Same flow as Weibo but for QQ, with platform index 0 and only the "access_token" key.
	 */
	public void doQQLogin() {
		mController.doOauthVerify(context,
				SHARE_MEDIA.QQ, new SocializeListeners.UMAuthListener() {

					@Override
					public void onStart(SHARE_MEDIA arg0) {
					}

					@Override
					public void onError(SocializeException arg0,
							SHARE_MEDIA arg1) {
					}

					@Override
					public void onComplete(Bundle value, SHARE_MEDIA arg1) {
						if (value != null
								&& !Util.isEmpty(value.getString("uid"))) {
							String access_token = value.getString("access_token");
							CMLog.i("TAG", "======onComplete====");
							configLogin(access_token,0);
						} else {
							showToast(context,"授权失败");
						}
					}

					@Override
					public void onCancel(SHARE_MEDIA arg0) {
					}
				});
	}
	
	/**
	 * 微信授权登录，获取到code_id再登录
	 * @param code
	 */
	public void doWeixinLoginWithCode(String code) {
		CMLog.i("TAG", "=======doWeixinLoginWithCode====");
		configLogin(code, 2);
	}
	
	/**
	 * Index 0, 1 and 2 select the QQ, Weibo and WeChat endpoints. WeChat sends its value as
	 * "code", and the other two send it as "access_token".
	 */
	private void configLogin(final String access_token, final int index) {
		
		String url = null;
		if (index == 0) {
			url = "cooperator/tencent/oauth/login";
		} else if (index == 1) {
			url = "cooperator/weibo/oauth/login";
		} else if (index == 2) {
			url = "cooperator/weixin/oauth/login"; // 微信登录用code替换access_token
		}
		
		showDialog(context);
		RequestParams params = new RequestParams();
		if (index == 2) {
			params.put("code", access_token);
		} else {
			params.put("access_token", access_token);
		}
		
		CMHttpClient.getInstance().post(url, params,
				new CMHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode,
							Header[] headers, byte[] responseBody) {
						super.onSuccess(statusCode, headers,
								responseBody);
						try {
							dismissDialog();
							// The platform index is passed on so configData can pass it to phone
							// binding when the account is unbound.
							configData(new String(responseBody), index);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					@Override
					public void onFailure(int statusCode,
							Header[] headers, byte[] responseBody,
							Throwable throwable) {
						super.onFailure(statusCode, headers,
								responseBody, throwable);
						CMLog.i("TAG",
								"======lOGIN====throwable=="
										+ throwable.getLocalizedMessage());
						dismissDialog();
					}
				});
	}
}
