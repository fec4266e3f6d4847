/*
 * Runs a booking form in which the user enters name, phone, SMS captcha, city, partner,
 * appointment time, car model, plate and purchase date, then posts them to
 * v2/partner/addAppointment. On create it restores the car data from CMPreference and an optional
 * BookInfo argument. It then calls v2/partner/appointment to fill the city list, a default partner
 * and the event list. Chooser screens and CMTimeDialog report back through onCMBack with an index,
 * which updates the shared selection fields and arrayItem. A background thread drives the captcha
 * countdown through handler.
 */
package com.zalremex.gui.ui.book;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.cminterface.OnCmbackListener;
import com.zalremex.gui.http.CMHttpClient;
import com.zalremex.gui.http.CMHttpResponseHandler;
import com.zalremex.gui.mode.BookInfo;
import com.zalremex.gui.mode.CityInfo;
import com.zalremex.gui.sharedpreference.CMPreference;
import com.zalremex.gui.ui.carlist.CMCarListFragment;
import com.zalremex.gui.ui.common.CMCommonChooseFragment;
import com.zalremex.gui.ui.login.CMLoginFragment;
import com.zalremex.gui.utils.AppTools;
import com.zalremex.gui.utils.CMLog;
import com.zalremex.gui.utils.Util;
import com.zalremex.gui.view.CMTimeDialog;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for its own buttons and as the OnCmbackListener that chooser
 * fragments and CMTimeDialog call with their results.
 */
public class CMBookingFragment extends BaseFragment implements View.OnClickListener, OnCmbackListener {

	private View view = null;
	private EditText etName, etPhone, etYanzheng;
	private TextView tvChexing, tvChepai;
	private Context context = null;
	private CMPreference preference = null;
	private EditText etChepai, etLi, etBuchong;
	private RadioGroup lllRadio;
	private TextView tvGoucheTime, tvService, tvYouhui, tvCity, tvYuyueTime;
	private CMTimeDialog cmTimeDialog = null;
	/**
	 * serviceId is the chosen partner id, and an empty or null value means none is chosen. cityId
	 * and provinceId are joined as "provinceId-cityId" when passed to the chooser and when
	 * compared in onCMBack.
	 */
	private String modelId, serviceId, modelName, chePaiId, brand_id, cityId, provinceId;
	private Button btCountDown;
	/**
	 * Set to true while the countdown thread runs. countDown ignores taps while it is set.
	 * Clearing it, in resetYanzheng or when the handler sees zero, ends the thread's loop.
	 */
	private boolean isStop = false;
	/**
	 * Starts at 60 and drops by one each second; the worker thread sends it to handler as
	 * msg.what.
	 */
	private int count = 60;
	private DatePickerDialog dateDialog = null;
	/**
	 * Holds one {description, event_id} object per event, or null when there are none. postYuyue
	 * adds it as events_list only when it is non-null.
	 */
	private JSONArray arrayItem = null;
	/**
	 * serveritem value sent with the booking: "1", "2" or "3" from the radio group, "1" until the
	 * user changes it.
	 */
	private String checkedId = "1";
	private BookInfo bookInfo = null;
	/**
	 * The list screen to reload after a successful booking; the no-argument constructor leaves it
	 * null.
	 */
	private CMBookingListFragment fragment = null;
	/**
	 * Rebuilt from each successful appointment response and handed to the city chooser in
	 * gotoAction(0).
	 */
	private List<CityInfo> cityInfos = null;

	@Override
	public void onResume() {
		super.onResume();
		// Pairs with onPageEnd in onPause so the analytics page span covers the time the screen is
		// visible.
		MobclickAgent.onPageStart("Booking");
		MainActivity.getInstance().hideTableView(true, 0);
		// Records this fragment as MainActivity's current content while it is resumed.
		MainActivity.getInstance().mContent = this;
	}

	@Override
	public void onPause() {
		MobclickAgent.onPageEnd("Booking");
		super.onPause();
	}

	public CMBookingFragment(CMBookingListFragment fragment) {
		this.fragment = fragment;
	}

	public CMBookingFragment() {
		fragment = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// context and preference must exist before onCreateView, because initView reads
		// preferences and builds dialogs with this context.
		context = getActivity();
		preference = new CMPreference(context);
		Bundle bundle = this.getArguments();
		if (bundle == null) {
			bookInfo = null;
		} else {
			// A BookInfo under "bookinfo" preselects the partner and the city text in initView.
			bookInfo = (BookInfo) bundle.getSerializable("bookinfo");
		}
	}

	// Updates the captcha button with the remaining seconds
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Catches failures such as getString being called after the fragment has detached,
			// because messages can arrive after the screen has gone.
			try {
				// msg.what is the remaining seconds. Zero or below ends the countdown and restores
				// the label. If resetYanzheng has already cleared isStop, any late message only
				// shows the default label.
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

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is cached so that returning from the back stack keeps what was
		// entered. A reused view is detached from its old parent first, because a View can have
		// only one parent.
		if (view == null) {
			view = inflater.inflate(R.layout.cm_yuyue, null);
			initView();
		} else {
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
		}
		return view;
	}

	/**
	 * Wires every input, restores saved car, plate, mileage and purchase-date values, then fetches
	 * booking data. This is why it must run after onCreate has set preference.
	 */
	private void initView() {
		lllRadio = (RadioGroup) view.findViewById(R.id.lllRadio);
		view.findViewById(R.id.btPost).setOnClickListener(this);
		view.findViewById(R.id.ivABack).setOnClickListener(this);

		btCountDown = (Button) view.findViewById(R.id.btYanzheng);
		btCountDown.setOnClickListener(this);

		etName = (EditText) view.findViewById(R.id.etName);
		etPhone = (EditText) view.findViewById(R.id.etPhone);
		etYanzheng = (EditText) view.findViewById(R.id.etYanzheng);
		tvChexing = (TextView) view.findViewById(R.id.tvChexing);
		tvChexing.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Acts only on ACTION_UP and returns true, so the text view consumes every touch.
				// The car list reports back through onCMBack with index 1000.
				if (arg1.getAction() == MotionEvent.ACTION_UP) {
					if (context instanceof MainActivity) {
						CMCarListFragment fragment = CMCarListFragment.getInstance(CMBookingFragment.this);
						((MainActivity) context).switchContent(fragment, true);
					}
				}
				return true;
			}
		});
		// The model text keeps its prompt styling unless a saved model id exists.
		modelId = preference.getChooseCarModeId();
		brand_id = preference.getChooseCarBrandId();
		modelName = preference.getChooseCarName();
		if (!Util.isEmpty(modelId)) {
			tvChexing.setTextColor(Color.parseColor("#313131"));
			tvChexing.setText(modelName);
		}
		etChepai = (EditText) view.findViewById(R.id.etChepa1i);
		etLi = (EditText) view.findViewById(R.id.etLi);
		etBuchong = (EditText) view.findViewById(R.id.etBuchong);
		tvCity = (TextView) view.findViewById(R.id.eeeeCity);
		tvCity.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if (arg1.getAction() == MotionEvent.ACTION_UP) {
					// Opens the city chooser; its result comes back as index 0.
					gotoAction(0);
				}
				return true;
			}
		});
		tvGoucheTime = (TextView) view.findViewById(R.id.tvGoucheTime);
		view.findViewById(R.id.llGoucheTime).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if (arg1.getAction() == MotionEvent.ACTION_UP) {
					if (dateDialog != null) {
						dateDialog = null;
					}
					// A fresh dialog is built on each tap and starts at today's date.
					Calendar calendar = Calendar.getInstance();
					int year = calendar.get(Calendar.YEAR);
					int monthOfYear = calendar.get(Calendar.MONTH);
					int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
					dateDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker datePicker, int year, int month, int day) {
							// DatePicker months are zero-based, so one is added before padding.
							// For example, month index 2 and day 5 give "-03-05".
							tvGoucheTime.setText(year + "-" + getFormatMoth(month + 1) + "-" + getFormatMoth(day));
						}
					}, year, monthOfYear, dayOfMonth);
					dateDialog.show();
				}
				return true;
			}
		});
		tvService = (TextView) view.findViewById(R.id.tvService);
		tvService.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if (arg1.getAction() == MotionEvent.ACTION_UP) {
					gotoAction(1);
				}
				return true;
			}
		});
		tvYuyueTime = (TextView) view.findViewById(R.id.tvYuyueTime);
		view.findViewById(R.id.llTime).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if (arg1.getAction() == MotionEvent.ACTION_UP) {
					// The appointment time depends on the partner, so the dialog needs serviceId.
					// CMTimeDialog returns its choice as index 10001.
					if (Util.isEmpty(serviceId)) {
						showToast(context, "请先"+getString(R.string.pleasefuwushang));
					} else {
						if (cmTimeDialog != null) {
							cmTimeDialog = null;
						}
						cmTimeDialog = new CMTimeDialog(CMBookingFragment.this, serviceId);
						cmTimeDialog.show();
					}
				}
				return true;
			}
		});
		tvChepai = (TextView) view.findViewById(R.id.tvChepai);
		tvChepai.setOnClickListener(this);
		// Maps the checked radio id to serveritem: ckBaoyang gives "1", ckWeixiu gives "2", and
		// any other id gives "3".
		lllRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup arg0, int arg1) {
				if (arg1 == R.id.ckBaoyang) {
					checkedId = "1";
				} else if (arg1 == R.id.ckWeixiu) {
					checkedId = "2";
				} else {
					checkedId = "3";
				}
			}
		});
		tvYouhui = (TextView) view.findViewById(R.id.tvYouhui);
		// The partner id from BookInfo is sent by the request at the end of initView.
		// configBookInfo then replaces serviceId with the server's first partner, or with "" if
		// the list is empty.
		if (bookInfo != null) {
			serviceId = bookInfo.getCompanyId();
			tvService.setTextColor(Color.parseColor("#313131"));
			tvService.setText(bookInfo.getCompany());
			tvCity.setTextColor(Color.parseColor("#313131"));
			tvCity.setText(bookInfo.getCompany_province_name());
		}
		chePaiId = preference.getAreaId();
		tvChepai.setText(preference.getAreaName());
		String ff = preference.getChePai();
		etChepai.setText(ff);
		if (!Util.isEmpty(ff)) {
			etChepai.setSelection(ff.length());
		}
		String mileage = preference.getLicheng();
		etLi.setText(mileage);
		if (!Util.isEmpty(mileage)) {
			etLi.setSelection(mileage.length());
		}
		// A value containing ":" keeps only the text before the first space, so "D hh:mm" becomes
		// "D". Any value containing "0000" is shown blank. An empty value is set as it is.
		String aad = preference.getCarBuyTime();
		if (Util.isEmpty(aad)) {
			tvGoucheTime.setText(aad);
		} else {
			if (aad.contains(":")) {
				String ada = aad.split(" ")[0];
				if (ada.contains("0000")) {
					tvGoucheTime.setText("");
				} else {
					tvGoucheTime.setText(ada);
				}
			} else {
				if (aad.contains("0000")) {
					tvGoucheTime.setText("");
				} else {
					tvGoucheTime.setText(aad);
				}
			}
		}
		// Loads cities, the default partner and events for the current partner and brand.
		getBookInfo(false);
	}

	/**
	 * Sends the partner_id and brand_id currently held. The loading dialog is dismissed in both
	 * callbacks.
	 */
	private void getBookInfo(final boolean isReloadYouhui) {
		if (!AppTools.isNetConnected(context)) {
			Toast.makeText(context, getString(R.string.net_no_open_str), Toast.LENGTH_SHORT).show();
		} else {
			showDialog(context);
			RequestParams params = new RequestParams();
			params.put("partner_id", serviceId);
			params.put("brand_id", brand_id);
			CMLog.i("TAG", "========" + params.toString());
			CMHttpClient.getInstance().post("v2/partner/appointment", params, new CMHttpResponseHandler() {
				@Override
				public void onFailure(int responseCode, Header[] headers, byte[] responseBody, Throwable error) {
					super.onFailure(responseCode, headers, responseBody, error);
					dismissDialog();
					// On failure the dialog is closed and the error is logged; the form keeps its
					// current values.
					CMLog.i("TAG", "====onFailure====configData=======" + error.getLocalizedMessage());
				}

				@Override
				public void onSuccess(int responseCode, Header[] headers, byte[] response) {
					super.onSuccess(responseCode, headers, response);
					try {
						dismissDialog();
						configBookInfo(new String(response), isReloadYouhui);
					} catch (Exception e) {
						e.printStackTrace();
						CMLog.i("TAG", "===onSuccess=====Exception=======" + e.getLocalizedMessage());
					}
				}
			});
		}
	}

	/**
	 * Expects error.code. Code 0 means data holds allowed_appointment_city, partners and
	 * event_list. Any other code shows error.msg.
	 */
	private void configBookInfo(String string, boolean isReloadYouhui) throws Exception {
		CMLog.i("TAG", "==========configBookInfo=========" + string);
		JSONObject jsonObject = new JSONObject(string);
		int code = jsonObject.getJSONObject("error").getInt("code");
		if (code == 0) {
			JSONArray jsonArrayCity = jsonObject.getJSONObject("data").getJSONArray("allowed_appointment_city");
			if (cityInfos == null) {
				cityInfos = new ArrayList<CityInfo>();
			} else {
				cityInfos.clear();
			}
			// Reset first so that, when no city is marked selected, the placeholder is shown. If
			// several cities are marked selected, the last one wins, because the loop overwrites
			// these values.
			cityId = "";
			provinceId = "";
			String cityName = null;
			// Flattens the nested list: each entry carries a province_id and a city array, and
			// every city becomes a CityInfo tagged with that province.
			for (int i = 0, size = jsonArrayCity.length(); i < size; i++) {
				JSONObject objectCity = jsonArrayCity.getJSONObject(i);
				String cityProvinceId = objectCity.getString("province_id");
				JSONArray object = objectCity.getJSONArray("city");
				for (int j = 0, lenth = object.length(); j < lenth; j++) {
					JSONObject jsonObject2 = object.getJSONObject(j);
					CityInfo cityInfo = new CityInfo();
					cityInfo.setProvinceId(cityProvinceId);
					cityInfo.setCityId(jsonObject2.getString("city_id"));
					cityInfo.setCityName(jsonObject2.getString("city_name"));
					boolean isSelected = jsonObject2.getBoolean("selected");
					if (isSelected) {
						cityId = cityInfo.getCityId();
						provinceId = cityInfo.getProvinceId();
						cityName = cityInfo.getCityName();
					}
					cityInfo.setSelect(isSelected);
					cityInfos.add(cityInfo);
				}
			}

			// An empty cityId writes the pleasecity prompt into tvCity; checkField relies on this
			// text to detect that no city is chosen.
			if (Util.isEmpty(cityId)) {
				tvCity.setTextColor(Color.parseColor("#a0a0a0"));
				tvCity.setText(getString(R.string.pleasecity));
			} else {
				tvCity.setTextColor(Color.parseColor("#313131"));
				tvCity.setText(cityName);
			}

			JSONArray jsonArrayParteners = jsonObject.getJSONObject("data").getJSONArray("partners");
			int size = jsonArrayParteners.length();
			// Only the first partner is used as the default; an empty list clears serviceId and
			// shows the partner prompt.
			if (size > 0) {
				JSONObject object = jsonArrayParteners.getJSONObject(0);
				serviceId = object.getString("partner_id");

				tvService.setTextColor(Color.parseColor("#313131"));
				tvService.setText(object.getString("name"));
			} else {
				serviceId = "";
				tvService.setTextColor(Color.parseColor("#a0a0a0"));
				tvService.setText(getString(R.string.pleasefuwushang));
			}
			JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("event_list");
			StringBuilder builder = new StringBuilder();
			int size111 = jsonArray.length();
			// Each event adds an object to arrayItem and a line to the text, joined by newlines
			// with no trailing one. Two events "A" and "B" give "A\nB".
			if (size111 > 0) {
				arrayItem = new JSONArray();
				for (int i = 0; i < size111; i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					String description = object.getString("description");
					String event_id = object.getString("event_id");
					JSONObject value = new JSONObject();
					value.put("description", description);
					value.put("event_id", event_id);
					arrayItem.put(value);
					if (i == size111 - 1) {
						builder.append(description);
					} else {
						builder.append(description).append("\n");
					}
				}
				tvYouhui.setText(builder.toString());
			} else {
				arrayItem = null;
				tvYouhui.setText(getString(R.string.zanwuyouhui));
			}
		} else {
			showToast(context, jsonObject.getJSONObject("error").getString("msg"));
			// Error code 9930101 also opens the login screen with this fragment as its callback.
			if (code == 9930101 && context instanceof MainActivity) {
				CMLoginFragment fragment = CMLoginFragment.getInstance(CMBookingFragment.this);
				((MainActivity) context).switchContent(fragment, true);
			}
		}
	}

	/**
	 * Left-pads to two digits: 3 becomes "03" and 12 stays "12".
	 */
	private String getFormatMoth(int i) {
		if (i < 10) {
			return "0" + i;
		} else {
			return i + "";
		}
	}

	public static CMBookingFragment getInstance(CMBookingListFragment fragment) {
		return new CMBookingFragment(fragment);
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.ivABack:
			getFragmentManager().popBackStack();
			break;
		case R.id.btPost:
			// checkField runs first and shows its own toast on failure. postYuyue checks the
			// network again.
			if (checkField()) {
				if (!AppTools.isNetConnected(context)) {
					Toast.makeText(context, getString(R.string.net_no_open_str), Toast.LENGTH_SHORT).show();
				} else {
					postYuyue();
				}
			}
			break;
		case R.id.tvChepai:
			gotoAction(2);
			break;
		case R.id.btYanzheng:
			countDown();
			break;
		default:
			break;
		}
	}

	/**
	 * Reads every value straight from the views at send time. bespeaktime is whatever tvYuyueTime
	 * shows, which checkField has already compared against the prompt text.
	 */
	private void postYuyue() {
		if (!AppTools.isNetConnected(context)) {
			Toast.makeText(context, getString(R.string.net_no_open_str), Toast.LENGTH_SHORT).show();
		} else {
			String buchong = etBuchong.getEditableText().toString();
			RequestParams params = new RequestParams();
			params.put("serveritem", checkedId);
			params.put("car_number_province_id", chePaiId);
			params.put("mobile", etPhone.getEditableText().toString());
			params.put("name", etName.getEditableText().toString());
			params.put("bespeaktime", tvYuyueTime.getText().toString());
			params.put("carmileage", etLi.getEditableText().toString());
			params.put("description", buchong);
			params.put("buycartime", tvGoucheTime.getText());
			params.put("carnumber", etChepai.getEditableText().toString());
			params.put("model_name", modelName);
			params.put("model_id", modelId);
			params.put("captcha", etYanzheng.getEditableText().toString());
			params.put("partner_id", serviceId);
			params.put("province_name", tvCity.getText().toString());
			params.put("city_name", tvCity.getText().toString());
			// events_list is sent only when the last event lookup produced events.
			if (arrayItem != null) {
				params.put("events_list", arrayItem);
			}
			CMHttpClient.getInstance().post("v2/partner/addAppointment", params, new CMHttpResponseHandler() {
				@Override
				public void onSuccess(int responseCode, Header[] headers, byte[] response) {
					super.onSuccess(responseCode, headers, response);
					try {
						configYuyueData(new String(response));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int responseCode, Header[] headers, byte[] responseBody, Throwable error) {
					super.onFailure(responseCode, headers, responseBody, error);
					// A failed booking request also stops the captcha countdown and restores its
					// button label.
					resetYanzheng();
				}
			});
		}
	}

	private void configYuyueData(String string) throws Exception {
		CMLog.i("TAG", "====configYuyueData=====" + string);
		JSONObject jsonObject = new JSONObject(string);
		int code = jsonObject.getJSONObject("error").getInt("code");
		// The server message is shown whatever the code is.
		showToast(context, jsonObject.getJSONObject("error").getString("msg"));
		if (code == 0) {
			// On success the form closes, and the list screen that opened it, if any, reloads its
			// data.
			getFragmentManager().popBackStack();
			if (fragment != null) {
				fragment.reloadData();
			}
		} else if (code == 9930101 && context instanceof MainActivity) {
			CMLoginFragment fragment = CMLoginFragment.getInstance(CMBookingFragment.this);
			((MainActivity) context).switchContent(fragment, true);
		}
	}

	/**
	 * index picks the chooser mode: 0 is city, 1 is partner, 2 is plate area. partner_id carries
	 * the current selection so the chooser can mark it. The default instance is replaced for index
	 * 0 by one that carries cityInfos.
	 */
	private void gotoAction(int index) {
		if (context instanceof MainActivity) {
			CMCommonChooseFragment fragment = CMCommonChooseFragment.getInstance(CMBookingFragment.this);
			Bundle args = new Bundle();
			args.putInt("index", index);
			if (index == 0) {
				args.putString("partner_id", provinceId + "-" + cityId);
				fragment = CMCommonChooseFragment.getInstance(CMBookingFragment.this, cityInfos);
			} else if (index == 1) {
				args.putString("partner_id", serviceId);
				args.putString("brand_id", brand_id);
				// The partner chooser also receives the brand and the "provinceId-cityId" area so
				// it can filter.
				args.putString("area", provinceId + "-" + cityId);
			} else if (index == 2) {
				args.putString("partner_id", " ");
			} else if (index == 3) {
				args.putString("partner_id", serviceId);
			}
			fragment.setArguments(args);
			((MainActivity) context).switchContent(fragment, true);
		}
	}

	/**
	 * Requires a network and a valid phone. A tap while a countdown is running does nothing.
	 */
	private void countDown() {
		if (!AppTools.isNetConnected(context)) {
			Toast.makeText(context, getString(R.string.net_no_open_str), Toast.LENGTH_SHORT).show();
		} else {
			String dd = etPhone.getEditableText().toString();
			if (Util.isEmpty(dd)) {
				showToast(context, getString(R.string.phonenull));
			} else if (!Util.isPhone(dd)) {
				showToast(context, getString(R.string.phonewrong));
			} else if (!isStop) {
				isStop = true;
				count = 60;
				btCountDown.setText(String.format("%d s", 60));
				// The worker sleeps about one second, decrements count and posts it, repeating
				// until isStop is cleared. From 60 the first message is 59. Values at or below
				// zero make the handler finish.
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
				// Requests the SMS captcha for the entered phone with type 3. The countdown has
				// already started, so failures reset it.
				params.put("type", 3);
				CMHttpClient.getInstance().post("v2/captcha/send_sms", params, new CMHttpResponseHandler() {
					@Override
					public void onSuccess(int responseCode, Header[] headers, byte[] response) {
						super.onSuccess(responseCode, headers, response);
						try {
							configYanzhengData(new String(response));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int responseCode, Header[] headers, byte[] responseBody, Throwable error) {
						super.onFailure(responseCode, headers, responseBody, error);
						resetYanzheng();
					}
				});
			}
		}
	}

	/**
	 * Ends the worker loop by clearing isStop and restores the label. Failed captcha or booking
	 * requests and non-zero captcha codes call it.
	 */
	protected void resetYanzheng() {
		isStop = false;
		count = 60;
		btCountDown.setText(getString(R.string.yanzhengma));
	}

	private void configYanzhengData(String string) throws Exception {
		CMLog.i("TAG", "====configYanzhengData=====" + string);
		JSONObject jsonObject = new JSONObject(string);
		int code = jsonObject.getJSONObject("error").getInt("code");
		// Only errors are acted on: a success code leaves the countdown running.
		if (code != 0) {
			showToast(context, jsonObject.getJSONObject("error").getString("msg"));
			resetYanzheng();
		}
	}

	/**
	 * Checks fields in a fixed order. The first failing check shows its toast, and the method
	 * returns false without checking the rest.
	 */
	private boolean checkField() {
		boolean b = false;
		String name = etName.getEditableText().toString();
		String pass = etPhone.getEditableText().toString();
		String yanzheng = etYanzheng.getEditableText().toString();
		if (Util.isEmpty(name)) {
			Toast.makeText(context, getString(R.string.xingmingnull), Toast.LENGTH_SHORT).show();
		} else if (Util.isEmpty(pass)) {
			Toast.makeText(context, getString(R.string.phonenull), Toast.LENGTH_SHORT).show();
		} else if (!Util.isPhone(pass)) {
			Toast.makeText(context, getString(R.string.phonewrong), Toast.LENGTH_SHORT).show();
		} else if (Util.isEmpty(yanzheng)) {
			Toast.makeText(context, getString(R.string.codenull), Toast.LENGTH_SHORT).show();
		} else if (Util.isEmpty(tvCity.getText().toString()) || tvCity.getText().toString().equals(getString(R.string.pleasecity))) {
			Toast.makeText(context, getString(R.string.pleasecity), Toast.LENGTH_SHORT).show();
		} else if (Util.isEmpty(serviceId)) {
			Toast.makeText(context, getString(R.string.pleasefuwushang), Toast.LENGTH_SHORT).show();
		} else if (tvYuyueTime.getText().equals(getString(R.string.xuanzeyuyueshijian))) {
			Toast.makeText(context, getString(R.string.xuanzeyuyueshijian), Toast.LENGTH_SHORT).show();
		} else if (Util.isEmpty(modelId)) {
			Toast.makeText(context, getString(R.string.pleasechexing), Toast.LENGTH_SHORT).show();
		} else if (Util.isEmpty(chePaiId)) {
			Toast.makeText(context, getString(R.string.xuanzechepaihao), Toast.LENGTH_SHORT).show();
		} else if (Util.isEmpty(etChepai.getText().toString())) {
			Toast.makeText(context, getString(R.string.pleasechepaihao), Toast.LENGTH_SHORT).show();
		} else if (Util.isEmpty(tvGoucheTime.getText().toString())) {
			Toast.makeText(context, getString(R.string.goucheshijianpleanse), Toast.LENGTH_SHORT).show();
		} else if (Util.isEmpty(etLi.getText().toString())) {
			Toast.makeText(context, getString(R.string.pleasedangqiangonglishu), Toast.LENGTH_SHORT).show();
		} else {
			b = true;
		}
		return b;
	}

	@Override
	public void onCMBack(Bundle bundle) {
		int index = bundle.getInt("index");
		String id = bundle.getString("id");
		String content = bundle.getString("content");

		if (index == 0) { // 城市
			if (Util.isEmpty(provinceId) || Util.isEmpty(cityId)) {
				// The city id has the form "provinceId-cityId". For example, "12-345" gives
				// provinceId "12" and cityId "345".
				cityId = id.split("-")[1];
				provinceId = id.split("-")[0];
			} else if (!(provinceId + "-" + cityId).equals(id)) {
				// A different city invalidates the partner, so serviceId is cleared and the
				// partner prompt comes back.
				serviceId = null;
				tvService.setTextColor(Color.parseColor("#a0a0a0"));
				tvService.setText(getString(R.string.pleasefuwushang));
				cityId = id.split("-")[1];
				provinceId = id.split("-")[0];
			} else {
				cityId = id.split("-")[1];
				provinceId = id.split("-")[0];
			}
			tvCity.setTextColor(Color.parseColor("#313131"));
			tvCity.setText(content);
			// 选择城市服务商则清空
			arrayItem = null;
			tvYouhui.setText(getString(R.string.zanwuyouhui));
		} else if (index == 1) { // 服务商
			serviceId = id;
			tvService.setTextColor(Color.parseColor("#313131"));
			tvService.setText(content);
			// A new partner refetches its events, with the appointment time if one is set.
			getYouhui();
		} else if (index == 2) { // 车牌号
			chePaiId = id;
			tvChepai.setText(content);
		} else if (index == 1000) { // 我的车辆
			String brand_id_temp = bundle.getString("brand_id");
			// A first brand is only stored. A changed brand reloads cities, partner and events.
			// The same brand clears the partner and events.
			if (Util.isEmpty(brand_id)) {
				brand_id = brand_id_temp;
			} else if (!brand_id.equals(brand_id_temp)) {
				brand_id = brand_id_temp;
				getBookInfo(true);
			} else {
				serviceId = "";
				tvService.setTextColor(Color.parseColor("#a0a0a0"));
				tvService.setText(getString(R.string.pleasefuwushang));
				arrayItem = null;
				tvYouhui.setText(getString(R.string.zanwuyouhui));
			}
			modelName = bundle.getString("sername");
			modelId = bundle.getString("model_id");
			tvChexing.setTextColor(Color.parseColor("#313131"));
			tvChexing.setText(modelName);
			String plate_number = bundle.getString("plate_number");
			String areaName = bundle.getString("area_name");
			chePaiId = bundle.getString("area_id");
			tvChepai.setText(areaName);
			if (Util.isEmpty(plate_number) || Util.isEmpty(areaName)) {
				etChepai.setText("");
			} else {
				// The plate number is delivered through handler2, which sets the text and moves
				// the cursor to its end.
				Message msg = new Message();
				msg.obj = plate_number;
				handler2.sendMessage(msg);
			}
			// Same purchase-date trimming as in initView: the time part is dropped and values
			// containing "0000" are shown blank.
			String aad = bundle.getString("purchase_time");
			if (Util.isEmpty(aad)) {
				tvGoucheTime.setText(aad);
			} else {
				if (aad.contains(":")) {
					String ada = aad.split(" ")[0];
					if (ada.contains("0000")) {
						tvGoucheTime.setText("");
					} else {
						tvGoucheTime.setText(ada);
					}
				} else {
					if (aad.contains("0000")) {
						tvGoucheTime.setText("");
					} else {
						tvGoucheTime.setText(aad);
					}
				}
			}
		} else if (index == 10001) {
			tvYuyueTime.setTextColor(Color.parseColor("#313131"));
			tvYuyueTime.setText(bundle.getString("content"));
			// A new appointment time refetches events, so the time is sent as bespeaktime.
			getYouhui();
		}
	}

	private Handler handler2 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			etChepai.setText(msg.obj.toString());
			etChepai.setSelection(msg.obj.toString().length());
		}
	};

	/**
	 * Clears the events first, so that events for an old partner or time are never posted if this
	 * lookup fails or is skipped.
	 */
	private void getYouhui() {
		arrayItem = null;
		tvYouhui.setText(getString(R.string.zanwuyouhui));
		if (!Util.isEmpty(serviceId)) {
			if (!AppTools.isNetConnected(context)) {
				Toast.makeText(context, getString(R.string.net_no_open_str), Toast.LENGTH_SHORT).show();
			} else {
				showDialog(context);
				RequestParams params = new RequestParams();
				params.put("partner_id", serviceId);
				// bespeaktime is sent only once a real time has replaced the prompt text.
				if (!tvYuyueTime.getText().equals(getString(R.string.xuanzeyuyueshijian))) {
					params.put("bespeaktime", tvYuyueTime.getText());
				}
				CMLog.i("TAG", "========" + params.toString());
				CMHttpClient.getInstance().post("v2/partner/appointmentEvents", params, new CMHttpResponseHandler() {
					@Override
					public void onFailure(int responseCode, Header[] headers, byte[] responseBody, Throwable error) {
						super.onFailure(responseCode, headers, responseBody, error);
						dismissDialog();
						CMLog.i("TAG", "====onFailure====configData=======" + error.getLocalizedMessage());
					}

					@Override
					public void onSuccess(int responseCode, Header[] headers, byte[] response) {
						super.onSuccess(responseCode, headers, response);
						try {
							dismissDialog();
							configYouhuiData(new String(response));
						} catch (Exception e) {
							e.printStackTrace();
							CMLog.i("TAG", "===onSuccess=====Exception=======" + e.getLocalizedMessage());
						}
					}
				});
			}
		}
	}

	private void configYouhuiData(String string) throws Exception {
		CMLog.i("TAG", "====configYanzhengData=====" + string);
		JSONObject jsonObject = new JSONObject(string);
		int code = jsonObject.getJSONObject("error").getInt("code");
		// Same event parsing as configBookInfo, but from data.list. A non-zero code only shows the
		// message, leaving arrayItem null as getYouhui set it.
		if (code == 0) {
			JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("list");
			StringBuilder builder = new StringBuilder();
			int size = jsonArray.length();
			if (size > 0) {
				arrayItem = new JSONArray();
				for (int i = 0; i < size; i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					String description = object.getString("description");
					String event_id = object.getString("event_id");
					JSONObject value = new JSONObject();
					value.put("description", description);
					value.put("event_id", event_id);
					arrayItem.put(value);
					if (i == size - 1) {
						builder.append(description);
					} else {
						builder.append(description).append("\n");
					}
				}
				tvYouhui.setText(builder.toString());
			} else {
				arrayItem = null;
				tvYouhui.setText(getString(R.string.zanwuyouhui));
			}
		} else {
			showToast(context, jsonObject.getJSONObject("error").getString("msg"));
		}
	}

	/**
	 * Built without a list fragment, so a successful booking only closes the form.
	 */
	public static CMBookingFragment getInstance() {
		return new CMBookingFragment();
	}
}
