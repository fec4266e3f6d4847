/*
 * Runs the service tab screen: the first time its view is created it inflates the layout, wires
 * click handlers and posts to the navigation endpoint. The JSON reply fills an event banner pager,
 * a partner pager, a grid of navigation entries and two tool URLs. The same reply can start a
 * system-config download and an offline-resource service when the stored versions differ. Clicks
 * open other fragments through MainActivity.switchContent, and users without a stored login uid
 * are sent to the login fragment first. Fragments opened with this fragment as callback report
 * back through onCMBack, which either saves a chosen car and posts it to the add-car endpoint or
 * reloads the navigation data.
 */
package com.zalremex.gui.ui.service;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalremex.gui.CMApplication;
import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.adapter.CMServiceAdapter;
import com.zalremex.gui.adapter.circle_adapter.CMSssItemAdapter;
import com.zalremex.gui.adapter.circle_adapter.ImagePagerAdapter;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.cminterface.OnCmbackListener;
import com.zalremex.gui.http.CMHttpClient;
import com.zalremex.gui.http.CMHttpResponseHandler;
import com.zalremex.gui.mode.CarBrandItem;
import com.zalremex.gui.mode.CarDetails;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.sharedpreference.CMPreference;
import com.zalremex.gui.ui.carlist.CarManagerListFragment;
import com.zalremex.gui.ui.login.CMLoginFragment;
import com.zalremex.gui.ui.wo.CMSSFragment;
import com.zalremex.gui.ui.youhui.CMYouhuiFragment;
import com.zalremex.gui.utils.AppTools;
import com.zalremex.gui.utils.CMLog;
import com.zalremex.gui.utils.Util;
import com.zalremex.gui.view.AutoScrollViewPager.AutoScrollViewPager;
import com.zalremex.gui.view.CMGridView;
import com.zalremex.gui.view.CirclePageIndicator.CirclePageIndicator;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnCmbackListener so that the login, car-list and other fragments created with
 * getInstance(this) can hand results back to onCMBack.
 */
public class CMServiceFragment extends BaseFragment implements View.OnClickListener, OnCmbackListener {

	/**
	 * Cached root view; it stays null only until the first onCreateView, and it is reused on later
	 * calls so the loaded data survives view recreation.
	 */
	private View view = null;
	private Context context;
	private AutoScrollViewPager viewPager;
	private CirclePageIndicator pageIndicator;
	private ImagePagerAdapter imagePagerAdapter;
	/**
	 * Backing list of the banner adapter; each load clears and refills it in place so the adapter
	 * keeps pointing at the same list.
	 */
	private List<CarBrandItem> carBrandItems1;
	private CMGridView gridView;
	private CMServiceAdapter adapter = null;

	/**
	 * Grid entries: two fixed local entries first, then one entry per server navigation item.
	 */
	private List<CarDetails> list = null;
	/**
	 * Always exactly two tool entries after a successful load, index 0 from "baoyang" and index 1
	 * from "weizhang"; it stays null until then, which handleAction checks.
	 */
	private List<CarDetails> listDetails = null;
	/**
	 * Partner list backing sssItemAdapter, also cleared and refilled in place.
	 */
	private List<CarDetails> carDetails = null;

	private TextView tvCard;
	private CMLoginPreference loginPreference;

	private String moreYouhuiUrl;
	/**
	 * Target of the advert image click; set to null whenever the reply carries no advert image,
	 * which turns that click into a no-op.
	 */
	private String youhuiImageRedirectUrl;
	private CirclePageIndicator pageIndicatorSsss;
	private AutoScrollViewPager viewPagerSssss;
	private CMSssItemAdapter sssItemAdapter;
	private View llAddSSS;

	private CMPreference preference;
	private ImageView ivAdvertise;

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("Service"); // 统计页面
		MainActivity.getInstance().hideTableView(false, 2);
		// Registers this fragment as the activity's current content.
		MainActivity.getInstance().mContent = this;
		// Re-read on every resume, so a uid stored while another fragment was shown appears on
		// return.
		tvCard.setText(loginPreference.getLoginUid());
	}

	@Override
	public void onPause() {
		MobclickAgent.onPageEnd("Service");
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Later navigation checks context instanceof MainActivity, so navigation only happens when
		// the host activity is MainActivity.
		this.context = getActivity();
		loginPreference = new CMLoginPreference(context);
		preference = new CMPreference(context);
		CMApplication.getInstance().startLocation();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflation and the first load happen once; on later calls the cached view is detached
		// from its old parent, because Android rejects adding a view that already has a parent.
		if (null == view) {
			view = inflater.inflate(R.layout.cm_services, null);
			initView();
			getData();
		} else {
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
		}
		return view;
	}

	private void initView() {
		viewPager = (AutoScrollViewPager) view.findViewById(R.id.viewPagerService);
		viewPager.setFocusable(true);
		viewPager.setFocusableInTouchMode(true);
		viewPager.requestFocus();
		pageIndicator = (CirclePageIndicator) view.findViewById(R.id.autoPageIndicatorService);
		tvCard = (TextView) view.findViewById(R.id.tvCard);
		ivAdvertise = (ImageView) view.findViewById(R.id.ivAdvertise);
		ivAdvertise.setOnClickListener(this);

		view.findViewById(R.id.llMorehui).setOnClickListener(this);
		view.findViewById(R.id.llCard).setOnClickListener(this);
		view.findViewById(R.id.llSSSS).setOnClickListener(this);
		view.findViewById(R.id.llChaBaoyang).setOnClickListener(this);
		view.findViewById(R.id.llChaweizhang).setOnClickListener(this);

		gridView = (CMGridView) view.findViewById(R.id.cgGridView);
		// Keeps the grid from taking the initial focus that initView gives to the banner pager.
		gridView.setFocusable(false);
		gridView.setFocusableInTouchMode(true);

		viewPagerSssss = (AutoScrollViewPager) view.findViewById(R.id.viewPagerSssss);
		pageIndicatorSsss = (CirclePageIndicator) view.findViewById(R.id.autoPageIndicatorSsssss);
		llAddSSS = view.findViewById(R.id.llAddSSS);
		llAddSSS.setOnClickListener(this);

	}

	public void getData() {
		// Without a connection only a toast is shown; no request is sent and the earlier data
		// stays as it was.
		if (!AppTools.isNetConnected(context)) {
			Toast.makeText(context, getString(R.string.net_no_open_str), Toast.LENGTH_SHORT).show();
		} else {
			showDialog(context);
			// v2/service/navigation
			RequestParams params = new RequestParams();
			CMHttpClient.getInstance().post("v2/service/navigation", params, new CMHttpResponseHandler() {
				@Override
				public void onSuccess(int method, Header[] headers, byte[] data) {
					super.onSuccess(method, headers, data);
					try {
						// The dialog is closed before parsing, so a parse exception still leaves
						// it dismissed.
						dismissDialog();
						configData(new String(data));
					} catch (Exception e) {
						e.printStackTrace();
						// A parse error stops configData part way, so some views may already show
						// the new reply while the rest keep old content.
						CMLog.i("TAG", "=====Exception====" + e.getLocalizedMessage());
					}
				}

				@Override
				public void onFailure(int method, Header[] headers, byte[] data, Throwable throwable) {
					super.onFailure(method, headers, data, throwable);
					dismissDialog();
				}
			});
		}
	}

	/**
	 * Parses the navigation reply and updates every section of the screen. Any required key that
	 * is missing makes a get call throw JSONException and skips the remaining steps. The two
	 * version checks run before any list parsing, so they still fire when the data part is
	 * malformed.
	 */
	private void configData(String string) throws Exception {
		CMLog.i("TAG", "==========RESUTL=======" + string);
		JSONObject jsonObject = new JSONObject(string);
		JSONObject error = jsonObject.getJSONObject("error");
		// A code of 0 means success; any other code takes the error branch at the end.
		int code = error.getInt("code");
		if (code == 0) {
			JSONObject config = jsonObject.getJSONObject("config");
			// Both version checks run independently on every successful load.
			getConfigData(config.getInt("config_version"));
			getOffLineata(config.getInt("offline_version"), config.getString("resource_url"));
			if (null == carBrandItems1) {
				carBrandItems1 = new ArrayList<CarBrandItem>();
			} else {
				carBrandItems1.clear();
			}
			JSONObject data = jsonObject.getJSONObject("data");
			JSONArray jsonArray = data.getJSONArray("events");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject subObject = jsonArray.getJSONObject(i);
				// Field mapping the banner adapter reads: image_url goes to brandUrl, redirect_url
				// to brandName, title to carId.
				CarBrandItem item = new CarBrandItem();
				item.setBrandUrl(subObject.getString("image_url"));
				item.setBrandName(subObject.getString("redirect_url"));
				item.setCarId(subObject.getString("title"));
				carBrandItems1.add(item);
			}
			moreYouhuiUrl = data.getString("events_list_url");

			JSONArray array = data.getJSONArray("partners");
			if (null == carDetails) {
				carDetails = new ArrayList<CarDetails>();
			} else {
				carDetails.clear();
			}
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				CarDetails detaidddls = new CarDetails();
				detaidddls.setTime(object.getString("phone"));
				// The certified flag is stored as 1 for true and 0 for false.
				if (object.getBoolean("is_certified")) {
					detaidddls.setCertifacate(1);
				} else {
					detaidddls.setCertifacate(0);
				}
				detaidddls.setId(object.getString("partner_id"));
				detaidddls.setDesc(object.getString("address"));
				detaidddls.setAvartar(object.getString("logo"));
				detaidddls.setTitle(object.getString("partner_name"));
				detaidddls.setCategory(object.getString("service_phone_24"));
				detaidddls.setName(object.getString("events_url"));
				detaidddls.setProvinceName(object.getString("province_name"));
				detaidddls.setAcceptBook(object.getBoolean("accept_appointment"));
				carDetails.add(detaidddls);
			}

			// A fresh list each load; it is not bound to an adapter and is read only by
			// handleAction, by index.
			listDetails = new ArrayList<CarDetails>();
			JSONObject tools = data.getJSONObject("tools");
			JSONObject object1 = tools.getJSONObject("baoyang");
			CarDetails detaidddls = new CarDetails();
			detaidddls.setCertifacate(object1.getInt("event_type"));
			detaidddls.setDesc(object1.getString("url"));
			listDetails.add(detaidddls);

			JSONObject object2 = tools.getJSONObject("weizhang");
			CarDetails detaidddls1 = new CarDetails();
			detaidddls1.setCertifacate(object2.getInt("event_type"));
			detaidddls1.setDesc(object2.getString("url"));
			listDetails.add(detaidddls1);

			if (data.has("hot_event_center")) {
				JSONObject youhui = data.getJSONObject("hot_event_center");
				// The advert shows only when "img" is present, and then "link" is required too.
				if (youhui.has("img")) {
					ivAdvertise.setVisibility(View.VISIBLE);
					youhuiImageRedirectUrl = youhui.getString("link");
					ImageLoader.getInstance().displayImage(youhui.getString("img"), ivAdvertise);
				} else {
					youhuiImageRedirectUrl = null;
					ivAdvertise.setVisibility(View.GONE);
				}
			} else {
				ivAdvertise.setVisibility(View.GONE);
				youhuiImageRedirectUrl = null;
			}

			if (null == list) {
				list = new ArrayList<CarDetails>();
			} else {
				list.clear();
			}
			// Both local entries get certificate 100 and come first, so server navigation items
			// start at grid position 2; for example, three navigation items give five cells.
			CarDetails detaidddlsd = new CarDetails();
			detaidddlsd.setDesc(getString(R.string.yingjizhushou));
			detaidddlsd.setCertifacate(100);
			list.add(detaidddlsd);
			CarDetails detaidddlsds = new CarDetails();
			detaidddlsds.setDesc(getString(R.string.xinshoubibei));
			detaidddlsds.setCertifacate(100);
			list.add(detaidddlsds);

			JSONArray jsonArray1 = data.getJSONArray("navigation");
			for (int i = 0; i < jsonArray1.length(); i++) {
				JSONObject object = jsonArray1.getJSONObject(i);
				CarDetails detaidds = new CarDetails();
				detaidds.setCertifacate(object.getInt("event_type"));
				detaidds.setDesc(object.getString("readable"));
				detaidds.setCategory(object.getString("search_text"));
				detaidds.setAvartar(object.getString("icon"));
				detaidds.setTitle(object.getString("url"));
				list.add(detaidds);
			}
			// The banner adapter is created on the first load that has events; if the first load
			// had none, a later non-empty load creates it then.
			if (carBrandItems1.size() > 0) {
				if (null == imagePagerAdapter) {
					imagePagerAdapter = new ImagePagerAdapter(context, carBrandItems1, 1);
					viewPager.setInterval(1500);
					viewPager.setAutoScrollDurationFactor(2.0);
					viewPager.setSlideBorderMode(1);
					viewPager.setStopScrollWhenTouch(true);
					viewPager.setAdapter(imagePagerAdapter);
					pageIndicator.setCentered(false);
					pageIndicator.setInLoop(true);
					pageIndicator.setViewPager(viewPager);
				} else {
					imagePagerAdapter.notifyDataSetChanged();
				}
				viewPager.startAutoScroll();
			} else if (null != imagePagerAdapter) {
				imagePagerAdapter.notifyDataSetChanged();
			}
			// Unlike the banner, the partner adapter is created on the first successful load even
			// when the partner list is empty.
			if (null == sssItemAdapter) {
				sssItemAdapter = new CMSssItemAdapter(context, carDetails);
				viewPagerSssss.setInterval(1800);
				viewPagerSssss.setAutoScrollDurationFactor(2.0);
				viewPagerSssss.setSlideBorderMode(1);
				viewPagerSssss.setStopScrollWhenTouch(true);
				viewPagerSssss.setAdapter(sssItemAdapter);
				pageIndicatorSsss.setCentered(false);
				pageIndicatorSsss.setInLoop(true);
				pageIndicatorSsss.setViewPager(viewPagerSssss);
			} else {
				sssItemAdapter.notifyDataSetChanged();
			}
			// With no partners an add prompt replaces the pager; the page indicator is hidden in
			// both branches.
			if (carDetails.size() == 0) {
				llAddSSS.setVisibility(View.VISIBLE);
				viewPagerSssss.setVisibility(View.GONE);
				pageIndicatorSsss.setVisibility(View.GONE);
			} else {
				llAddSSS.setVisibility(View.GONE);
				viewPagerSssss.setVisibility(View.VISIBLE);
				pageIndicatorSsss.setVisibility(View.GONE);
				viewPagerSssss.startAutoScroll();
			}

			if (null == adapter) {
				// The grid adapter gets the fragment itself rather than the context.
				adapter = new CMServiceAdapter(this, list);
				gridView.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
		} else {
			// Error replies show the server message; code 9930101 additionally opens the login
			// fragment.
			String mesage = jsonObject.getJSONObject("error").getString("msg");
			showToast(context, mesage);
			if (code == 9930101) {
				if (context instanceof MainActivity) {
					CMLoginFragment fragment = CMLoginFragment.getInstance(this);
					((MainActivity) context).switchContent(fragment, true);
				}
			}
		}
	}

	/**
	 * Starts the offline service with the new version and URL when the stored version differs;
	 * this method itself does not store the new version.
	 */
	private void getOffLineata(int offlineVersion, String url) {
		int version = loginPreference.getGloaleOffLineVersion();
		if (version != offlineVersion) {
			MainActivity.getInstance().startOffLineService(offlineVersion, url);
		}
	}

	// 获取配置文件
	protected void getConfigData(final int config_version) {
		// Fetches config only when the stored version differs; a successful reply is stored whole
		// together with the version, while failures store nothing, so the next load tries again.
		int version = loginPreference.getGloaleConfigVersion();
		if (version != config_version) {
			RequestParams params = new RequestParams();
			CMHttpClient.getInstance().post("v2/config/system", params, new CMHttpResponseHandler() {
				@Override
				public void onSuccess(int method, Header[] headers, byte[] data) {
					super.onSuccess(method, headers, data);
					try {
						JSONObject jsonObject = new JSONObject(new String(data));
						JSONObject jsonObject1 = jsonObject.getJSONObject("error");
						int code = jsonObject1.getInt("code");
						if (code == 0) {
							loginPreference.setGloaleConfig(config_version, jsonObject.toString());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Each call returns a new fragment with no arguments.
	 */
	public static CMServiceFragment getInstance() {
		return new CMServiceFragment();
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		// moreYouhuiUrl is still null if no load has succeeded yet, and it is passed on as is.
		case R.id.llMorehui:
			if (context instanceof MainActivity) {
				MobclickAgent.onEvent(context, "MoreYouhui");
				CMYouhuiFragment fragment = CMYouhuiFragment.getInstance();
				Bundle bundle = new Bundle();
				bundle.putString("url", moreYouhuiUrl);
				fragment.setArguments(bundle);
				((MainActivity) context).switchContent(fragment, true);
			}
			break;
		case R.id.ivAdvertise:
			// Ignored when Util.isEmpty reports the redirect URL empty, which is the case after a
			// reply without an advert image.
			if (!Util.isEmpty(youhuiImageRedirectUrl)) {
				if (context instanceof MainActivity) {
					MobclickAgent.onEvent(context, "MoreYouhui");
					CMYouhuiFragment fragment = CMYouhuiFragment.getInstance();
					Bundle bundle = new Bundle();
					bundle.putString("url", youhuiImageRedirectUrl);
					fragment.setArguments(bundle);
					((MainActivity) context).switchContent(fragment, true);
				}
			}
			break;
		case R.id.llChaBaoyang:
			MobclickAgent.onEvent(context, "Baoyang");
			handleAction(0);
			break;
		case R.id.llChaweizhang:
			MobclickAgent.onEvent(context, "Weizhang");
			handleAction(1);
			break;
		// llSSSS and llAddSSS behave the same way: login first when no uid is stored, otherwise
		// the CMSSFragment.
		case R.id.llSSSS:
			if (context instanceof MainActivity) {
				if (Util.isEmpty(loginPreference.getLoginUid())) {
					CMLoginFragment fragment = CMLoginFragment.getInstance(this);
					((MainActivity) context).switchContent(fragment, true);
				} else {
					CMSSFragment fragment = CMSSFragment.getInstance(this);
					((MainActivity) context).switchContent(fragment, true);
				}
			}
			break;
		case R.id.llAddSSS:
			if (context instanceof MainActivity) {
				if (Util.isEmpty(loginPreference.getLoginUid())) {
					CMLoginFragment fragment = CMLoginFragment.getInstance(this);
					((MainActivity) context).switchContent(fragment, true);
				} else {
					CMSSFragment fragment = CMSSFragment.getInstance(this);
					((MainActivity) context).switchContent(fragment, true);
				}
			}
			break;
		}

	}

	/**
	 * The argument is 0 for the "baoyang" tool and 1 for "weizhang", matching the order
	 * listDetails is built in. Without a login uid it opens login. If no load has succeeded yet,
	 * it starts a reload instead of navigating, so the user has to tap again once the data
	 * arrives.
	 */
	private void handleAction(int i) {
		if (Util.isEmpty(loginPreference.getLoginUid())) {
			if (context instanceof MainActivity) {
				CMLoginFragment fragment = CMLoginFragment.getInstance(this);
				((MainActivity) context).switchContent(fragment, true);
			}
		} else {
			if (null == listDetails) {
				getData();
			} else if (context instanceof MainActivity) {
				CarManagerListFragment fragment = CarManagerListFragment.getInstance(this);
				Bundle bundle = new Bundle();
				bundle.putInt("index", i);
				// The tool URL was stored in desc by configData.
				bundle.putString("url", listDetails.get(i).getDesc());
				fragment.setArguments(bundle);
				((MainActivity) context).switchContent(fragment, true);
			}
		}
	}

	@Override
	public void onCMBack(Bundle bundle) {
		// Index 1000 marks a car-selection result; a null bundle or any other bundle just reloads
		// the navigation data.
		if (bundle != null && bundle.containsKey("index") && bundle.getInt("index") == 1000) {
			try {
				String car_url = bundle.getString("car_url");
				String carName = bundle.getString("carBrand");
				String model_id = bundle.getString("model_id");
				String series_id = bundle.getString("series_id");
				String brand_id = bundle.getString("brand_id");

				RequestParams params = new RequestParams();
				params.put("model_id", model_id);
				String url = "v2/user/add_car";
				// The chosen brand, series, model, URL and name are saved before the request, so
				// they remain stored even when adding the car fails.
				preference.setChooseBrandName(bundle.getString("brandName"));
				preference.setChooseCarBrandId(brand_id);
				preference.setChooseCarSeriesId(series_id);
				preference.setChooseCarModeId(model_id);
				preference.setCarUrl(car_url);
				preference.setChooseCarName(carName);
				CMLog.i("TAG", "==========PARAMS============" + params.toString());
				CMHttpClient.getInstance().post(url, params, new CMHttpResponseHandler() {
					@Override
					public void onSuccess(int method, Header[] headers, byte[] data) {
						super.onSuccess(method, headers, data);
						try {
							CMLog.i("TAG", "======ADDCAR------------" + new String(data));
							JSONObject jsonObject = new JSONObject(new String(data));
							int code = jsonObject.getJSONObject("error").getInt("code");
							if (code == 0) {
								// When the bundle has "isChange", the car id comes from the
								// bundle's "id" string; otherwise it comes from the id the server
								// returns.
								if (bundle.containsKey("isChange")) {
									preference.setChooseCarId(Integer.parseInt(bundle.getString("id")));
								} else {
									preference.setChooseCarId(jsonObject.getJSONObject("data").getInt("id"));
								}
								// The add-car reply carries a config version, which repeats the
								// version check and may download the system config again.
								getConfigData(jsonObject.getJSONObject("data").getInt("config_version"));
							} else {
								showToast(context, jsonObject.getJSONObject("error").getString("msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int method, Header[] headers, byte[] data, Throwable throwable) {
						// A failed add-car request only runs the base handler; nothing is shown to
						// the user.
						super.onFailure(method, headers, data, throwable);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else
			getData();
	}

}
