/*
 * Shows the signed-in user's cars in a list loaded from "v2/user/cars", and lets the user add or
 * delete a car through further server calls. On first creation the fragment inflates its view and
 * installs one adapter over the shared `lists`, plus a footer row that opens the add-car screen;
 * getData then refills that same list on every onCreateView and on onCMBack. Every successful
 * response runs a dictionary-version check and an offline-package check before its own data is
 * handled. A response with a non-zero error code shows the server message, and code 9930101 opens
 * the login screen with this fragment as its callback.
 */
package com.zalremex.gui.ui.carlist;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.adapter.CarManagerAdapter;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.cminterface.OnCmbackListener;
import com.zalremex.gui.http.CMHttpClient;
import com.zalremex.gui.http.CMHttpResponseHandler;
import com.zalremex.gui.mode.BookInfo;
import com.zalremex.gui.mode.CarBrandItemData;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.sharedpreference.CMPreference;
import com.zalremex.gui.ui.addcar.CMAddcarFragment;
import com.zalremex.gui.ui.login.CMLoginFragment;
import com.zalremex.gui.ui.service.CMServiceFragment;
import com.zalremex.gui.utils.AppTools;
import com.zalremex.gui.utils.CMLog;
import com.zalremex.gui.utils.Util;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnCmbackListener so that the add-car and login screens it opens can be handed this
 * fragment through getInstance(this); their callback refetches the whole list.
 */
public class CarManagerListFragment extends BaseFragment implements
		OnCmbackListener {
	private Context context = null;
	private ListView choose_car_list = null;
	private View view = null;
	/**
	 * The list instance is shared with the adapter, so later loads clear and refill it in place
	 * rather than swapping in a new one.
	 */
	private List<CarBrandItemData> lists = null;
	private CarManagerAdapter adapter = null;
	/**
	 * indexChoose and url are read from the arguments in onCreate and passed unchanged to each
	 * CarManagerAdapter built here.
	 */
	private int indexChoose = 0;
	private TextView tvTitle;
	private CMServiceFragment cmServiceFragment;
	private String url;
	private CMPreference preference;
	private CMLoginPreference loginPreference;

	public CarManagerListFragment(CMServiceFragment cmServiceFragment) {
		this.cmServiceFragment = cmServiceFragment;
	}

	/**
	 * Android recreates fragments through the public no-argument constructor, so it must stay.
	 */
	public CarManagerListFragment() {
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, including a return from the back stack, so MainActivity always
		// treats this fragment as its current content.
		MainActivity.getInstance().hideTableView(true, 0);
		MainActivity.getInstance().mContent = this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = getActivity();
		loginPreference = new CMLoginPreference(context);
		preference = new CMPreference(context);
		// Requires arguments holding "index" and "url"; getInstance sets none itself, so the
		// caller must set them before the fragment is added.
		indexChoose = getArguments().getInt("index");
		url = getArguments().getString("url");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// initView runs only when the view is first inflated, so the adapter and footer row are
		// installed once, not on every back-stack return.
		if (view == null) {
			view = inflater.inflate(R.layout.cm_carlist, null);
			initView(view);
		} else {
			// The view is cached across back-stack returns. A view can have only one parent, so it
			// is detached from the old container, if it still has one, before being returned again.
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		}
		// Runs on every onCreateView, so returning to this screen always reloads the cars from the
		// server.
		getData();
		return view;
	}

	public void getData() {
		// Clearing, rather than replacing, keeps the list the adapter was built on.
		if (lists == null)
			lists = new ArrayList<CarBrandItemData>();
		else
			lists.clear();
		RequestParams params = new RequestParams();
		// The progress dialog is dismissed in both the success and failure callbacks.
		showDialog(context);
		CMHttpClient.getInstance().post("v2/user/cars", params,
				new CMHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						super.onSuccess(statusCode, headers, responseBody);
						try {
							dismissDialog();
							// The dialog is dismissed before parsing, and any exception from
							// configData is only printed.
							configData(new String(responseBody));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						super.onFailure(statusCode, headers, responseBody, error);
						dismissDialog();
					}
				});
	}

	private void initView(View view) {
		choose_car_list = (ListView) view.findViewById(R.id.choose_car_list);
		tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		tvTitle.setText(getString(R.string.wodecheliang));
		view.findViewById(R.id.ivABack).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						getFragmentManager().popBackStack();
					}
				});
		addHeader();
	}

	private void addHeader() {
		// Builds the adapter over an empty list before any data arrives, so configData normally
		// only has to notify it.
		lists = new ArrayList<CarBrandItemData>();
		adapter = new CarManagerAdapter(this, lists, indexChoose, url);
		choose_car_list.setAdapter(adapter);
		View view = LayoutInflater.from(context).inflate(
				R.layout.cm_add_car_choose, null);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The add-car screen opens only when the context is MainActivity, which owns the
				// fragment switching.
				if (context instanceof MainActivity) {
					CMAddcarFragment cmAddcarFragment = CMAddcarFragment
							.getInstance(CarManagerListFragment.this);
					((MainActivity) context).switchContent(cmAddcarFragment,
							true);
				}
			}
		});
		// The footer stays below the last car row, however many cars are loaded.
		choose_car_list.addFooterView(view);
	}

	/**
	 * 处理车辆列表数据
	 */
	private void configData(String response) throws Exception {
		JSONObject obj = new JSONObject(response);
		JSONObject obj_error = obj.getJSONObject("error");
		int code = obj_error.getInt("code");
		if (code == 0) {// 状态码正常
			// The dictionary version for this check is read from "data", while the offline version
			// and resource URL come from "config".
			getConfigData(obj.getJSONObject("data").getInt("config_version"));
			getOffLineata(obj.getJSONObject("config").getInt("offline_version"), obj.getJSONObject("config").getString("resource_url"));
			CMLog.i("TAG", "======configData========" + response);
			JSONArray array = obj.getJSONObject("data").getJSONArray("list");
			for (int i = 0; i < array.length(); i++) {
				CarBrandItemData m = new CarBrandItemData();
				JSONObject object = array.getJSONObject(i);
				m.setCarColor(object.getString("color"));
				m.setPurchase_time(object.getString("purchase_time"));
				m.setPrice(object.getString("price"));
				String plate_number = object.getString("plate_number");
				// The plate is split into a region prefix and the rest. For example, with a stored
				// config of "P1=A" and a plate "A12345", the prefix "A" matches the entry with
				// company "A", giving plate_number "12345", area_id "P1" and area_name "A". An
				// empty plate, one failing Util.isChePai, or an unmatched prefix leaves all three
				// fields empty.
				if (Util.isEmpty(plate_number)) {
					m.setPlate_number("");
					m.setArea_name("");
					m.setArea_id("");
				}else {
					if (Util.isChePai(plate_number)) {
						String short_name = plate_number.substring(0, 1);
						// The plate-prefix table is parsed again from preferences for every car
						// that has a valid plate.
						List<BookInfo> datas = getCarList();
						int index = -1;
						for (int j = 0; j < datas.size(); j++) {
							BookInfo bookinfo = datas.get(j);
							String company = bookinfo.getCompany();
							if (company.equals(short_name)) {
								index = j;
								break;
							}
						}
						if (index == -1) {
							m.setPlate_number("");
							m.setArea_name("");
							m.setArea_id("");
						}else {
							m.setPlate_number(plate_number.substring(1, plate_number.length()));
							m.setArea_id(datas.get(index)
									.getCompany_province_name());
							m.setArea_name(datas.get(index)
									.getCompany());
						}
					}else {
						m.setPlate_number("");
						m.setArea_name("");
						m.setArea_id("");
					}
				}
				m.setEngine_number(object.getString("engine_number"));
				m.setChassis_number(object.getString("chassis_number"));
				m.setVendorName(object.getString("vendor_name"));
				m.setCarLi(object.getString("mileage"));
				m.setBrand_id(object.getString("brand_id"));
				m.setSeries_id(object.getString("series_id"));
				m.setVendor_id(object.getString("model_id"));
				m.setBrand_url(object.getString("logo"));
				m.setBrand_name(object.getString("brand_name") + " "
						+ object.getString("series_name"));
				// The server's car_id is kept in the brand_pinyin field. deleMsg sends it as the
				// id, and it is compared with the chosen car here.
				m.setBrand_pinyin(object.getString("car_id"));
				// Marks the car whose id equals the stored chosen-car id with "1" and every other
				// car with "0". A non-numeric car_id throws here, which stops parsing the rest of
				// the array.
				if (Integer.parseInt(m.getBrand_pinyin()) == preference
						.getChooseCarId()) {
					m.setBrand_firstChar("1");
				} else {
					m.setBrand_firstChar("0");
				}
				m.setLogoUrl(object.getString("brand_logo"));
				lists.add(m);
			}
			choose_car_list.setVisibility(View.VISIBLE);
			// The adapter already exists once initView has run, so this branch normally only
			// notifies it.
			if (adapter == null) {
				getConfigData(obj.getJSONObject("config").getInt("config_version"));
				adapter = new CarManagerAdapter(this, lists, indexChoose, url);
				choose_car_list.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
		} else {
			showToast(context,
					obj.getJSONObject("error").getString("msg"));
			// Only code 9930101 switches to the login screen; any other error code just shows its
			// message.
			if (code == 9930101 && context instanceof MainActivity) {
				CMLoginFragment cmloginFragment = CMLoginFragment
						.getInstance(this);
				((MainActivity) context).switchContent(cmloginFragment, true);
			}
		}
	}

	/**
	 * Parses a stored string of comma-separated "province=prefix" pairs. For example, "P1=A,P2=B"
	 * yields two entries: company "A" with province "P1", and company "B" with province "P2". A
	 * pair without "=" throws ArrayIndexOutOfBoundsException.
	 */
	private List<BookInfo> getCarList() {
		String configPlate = loginPreference.getConfigCarPlate();
		List<BookInfo> lists = new ArrayList<BookInfo>();
		String[] split = configPlate.split(",");
			for (String string : split) {
				String[] split2 = string.split("=");
				BookInfo bookInfo = new BookInfo();
				bookInfo.setCompany(split2[1]);
				bookInfo.setCompany_province_name(split2[0]);
				lists.add(bookInfo);
			}
		return lists;
	}

	@Override
	public void onCMBack(Bundle bundle) {
		// Called back by screens opened from here; it reloads the whole list instead of patching
		// it.
		getData();
	}

	/**
	 * 获取字典数据
	 */
	protected void getConfigData(int newVersion) {
		int oldName = loginPreference.getGloaleConfigVersion();
		if (oldName != newVersion) {
			RequestParams params = new RequestParams();
			CMHttpClient.getInstance().post("v2/config/system", params,
					new CMHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							super.onSuccess(statusCode, headers, responseBody);
							String result = new String(responseBody);
							try {
								JSONObject obj = new JSONObject(result);
								JSONObject obj_error = obj
										.getJSONObject("error");
								int code = obj_error.getInt("code");
								if (code == 0) {// 状态码正常
									loginPreference.setGloaleConfig(newVersion,
											obj.toString());
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
		}
	}

	/**
	 * position must be a valid index into lists. It is captured by the callback and used again to
	 * remove that row once the server confirms the delete.
	 */
	public void deleMsg(final int position, int index) {
		RequestParams params = new RequestParams();
		params.put("id", lists.get(position).getBrand_pinyin());
		showDialog(context);
		CMHttpClient.getInstance().post("v2/user/del_car", params,
				new CMHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						super.onSuccess(statusCode, headers, responseBody);
						try {
							dismissDialog();
							configDelData(new String(responseBody), position);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						super.onFailure(statusCode, headers, responseBody, error);
						dismissDialog();
					}
				});
	}

	/**
	 * 处理删除车辆的返回数据
	 */
	private void configDelData(String response, int pos) throws Exception {
		JSONObject obj = new JSONObject(response);
		JSONObject obj_error = obj.getJSONObject("error");
		int code = obj_error.getInt("code");
		if (code == 0) {// 状态码正常
			// Both version checks run on a successful delete, just as on a load.
			getConfigData(obj.getJSONObject("config").getInt("config_version"));
			getOffLineata(obj.getJSONObject("config").getInt("offline_version"), obj.getJSONObject("config").getString("resource_url"));
			// If the deleted car is the chosen one, the cached brand information is cleared so
			// that it no longer refers to a car that has been removed.
			if (Integer.parseInt(lists.get(pos).getBrand_pinyin()) == preference.getChooseCarId()) {
				preference.clearCacheBrandInfo();
			}
			lists.remove(pos);
			adapter.notifyDataSetChanged();
			// With no cars left the ListView is hidden; otherwise it is shown.
			if (lists.size() == 0) {
				choose_car_list.setVisibility(View.GONE);
			} else {
				choose_car_list.setVisibility(View.VISIBLE);
			}
		} else {
			showToast(context,
					obj.getJSONObject("error").getString("msg"));
			if (code == 9930101 && context instanceof MainActivity) {
				CMLoginFragment cmloginFragment = CMLoginFragment
						.getInstance(this);
				((MainActivity) context).switchContent(cmloginFragment, true);
			}
		}
	}

	/**
	 * 启动离线包下载服务
	 */
	private void getOffLineata(int newVersion, String url) {
		// Starts the offline-package service through MainActivity only when the stored offline
		// version differs from newVersion.
		int oldname = loginPreference.getGloaleOffLineVersion();
		if (oldname != newVersion) {
			MainActivity.getInstance().startOffLineService(newVersion, url);
		}
	}

	/**
	 * The new row is built mostly from the bundle the add-car screen supplied; only its id comes
	 * from the response's data.id.
	 */
	private void configAddData(String response, final Bundle bundle)
			throws Exception {
		CMLog.i("TAG", "======configAddData======="+response);
		JSONObject obj = new JSONObject(response);
		JSONObject obj_error = obj.getJSONObject("error");
		int code = obj_error.getInt("code");
		if (code == 0) {// 状态码正常
			getConfigData(obj.getJSONObject("config").getInt("config_version"));
			getOffLineata(obj.getJSONObject("config").getInt("offline_version"), obj.getJSONObject("config").getString("resource_url"));
				CarBrandItemData m = new CarBrandItemData();
				m.setBrand_id(bundle.getString("brand_id"));
				m.setSeries_id(bundle.getString("series_id"));
				m.setVendor_id(bundle.getString("model_id"));
				m.setBrand_url(bundle.getString("brandurl"));
				m.setBrand_name(bundle.getString("brandName") + " "
						+ bundle.getString("sername"));
				m.setBrand_pinyin(obj.getJSONObject("data").getString("id"));
				if (Integer.parseInt(m.getBrand_pinyin()) == preference
						.getChooseCarId()) {
					m.setBrand_firstChar("1");
				} else {
					m.setBrand_firstChar("0");
				}
				m.setLogoUrl(bundle.getString("car_url"));
				// The new car is appended at the end of the list, after any cars already loaded.
				lists.add(m);
			choose_car_list.setVisibility(View.VISIBLE);
			if (adapter == null) {
				adapter = new CarManagerAdapter(this, lists, indexChoose, url);
				choose_car_list.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
		} else {
			showToast(context,
					obj.getJSONObject("error").getString("msg"));
			if (code == 9930101 && context instanceof MainActivity) {
				CMLoginFragment cmloginFragment = CMLoginFragment
						.getInstance(this);
				((MainActivity) context).switchContent(cmloginFragment, true);
			}
		}
	}

	public void addCar(final Bundle bundle) {
		// With no network the user gets a toast and no request is sent.
		if (!AppTools.isNetConnected(context)) {
			Toast.makeText(context, getString(R.string.net_no_open_str),
					Toast.LENGTH_SHORT).show();
		} else {
			RequestParams params = new RequestParams();
			// Only model_id is sent. The rest of the bundle is kept for building the row once the
			// server returns the new id.
			params.put("model_id", bundle.getString("model_id"));
			showDialog(context);
			CMHttpClient.getInstance().post("v2/user/add_car", params,
					new CMHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							super.onSuccess(statusCode, headers, responseBody);
							try {
								dismissDialog();
								configAddData(new String(responseBody), bundle);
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
	 * Uses the constructor that takes cmServiceFragment and sets no arguments.
	 */
	public static CarManagerListFragment getInstance(
			CMServiceFragment cmServiceFragment) {
		return new CarManagerListFragment(cmServiceFragment);
	}
}
