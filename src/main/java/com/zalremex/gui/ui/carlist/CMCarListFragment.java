/*
 * Shows the user's cars, fetched from "v2/user/cars", in a list whose footer row opens the add-car
 * screen, and handles adding, deleting and choosing a default car. onCreate reads the arguments,
 * and onCreateView inflates the layout once and calls initView, which installs the adapter over
 * the shared list, before getData starts the request. configData fills that list and notifies the
 * adapter. Successful list, delete and add responses also refresh the stored global config when
 * its version differs; list and delete responses also start the offline package service when that
 * version differs. The default car is cached in CMPreference and posted to "v2/user/edit", and
 * error code 9930101 switches to the login screen.
 */
package com.zalremex.gui.ui.carlist;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.adapter.CMCarListAdapter;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.cminterface.OnCmbackListener;
import com.zalremex.gui.http.CMHttpClient;
import com.zalremex.gui.http.CMHttpResponseHandler;
import com.zalremex.gui.mode.CarBrandItemData;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.sharedpreference.CMPreference;
import com.zalremex.gui.ui.addcar.CMAddcarFragment;
import com.zalremex.gui.ui.addquestion.CMAddquestionFragment;
import com.zalremex.gui.ui.answerquestion.CMAnswerquestionFragment;
import com.zalremex.gui.ui.book.CMBookingFragment;
import com.zalremex.gui.ui.login.CMLoginFragment;
import com.zalremex.gui.ui.shouye.CMContentFragment;
import com.zalremex.gui.utils.AppTools;
import com.zalremex.gui.utils.CMLog;
import com.zalremex.gui.utils.Util;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnCmbackListener so that the add-car and login screens, which receive this fragment
 * as their callback target, can make it reload the list.
 */
public class CMCarListFragment extends BaseFragment implements
		OnCmbackListener {
	/**
	 * Set in onCreate from getActivity(); the instanceof MainActivity checks below guard every
	 * screen switch that uses it.
	 */
	private Context context = null;
	private ListView choose_car_list;
	private View view = null;
	private CMLoginPreference loginPreference;
	/**
	 * Backs the adapter. getData clears it in place rather than replacing it, so the adapter keeps
	 * seeing the same instance.
	 */
	private List<CarBrandItemData> lists = null;
	private CMCarListAdapter adapter = null;
	/**
	 * Passed to every adapter this class creates. It is true only when the arguments contain the
	 * key "isMyCarList", whatever that key's value is.
	 */
	private boolean isAddCarDetails = false;

	/**
	 * The fragment that opened this list; addCar chooses its branch by this field's runtime type.
	 * It stays null with the no-argument constructor, and then every instanceof test fails, so the
	 * car is added on the server.
	 */
	private BaseFragment cmAddquestionFragment;
	private CMPreference preference;

	public CMCarListFragment(BaseFragment cmAddquestionFragment) {
		this.cmAddquestionFragment = cmAddquestionFragment;
	}

	public CMCarListFragment() {
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MyCarList");
		MainActivity.getInstance().hideTableView(true, 0);
		// Registers this fragment as the activity's current content each time it resumes.
		MainActivity.getInstance().mContent = this;
	}

	@Override
	public void onPause() {
		// Ends the analytics page that onResume started, before the superclass pause runs.
		MobclickAgent.onPageEnd("MyCarList");
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this.getActivity();
		loginPreference = new CMLoginPreference(context);
		preference = new CMPreference(context);
		Bundle bundle = getArguments();

		if (bundle == null) {
			isAddCarDetails = false;
		} else {
			if (bundle.containsKey("isMyCarList")) {
				isAddCarDetails = true;
			} else {
				isAddCarDetails = false;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept across view re-creation. A reused view must be detached from
		// its previous parent, if it still has one, before it is returned.
		if (view == null) {
			// The view is built and the first request sent only on the first call; later calls
			// reuse the view without reloading.
			view = inflater.inflate(R.layout.cm_carlist, null);
			initView(view);
			getData();
		} else {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		}

		return view;
	}

	// http
	public void getData() {
		// addHeader has already created the list, so the first call from onCreateView takes the
		// clear branch.
		if (lists == null) {
			lists = new ArrayList<CarBrandItemData>();
		} else {
			lists.clear();
		}

		final RequestParams params = new RequestParams();
		showDialog(context);

		String url = "v2/user/cars";

		CMHttpClient.getInstance().post(url, params,
				new CMHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						super.onSuccess(statusCode, headers, responseBody);
						try {
							// The dialog is closed before parsing. Any exception from configData
							// is caught and printed, which leaves the list empty and shows no
							// message.
							dismissDialog();
							String str = new String(responseBody);

							configData(str);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						super.onFailure(statusCode, headers, responseBody,
								error);
						// On failure only the dialog is closed; the list stays cleared.
						dismissDialog();
					}
				});
	}

	// 初始化UI
	private void initView(View view) {
		choose_car_list = (ListView) view.findViewById(R.id.choose_car_list);
		view.findViewById(R.id.ivABack).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						getFragmentManager().popBackStack();
					}
				});
		// 添加头尾
		addHeader();

	}

	/**
	 * 添加 头 尾
	 */
	private void addHeader() {
		// Creates the list and adapter before any data arrives. Because adapter is then non-null,
		// configData normally takes its notifyDataSetChanged branch.
		lists = new ArrayList<CarBrandItemData>();
		adapter = new CMCarListAdapter(this, cmAddquestionFragment, lists,
				isAddCarDetails);
		choose_car_list.setAdapter(adapter);

		View view = LayoutInflater.from(context).inflate(
				R.layout.cm_add_car_choose, null);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The add-car screen receives this fragment, so onCMBack can reload the list after
				// a car is added.
				if (context instanceof MainActivity) {
					CMAddcarFragment fragment = CMAddcarFragment
							.getInstance(CMCarListFragment.this);
					((MainActivity) context).switchContent(fragment, true);
				}

			}
		});
		choose_car_list.addFooterView(view);
	}

	// 处理获得车型数据
	private void configData(String str) throws Exception {
		// Expects an "error" object with "code" and "msg", a "data" object with "config_version"
		// and a "list" array, and a "config" object with "offline_version", "resource_url" and
		// "config_version"; a missing key throws JSONException.
		JSONObject jsonObject = new JSONObject(str);
		int code = jsonObject.getJSONObject("error").getInt("code");
		if (code == 0) {
			getConfigData(jsonObject.getJSONObject("data").getInt(
					"config_version"));
			// 获取离线包
			getOffLineata(
					jsonObject.getJSONObject("config").getInt("offline_version"),
					jsonObject.getJSONObject("config").getString("resource_url"));
			CMLog.i("TAG", "======configData========" + str);
			JSONArray array2 = jsonObject.getJSONObject("data").getJSONArray(
					"list");
			for (int i = 0; i < array2.length(); i++) {
				CarBrandItemData itemData = new CarBrandItemData();
				JSONObject object2 = array2.getJSONObject(i);
				// In the mapping below, model_id is stored as vendor_id, car_id as brand_pinyin,
				// and brand_logo (not logo) as the logo URL that setDefaultCar caches.
				itemData.setBrand_id(object2.getString("brand_id"));
				itemData.setSeries_id(object2.getString("series_id"));
				itemData.setVendor_id(object2.getString("model_id"));
				itemData.setBrand_url(object2.getString("logo"));
				// Brand and series names are joined by one space; setDefaultCar splits on spaces
				// to recover them.
				itemData.setBrand_name(object2.getString("brand_name") + " "
						+ object2.getString("series_name"));
				itemData.setVendorName(object2.getString("vendor_name"));
				itemData.setBrand_pinyin(object2.getString("car_id"));
				itemData.setArea_id(object2.getString("area_id"));
				itemData.setArea_name(object2.getString("area_name"));
				itemData.setCarColor(object2.getString("color"));
				itemData.setPrice(object2.getString("price"));
				itemData.setPurchase_time(object2.getString("purchase_time"));
				itemData.setEngine_number(object2.getString("engine_number"));
				itemData.setPlate_number(object2.getString("plate_number"));
				itemData.setChassis_number(object2.getString("chassis_number"));
				// brand_firstChar holds "1" for the chosen car and "0" otherwise. For example,
				// car_id "42" with getChooseCarId() returning 42 gives "1". A non-numeric car_id
				// throws NumberFormatException, which onSuccess catches.
				if (Integer.parseInt(itemData.getBrand_pinyin()) == preference
						.getChooseCarId()) {
					itemData.setBrand_firstChar("1");
				} else {
					itemData.setBrand_firstChar("0");
				}
				itemData.setLogoUrl(object2.getString("brand_logo"));
				lists.add(itemData);

			}
			choose_car_list.setVisibility(View.VISIBLE);
			// A lone car is flagged and made default whatever id was stored before, which caches
			// it and posts it to the server.
			if (lists.size() == 1) {
				lists.get(0).setBrand_firstChar("1");
				setDefaultCar(lists.get(0));
			}

			if (adapter == null) {
				// 获取全局配置
				getConfigData(jsonObject.getJSONObject("config").getInt(
						"config_version"));
				adapter = new CMCarListAdapter(this, cmAddquestionFragment,
						lists, isAddCarDetails);
				choose_car_list.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
		} else {
			// Any non-zero code shows the server's message; only 9930101 also opens the login
			// screen, with this fragment as its callback.
			showToast(context, jsonObject.getJSONObject("error").getString(
					"msg"));
			if (code == 9930101) {
				if (context instanceof MainActivity) {
					CMLoginFragment fragment = CMLoginFragment
							.getInstance(CMCarListFragment.this);

					((MainActivity) context).switchContent(fragment, true);
				}
			}
		}
	}

	/**
	 * Fetches "v2/config/system" only when the stored version differs from the given one, in
	 * either direction. The whole response is saved under the new version only when its error code
	 * is 0; a failed request changes nothing. For example, stored 3 and given 4 posts the request
	 * and, on success, stores version 4.
	 */
	protected void getConfigData(int configVersion) {
		int localVersion = loginPreference.getGloaleConfigVersion();
		if (localVersion != configVersion) {
			RequestParams params = new RequestParams();
			String url = "v2/config/system";
			CMHttpClient.getInstance().post(url, params,
					new CMHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							super.onSuccess(statusCode, headers, responseBody);
							try {
								JSONObject object = new JSONObject(new String(
										responseBody));
								int errCode = object.getJSONObject("error")
										.getInt("code");
								if (errCode == 0) {
									loginPreference.setGloaleConfig(
											configVersion, object.toString());
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});

		}

	}

	public static CMCarListFragment getInstance(BaseFragment cmAddquestionFragment) {
		CMCarListFragment instance = new CMCarListFragment(
				cmAddquestionFragment);
		return instance;
	}

	// 删除车型
	public void deleMsg(final int position, int i) {
		RequestParams params = new RequestParams();
		params.put("id", lists.get(position).getBrand_pinyin());
		showDialog(context);
		String url = "v2/user/del_car";
		CMHttpClient.getInstance().post(url, params,
				new CMHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						super.onSuccess(statusCode, headers, responseBody);
						try {
							dismissDialog();
							String str = new String(responseBody);
							configDelData(str, position);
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

	/**
	 * On success this refreshes the config and offline version, clears the cached default when the
	 * deleted car was the chosen one, removes the item and notifies the adapter.
	 */
	private void configDelData(String str, int p) throws Exception {
		JSONObject jsonObject = new JSONObject(str);
		int code = jsonObject.getJSONObject("error").getInt("code");
		if (code == 0) {
			getConfigData(jsonObject.getJSONObject("config").getInt(
					"config_version"));
			getOffLineata(
					jsonObject.getJSONObject("config").getInt("offline_version"),
					jsonObject.getJSONObject("config").getString("resource_url"));

			if (Integer.parseInt(lists.get(p).getBrand_pinyin()) == preference
					.getChooseCarId()) {
				// 清除默认车型缓存信息
				preference.clearCacheBrandInfo();
			}
			lists.remove(p);
			adapter.notifyDataSetChanged();
			// An empty list clears the cached default again. Otherwise, when getCarUrl() is empty,
			// the first remaining car is flagged and made default.
			if (lists.size() == 0) {
				// 清除默认车型缓存信息
				preference.clearCacheBrandInfo();
				choose_car_list.setVisibility(View.VISIBLE);
			} else {
				choose_car_list.setVisibility(View.VISIBLE);
				if (Util.isEmpty(preference.getCarUrl())) {
					CarBrandItemData itemData = lists.get(0);
					itemData.setBrand_firstChar("1");
					adapter.notifyDataSetChanged();
					setDefaultCar(itemData);
				}
			}
		} else {
			showToast(context, jsonObject.getJSONObject("error").getString(
					"msg"));
			if (code == 9930101) {
				if (context instanceof MainActivity) {
					CMLoginFragment fragment = CMLoginFragment
							.getInstance(CMCarListFragment.this);

					((MainActivity) context).switchContent(fragment, true);
				}
			}
		}
	}

	// 键默认车型设置
	protected void setDefaultCar(CarBrandItemData carBrandItemData) {
		// The preference setters run before the JSON is built, so an exception part-way leaves the
		// cached fields updated but skips saveCarDefault and the server post; all exceptions are
		// caught and printed.
		try {
			String car_id = carBrandItemData.getBrand_pinyin();
			String car_url = carBrandItemData.getLogoUrl();
			String car_name = carBrandItemData.getBrand_name();
			String car_model_id = carBrandItemData.getVendor_id();
			String car_serial_id = carBrandItemData.getSeries_id();
			String car_brand_id = carBrandItemData.getBrand_id();
			String brandName = carBrandItemData.getVendorName();

			// 缓存全部信息
			preference.setChooseBrandName(brandName);
			preference.setChooseCarBrandId(car_brand_id);
			preference.setChooseCarSeriesId(car_serial_id);
			preference.setChooseCarModeId(car_model_id);
			preference.setCarUrl(car_url);
			preference.setChooseCarName(car_name);

			JSONObject object = new JSONObject();
			// The ids are sent as integers, so a non-numeric id throws NumberFormatException here.
			object.put("brand_id", Integer.parseInt(car_brand_id));
			object.put("series_id", Integer.parseInt(car_serial_id));
			object.put("model_id", Integer.parseInt(car_model_id));
			// Splits the joined name, so "Audi A4" gives brand "Audi" and series "A4". A name with
			// no space makes index 1 throw ArrayIndexOutOfBoundsException.
			object.put("brand_name", car_name.split(" ")[0]);
			object.put("series_name", car_name.split(" ")[1]);
			object.put("car_id", Integer.parseInt(car_id));
			object.put("brand_logo", car_url);
			object.put("color", "");
			object.put("area_id", "");
			object.put("area_name", "");
			object.put("price", "");
			object.put("purchase_time", "");
			object.put("engine_number", "");
			object.put("plate_number", "");
			object.put("chassis_number", "");
			JSONObject obj = new JSONObject();
			obj.put("default_car", object);
			// 缓存默认车型
			JSONObject configObject = new JSONObject();
			configObject.put("config", obj);
			// Saved as {"config":{"default_car":{...}}}; the post that follows uses a plain
			// handler, so its result is not checked.
			preference.saveCarDefault(configObject.toString());

			RequestParams paParams = new RequestParams();
			paParams.put("config", object);
			String url = "v2/user/edit";
			CMHttpClient.getInstance().post(url, paParams,
					new CMHttpResponseHandler());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Starts the offline service with the server's version and resource URL whenever the stored
	 * version differs.
	 */
	private void getOffLineata(int offLioneVersion, String str) {
		// 获取离线包
		int localOffLineVersion = loginPreference.getGloaleOffLineVersion();
		if (localOffLineVersion != offLioneVersion) {
			MainActivity.getInstance().startOffLineService(offLioneVersion,
					str);
		}
	}

	// 处理添加车型数据
	private void configAddData(String str, Bundle bundle2) throws Exception {
		CMLog.i("TAG", "======configAddData=======" + str);
		JSONObject jsonObject = new JSONObject(str);
		int code = jsonObject.getJSONObject("error").getInt("code");
		if (code == 0) {
			getConfigData(jsonObject.getJSONObject("config").getInt(
					"config_version"));

			CarBrandItemData itemData = new CarBrandItemData();
			// 品牌ID
			itemData.setBrand_id(bundle2.getString("brand_id"));
			// 车型ID
			itemData.setSeries_id(bundle2.getString("series_id"));
			// 款式ID
			itemData.setVendor_id(bundle2.getString("model_id"));
			// 品牌LOGO
			itemData.setBrand_url(bundle2.getString("brandurl"));
			// 所选车型名称
			itemData.setBrand_name(bundle2.getString("brandName") + " "
					+ bundle2.getString("sername"));
			itemData.setVendorName(bundle2.getString("brandName"));
			// 获取车型ID
			itemData.setBrand_pinyin(jsonObject.getJSONObject("data")
					.getString("id"));
			// 所搜车型是否为默
			itemData.setBrand_firstChar("1");
			for (int i = 0; i < lists.size(); i++) {
				lists.get(i).setBrand_firstChar("0");
			}
			itemData.setLogoUrl(bundle2.getString("car_url"));
			lists.add(itemData);
			// setDefaultCar runs only when the new car is the only one; otherwise the flag changes
			// only in the list.
			if (lists.size() == 1) {
				setDefaultCar(itemData);
			}
			choose_car_list.setVisibility(View.VISIBLE);
			if (adapter == null) {
				adapter = new CMCarListAdapter(this, cmAddquestionFragment,
						lists, isAddCarDetails);
				choose_car_list.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}

		} else {
			showToast(context, jsonObject.getJSONObject("error").getString(
					"msg"));
			if (code == 9930101) {
				if (context instanceof MainActivity) {
					CMLoginFragment fragment = CMLoginFragment
							.getInstance(CMCarListFragment.this);

					((MainActivity) context).switchContent(fragment, true);
				}
			}

		}
	}

	// 回调处理添加车型数据
	@Override
	public void onCMBack(Bundle bundle) {
		// Ignores the bundle and reloads the whole list from the server.
		getData();
	}

	/**
	 * Each known caller type gets this fragment popped and the bundle forwarded to its onCMBack.
	 * Since popBackStack is asynchronous, the callback runs before the pop takes effect.
	 */
	public void addCar(final Bundle bundle) {
		if (cmAddquestionFragment instanceof CMAddquestionFragment) {
			getFragmentManager().popBackStack();
			((CMAddquestionFragment) cmAddquestionFragment).onCMBack(bundle);
		} else if (cmAddquestionFragment instanceof CMContentFragment) {
			getFragmentManager().popBackStack();
			((CMContentFragment) cmAddquestionFragment).onCMBack(bundle);
		} else if (cmAddquestionFragment instanceof CMAnswerquestionFragment) {
			getFragmentManager().popBackStack();
			((CMAnswerquestionFragment) cmAddquestionFragment)
					.onCMBack(bundle);
		} else if (cmAddquestionFragment instanceof CMBookingFragment) {
			getFragmentManager().popBackStack();
			// The booking caller also receives index 1000, and the value of "carBrand" copied into
			// "sername".
			bundle.putInt("index", 1000);
			bundle.putString("sername", bundle.getString("carBrand"));
			((CMBookingFragment) cmAddquestionFragment).onCMBack(bundle);
		} else {
			// Without a network connection a toast is shown and nothing is sent, so no dialog
			// opens.
			if (!AppTools.isNetConnected(context)) {
				Toast.makeText(context,
						getString(R.string.net_no_open_str),
						Toast.LENGTH_SHORT).show();
				return;
			}
			RequestParams params = new RequestParams();
			// Only model_id goes to the server; configAddData later reads the names and ids from
			// the same bundle.
			params.put("model_id", bundle.getString("model_id"));
			showDialog(context);
			String url = "v2/user/add_car";
			CMHttpClient.getInstance().post(url, params,
					new CMHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							super.onSuccess(statusCode, headers, responseBody);
							try {
								dismissDialog();
								String str = new String(responseBody);
								configAddData(str, bundle);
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

}
