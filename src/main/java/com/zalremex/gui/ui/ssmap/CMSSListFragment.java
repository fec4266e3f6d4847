/*
 * Shows a paged, pull-to-refresh list of partners from "v2/partner/search", with a header for the
 * user's chosen car. Results are filtered by the stored brand name and, when both are saved, by
 * latitude and longitude. getData increments indexPage and posts the request, and configData
 * appends the parsed partners to the shared answers list. configData also refreshes system config
 * and offline resources when the server versions differ from the stored ones. The isLoading flag
 * keeps a second search from starting while one is pending, and both callbacks clear it.
 * changeDataByCallBack and changeTitle react to a new car choice by reloading from page 1, and
 * addPartener posts a selected partner.
 */
package com.zalremex.gui.ui.ssmap;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.adapter.CMSSSSChooseAdapter;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.http.CMHttpClient;
import com.zalremex.gui.http.CMHttpResponseHandler;
import com.zalremex.gui.mode.CarDetails;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.sharedpreference.CMPreference;
import com.zalremex.gui.ui.addcar.CMAddcarFragment;
import com.zalremex.gui.ui.login.CMLoginFragment;
import com.zalremex.gui.ui.service.CMSSSSListFragment;
import com.zalremex.gui.utils.AppTools;
import com.zalremex.gui.utils.CMLog;
import com.zalremex.gui.utils.Util;
import com.zalremex.gui.view.pulltorefrsh.PullToRefreshBase;
import com.zalremex.gui.view.pulltorefrsh.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CMSSListFragment extends BaseFragment {

	private Context context;
	private View view = null;
	private CMSSSSChooseAdapter adapter = null;
	private PullToRefreshListView lvCommon;
	/**
	 * Holds the last requested page; getData increments it before posting, and onFailure
	 * decrements it again.
	 */
	private int indexPage = 0;
	private boolean isLoading = false;

	/**
	 * configData sets this true after a page with at least one partner and false after an empty
	 * page; pull-up loads more only while it is true.
	 */
	private boolean hasNextHuifu = false;
	private List<CarDetails> answers = null;
	private CMPreference preference;
	private ImageView carView;
	/**
	 * Owning fragment passed to getInstance; used to pop its back stack and passed to the login
	 * and add-car fragments. It stays null when the no-arg constructor is used.
	 */
	private CMSSSSListFragment fragment;
	private CMLoginPreference loginPreference;
	private TextView tvChooseBrand;
	private TextView tvCarName;
	/**
	 * Sent as vendor_name on each search; read from preference in onCreate and refreshed by
	 * changeDataByCallBack and changeTitle.
	 */
	private String vendorName = null;

	public CMSSListFragment(CMSSSSListFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Public no-arg constructor, which Android needs to recreate fragments.
	 */
	public CMSSListFragment() {
	}

	private View lllGenggai = null;

	/**
	 * getData reads this flag through isLoading and sets it before posting, and both search
	 * callbacks clear it.
	 */
	public synchronized void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}

	public synchronized boolean isLoading() {
		return isLoading;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		loginPreference = new CMLoginPreference(context);
		preference = new CMPreference(context);
		vendorName = preference.getChooseBrandName();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept across onCreateView calls, so on return it is detached from
		// its old parent rather than inflated again; initView and the first load run only once.
		if (view == null) {
			view = inflater.inflate(R.layout.cm_baidu_list, null);
			initView();
			getData();
		} else {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		}
		return view;
	}

	private void getData() {
		// Offline, only a toast is shown and the refresh indicator closed; indexPage and the
		// loading flag stay unchanged.
		if (!AppTools.isNetConnected(context)) {
			Toast.makeText(context, getString(R.string.net_no_open_str),
					Toast.LENGTH_SHORT).show();
			lvCommon.onRefreshComplete();
			return;
		}

		if (isLoading()) {
			return;
		}

		setLoading(true);
		// Example: after a pull-down resets indexPage to 0, this makes it 1 and page=1 is sent;
		// the next pull-up sends page=2.
		indexPage++;
		showDialog(context);
		if (answers == null) {
			answers = new ArrayList<CarDetails>();
		}
		RequestParams params = new RequestParams();
		params.put("page", indexPage);
		params.put("vendor_name", vendorName);
		params.put("type", 1);
		String latitude = loginPreference.getLatitude();
		String longtitude = loginPreference.getLongtitude();
		// coordinate is sent as "latitude,longitude" only when both saved strings are non-empty.
		if (!Util.isEmpty(latitude) && !Util.isEmpty(longtitude)) {
			params.put("coordinate", latitude + "," + longtitude);
		}
		CMLog.i("TAG", "========" + params.toString());
		CMHttpClient.getInstance().post("v2/partner/search", params,
				new CMHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						super.onFailure(statusCode, headers, responseBody,
								error);
						dismissDialog();
						setLoading(false);
						// Undo the increment so the next attempt asks for the same page.
						indexPage--;
						lvCommon.onRefreshComplete();
						CMLog.i("TAG",
								"====onFailure====configData======="
										+ error.getLocalizedMessage());
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						super.onSuccess(statusCode, headers, responseBody);
						try {
							lvCommon.onRefreshComplete();
							setLoading(false);
							dismissDialog();
							// Loading flag, dialog and indicator are cleared before parsing, so a
							// malformed body or missing key only gets logged by the catch.
							configData(new String(responseBody));
						} catch (Exception e) {
							e.printStackTrace();
							CMLog.i("TAG",
									"===onSuccess=====Exception======="
											+ e.getLocalizedMessage());
						}
					}
				});

	}

	/**
	 * Parses a search response. For error.code 0 it runs the config and offline version checks and
	 * then appends partners. For 11111 it returns silently. For any other code it shows error.msg,
	 * and for 9930101 inside MainActivity it also switches to the login fragment.
	 */
	private void configData(String configData) throws Exception {
		CMLog.i("TAG", "========configData=======" + configData);
		JSONObject jsonObject = new JSONObject(configData);
		int code = jsonObject.getJSONObject("error").getInt("code");

		if (code == 0) {
			JSONObject dataObject = jsonObject.getJSONObject("data");
			if (answers == null) {
				answers = new ArrayList<CarDetails>();
			}

			getConfigData(jsonObject.getJSONObject("config").getInt(
					"config_version"));

			getOffLineata(
					jsonObject.getJSONObject("config")
							.getInt("offline_version"),
					jsonObject.getJSONObject("config").getString("resource_url"));

			JSONArray jsonArray = dataObject.getJSONArray("partners");
			hasNextHuifu = true;

			// An empty partners array marks the end of paging.
			if (jsonArray.length() == 0) {
				hasNextHuifu = false;
			}

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject partnerObject = jsonArray.getJSONObject(i);
				CarDetails answer = new CarDetails();
				answer.setId(partnerObject.getString("partner_id"));
				answer.setName(partnerObject.getString("name"));
				if (partnerObject.getBoolean("is_certified")) {
					answer.setCertifacate(1);
				} else {
					answer.setCertifacate(0);
				}
				answer.setAvartar(partnerObject.getString("logo"));
				// CarDetails fields hold different data than their names: distance goes in desc,
				// address in time, and brand_logo in provinceName.
				answer.setDesc(partnerObject.getString("distance"));
				answer.setTime(partnerObject.getString("address"));
				answer.setProvinceName(partnerObject.getString("brand_logo"));

				answers.add(answer);
			}
			// addHeader already creates and sets the adapter, so this branch normally just
			// notifies it.
			if (adapter == null) {
				adapter = new CMSSSSChooseAdapter(this, answers);
				lvCommon.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
		} else if (code == 11111) {
			return;
		} else {
			String mesage = jsonObject.getJSONObject("error").getString("msg");
			showToast(context, mesage);
			if (code == 9930101 && context instanceof MainActivity) {
				CMLoginFragment fragment = CMLoginFragment
						.getInstance(this.fragment);
				((MainActivity) context).switchContent(fragment, true);
			}
		}
	}

	/**
	 * Starts the offline service through MainActivity's singleton whenever the server
	 * offline_version differs from the stored one, higher or lower; the new version is not stored
	 * here.
	 */
	private void getOffLineata(int offline_version, String resourcre_url) {
		int curr_time = loginPreference.getGloaleOffLineVersion();
		if (curr_time != offline_version) {
			MainActivity.getInstance().startOffLineService(offline_version,
					resourcre_url);
		}
	}

	/**
	 * Requests "v2/config/system" only when the given version differs from the stored config
	 * version. On code 0 it stores the version with the whole response JSON. On failure or bad
	 * JSON nothing is stored, so the next differing version triggers the request again.
	 */
	private void getConfigData(final int version) {
		int curr_time = loginPreference.getGloaleConfigVersion();
		if (curr_time != version) {
			RequestParams params = new RequestParams();
			CMHttpClient.getInstance().post("v2/config/system", params,
					new CMHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							super.onSuccess(statusCode, headers, responseBody);
							try {
								JSONObject jsonObject = new JSONObject(
										new String(responseBody));
								int code = jsonObject.getJSONObject("error")
										.getInt("code");
								if (code == 0) {
									loginPreference.setGloaleConfig(version,
											jsonObject.toString());
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
		}
	}

	private void initView() {
		lvCommon = (PullToRefreshListView) view.findViewById(R.id.lvCommon);

		// BOTH enables pull-down refresh and pull-up paging.
		lvCommon.setMode(PullToRefreshBase.Mode.BOTH);
		lvCommon.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Reset to 0 so getData's increment requests page 1.
				indexPage = 0;
				if (answers != null) {
					answers.clear();
					adapter.notifyDataSetChanged();
				}
				getData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (hasNextHuifu) {
					getData();
				} else {
					// With no further page, no request is sent; after 200 ms the indicator is
					// closed and a toast shown.
					lvCommon.postDelayed(new Runnable() {

						@Override
						public void run() {
							lvCommon.onRefreshComplete();
							showToast(context, "暂无数据");
						}
					}, 200);
				}
			}
		});
		addHeader();
	}

	/**
	 * Builds the list header; tapping anywhere on it opens CMAddcarFragment. It shows the
	 * choose-brand text when no car URL is saved, otherwise the car image and name.
	 */
	private void addHeader() {
		View view = LayoutInflater.from(context).inflate(
				R.layout.cm_parking_header, null);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (context instanceof MainActivity) {
					CMAddcarFragment fragmentCar = CMAddcarFragment.getInstance(fragment);
					((MainActivity) context).switchContent(fragmentCar, true);
				}
			}
		});

		lllGenggai = view.findViewById(R.id.lllGenggai);
		tvChooseBrand = (TextView) view.findViewById(R.id.tvChooseBrand);
		carView = (ImageView) view.findViewById(R.id.carView);
		tvCarName = (TextView) view.findViewById(R.id.tvCarName);
		String carUrl = preference.getCarUrl();
		if (Util.isEmpty(carUrl)) {
			tvChooseBrand.setVisibility(View.VISIBLE);
			lllGenggai.setVisibility(View.GONE);
		} else {
			CMLog.i("TAG",
					"===========ADD=D=D============"
							+ preference.getChooseCarName());
			tvChooseBrand.setVisibility(View.GONE);
			lllGenggai.setVisibility(View.VISIBLE);

			ImageLoader.getInstance().displayImage(carUrl, carView);
			tvCarName.setText(preference.getChooseCarName());
		}

		// The header is added before setAdapter, the order that older ListView versions require.
		lvCommon.getRefreshableView().addHeaderView(view);
		// Creates the shared list and adapter that getData, configData and the refresh listener
		// all use.
		answers = new ArrayList<CarDetails>();
		adapter = new CMSSSSChooseAdapter(this, answers);
		lvCommon.setAdapter(adapter);
	}

	public static CMSSListFragment getInstance(CMSSSSListFragment fragment) {
		CMSSListFragment myFragment = new CMSSListFragment(fragment);
		return myFragment;
	}

	// 添加汽车，或更改
	public void changeDataByCallBack(final Bundle bundle) {
		// Applies a car choice from the bundle. If the bundle has isChange, it posts a config
		// object with integer ids parsed from the string extras to "v2/user/edit". Otherwise it
		// posts model_id to "v2/user/add_car". The header, preferences and list reload happen
		// before the server replies. Any exception here is caught by the outer catch, which skips
		// every later step.
		try {
			String car_url = bundle.getString("car_url");
			String carName = bundle.getString("carBrand");
			String model_id = bundle.getString("model_id");
			String series_id = bundle.getString("series_id");
			String brand_id = bundle.getString("brand_id");
			RequestParams params = new RequestParams();
			String url;
			if (bundle.containsKey("isChange")) {
				url = "v2/user/edit";
				JSONObject configObject = new JSONObject();
				configObject.put("brand_id", Integer.parseInt(brand_id));
				configObject.put("series_id", Integer.parseInt(series_id));
				configObject.put("model_id", Integer.parseInt(model_id));

				// carBrand is split on spaces: "Brand Series" gives brand_name "Brand" and
				// series_name "Series". A name with no space throws at index 1, which the outer
				// catch handles, so nothing is updated or posted.
				configObject.put("brand_name", carName.split(" ")[0]);
				configObject.put("series_name", carName.split(" ")[1]);
				configObject.put("car_id",
						Integer.parseInt(bundle.getString("id")));
				configObject.put("brand_logo", car_url);
				params.put("config", configObject);

			} else {
				params.put("model_id", model_id);
				url = "v2/user/add_car";
			}

			lllGenggai.setVisibility(View.VISIBLE);
			tvChooseBrand.setVisibility(View.GONE);
			tvCarName.setText(carName);
			carView.setBackgroundResource(0);
			ImageLoader.getInstance().displayImage(car_url, carView);
			preference.setChooseCarBrandId(brand_id);
			preference.setChooseCarSeriesId(series_id);
			preference.setChooseCarModeId(model_id);
			preference.setChooseBrandName(bundle.getString("brandName"));
			preference.setCarUrl(car_url);
			preference.setChooseCarName(carName);
			CMLog.i("TAG",
					"========choose=======" + bundle.getString("brandName"));

			if (answers == null) {
				answers = new ArrayList<CarDetails>();
			} else {
				answers.clear();
			}

			// Reset the page and take vendorName from the brandName just saved, so getData fetches
			// page 1 for the new brand.
			indexPage = 0;
			vendorName = preference.getChooseBrandName();
			getData();
			CMLog.i("TAG", "==========PARAMS============" + params.toString());
			CMHttpClient.getInstance().post(url, params,
					new CMHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							super.onSuccess(statusCode, headers, responseBody);
							try {
								CMLog.i("TAG",
										"======ADDCAR------------"
												+ new String(responseBody));
								JSONObject jsonObject = new JSONObject(
										new String(responseBody));
								int code = jsonObject.getJSONObject("error")
										.getInt("code");
								if (code == 0) {
									// On success the stored car id comes from the bundle's id for
									// an edit, or from data.id in the response for an add.
									// data.config_version then goes to getConfigData.
									if (bundle.containsKey("isChange")) {
										CMLog.i("TAG",
												"==============aadddddddddddd========");
										preference.setChooseCarId(Integer
												.parseInt(bundle
														.getString("id")));
									}else {
										CMLog.i("TAG",
												"========sssssss======aadddddddddddd========");
										preference.setChooseCarId(jsonObject.getJSONObject("data")
												.getInt("id"));
									}
									getConfigData(jsonObject.getJSONObject(
											"data").getInt("config_version"));
								} else {
									showToast(context, jsonObject
											.getJSONObject("error").getString(
													"msg"));
								}
							} catch (JSONException e) {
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
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the chosen partner id after a network check. The dialog shown here is dismissed by
	 * either callback. No loading flag is used, so each call sends its own request.
	 */
	public void addPartener(String id) {
		if (!AppTools.isNetConnected(context)) {
			Toast.makeText(context, getString(R.string.net_no_open_str),
					Toast.LENGTH_SHORT).show();
			return;
		}

		showDialog(context);
		RequestParams params = new RequestParams();
		params.put("partner_id", id);
		CMLog.i("TAG", "========" + params.toString());
		CMHttpClient.getInstance().post("v2/user/addUserPartner", params,
				new CMHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						super.onFailure(statusCode, headers, responseBody,
								error);
						dismissDialog();

						CMLog.i("TAG",
								"====onFailure====configData======="
										+ error.getLocalizedMessage());
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						super.onSuccess(statusCode, headers, responseBody);
						try {
							dismissDialog();
							configAddData(new String(responseBody));
						} catch (Exception e) {
							e.printStackTrace();
							CMLog.i("TAG",
									"===onSuccess=====Exception======="
											+ e.getLocalizedMessage());
						}
					}
				});
	}

	/**
	 * error.msg is shown as a toast for every code, including success. Code 0 pops the owning
	 * fragment's back stack, and 9930101 inside MainActivity opens the login fragment.
	 */
	private void configAddData(String configData) throws Exception {
		CMLog.i("TAG", "========configAddData=======" + configData);
		JSONObject jsonObject = new JSONObject(configData);
		int code = jsonObject.getJSONObject("error").getInt("code");
		String mesage = jsonObject.getJSONObject("error").getString("msg");
		showToast(context, mesage);
		if (code == 0) {
			fragment.getFragmentManager().popBackStack();
		} else if (code == 9930101 && context instanceof MainActivity) {
			CMLoginFragment fragment = CMLoginFragment
					.getInstance(this.fragment);
			((MainActivity) context).switchContent(fragment, true);
		}
	}

	/**
	 * Brings the header and filter in line with the stored car. With no car URL, it clears
	 * vendorName and shows the choose-brand prompt. Otherwise it reloads from page 1 only when
	 * vendorName was non-empty and differs from the stored brand. Example: vendorName "X" with
	 * stored "Y" clears the list and requests page 1, while a null vendorName with stored "Y" just
	 * becomes "Y" with no request.
	 */
	public void changeTitle() {
		// preference is assigned in onCreate; before that this method does nothing.
		if (preference != null) {
			String carUrl = preference.getCarUrl();
			if (Util.isEmpty(carUrl)) {
				vendorName = null;
				tvChooseBrand.setVisibility(View.VISIBLE);
				lllGenggai.setVisibility(View.GONE);
			} else {
				CMLog.i("TAG",
						"===========ADD=D=D============"
								+ preference.getChooseCarName());
				
				if (!Util.isEmpty(vendorName)
						&& (!vendorName
								.equals(preference.getChooseBrandName()))) {
					vendorName = preference.getChooseBrandName();
					indexPage = 0;
					if (answers != null) {
						answers.clear();
						adapter.notifyDataSetChanged();
					}
					getData();
				}else {
					vendorName = preference.getChooseBrandName();
				}
				
				tvChooseBrand.setVisibility(View.GONE);
				lllGenggai.setVisibility(View.VISIBLE);

				ImageLoader.getInstance().displayImage(carUrl, carView);
				tvCarName.setText(preference.getChooseCarName());
			}
		}
	}

}
