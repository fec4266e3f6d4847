/*
 * Shows, on a Baidu map, the partner 4S shops for the user's chosen car brand, one page at a time,
 * and a header with the chosen car. getData and getPreData post a page request built from the
 * stored brand and location. configData parses the reply into answersMap, and drawableMap and
 * initOverlay redraw the markers and the page-range title. The previous and next buttons move
 * indexPage, while the isLoading flag blocks overlapping requests until an HTTP callback clears
 * it. changeDataByCallBack stores a newly picked car, restarts paging at page one and saves the
 * car to the server; tapping a marker opens an info window that leads to that partner's detail
 * fragment.
 */
package com.zalremex.gui.ui.ssmap;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.SupportMapFragment;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.OverlayManager;
import com.zalremex.gui.CMApplication;
import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.http.CMHttpClient;
import com.zalremex.gui.http.CMHttpResponseHandler;
import com.zalremex.gui.mode.CarDetails;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.sharedpreference.CMPreference;
import com.zalremex.gui.ui.addcar.CMAddcarFragment;
import com.zalremex.gui.ui.login.CMLoginFragment;
import com.zalremex.gui.ui.renzheng.CMRenzhengFragment;
import com.zalremex.gui.ui.service.CMSSSSListFragment;
import com.zalremex.gui.utils.AppTools;
import com.zalremex.gui.utils.CMLog;
import com.zalremex.gui.utils.Util;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ssss模块
 * 
 */
public class CMSSMapFragment extends BaseFragment implements View.OnClickListener {
	private BaiduMap mBaidumap;
	private LayoutInflater layoutInflater;
	private SupportMapFragment map;
	private FragmentManager manager;
	/**
	 * Partners of the page shown last; it is replaced only when a reply holds at least one
	 * partner, and it is redrawn as-is when the view is re-created.
	 */
	private List<CarDetails> answersMap = null;
	private Context context;
	/**
	 * Page number of the last request. It starts at 0 so that the first getData asks for page 1,
	 * and getPreData never lets it fall below 1.
	 */
	private int indexPage = 0;
	/**
	 * hasNextHuifu is true when the last successful reply had a non-empty partner list; it gates
	 * the next button and picks the title text.
	 */
	private boolean isLoading = false, hasNextHuifu = false;
	private CMPreference preference;
	/**
	 * Brand name used for the last request, compared against the stored choice in
	 * getDataByChangeWay to detect a brand change.
	 */
	private String vendorName;
	private TextView tvTitleContent;
	private ImageView ivImageView;
	private InfoWindow mInfoWindow;
	private CMLoginPreference loginPreference;
	private View view = null;
	private View lllGenggai = null;
	private TextView tvChooseBrand, tvCarName;
	private ImageView carView;
	private Button btNext;
	/**
	 * Passed on to every fragment opened from here; it stays null when the no-argument constructor
	 * is used.
	 */
	private CMSSSSListFragment cmssFragment;
	
	private Button btPre;
	public CMSSMapFragment(CMSSSSListFragment fragment) {
		this.cmssFragment = fragment;
	}

	public CMSSMapFragment() {
	}
	
	public static CMSSMapFragment getInstance(CMSSSSListFragment fragment){
		return new CMSSMapFragment(fragment);
	}

	/**
	 * The icon always comes from the stored car url in preferences, whatever is passed in. With no
	 * url, or when the view snapshot yields null or throws, it falls back to the bundled ssssbg
	 * drawable, so every marker always gets an icon.
	 */
	private BitmapDescriptor getImageSource(String url) {
		BitmapDescriptor bitmap = null;
		try {
			url = preference.getCarUrl();
			if (Util.isEmpty(url)) {
				bitmap = BitmapDescriptorFactory.fromResource(R.drawable.ssssbg);
			} else {
				// Inflates a small layout holding one ImageView, loads the car image into it and
				// turns the whole view into the marker bitmap.
				View view = layoutInflater.inflate(R.layout.car_icon_view, null);
				ImageView iv = (ImageView) view.findViewById(R.id.ivImageViewIcon);

				ImageLoader.getInstance().displayImage(url, iv);
				bitmap = BitmapDescriptorFactory.fromView(view);

				if (bitmap == null) {
					bitmap = BitmapDescriptorFactory.fromResource(R.drawable.ssssbg);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			CMLog.i("TAG", "========BRAND=======Logo=----Exception----" + url);
			bitmap = BitmapDescriptorFactory.fromResource(R.drawable.ssssbg);
		}

		return bitmap;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		preference = new CMPreference(context);
		loginPreference = new CMLoginPreference(context);

		vendorName = preference.getChooseBrandName();

		// The map starts flat (overlook 0) at zoom 13 with the compass and zoom controls hidden;
		// the map fragment is only attached later, in initView.
		MapStatus ms = new MapStatus.Builder().overlook(0).zoom(13).build();
		BaiduMapOptions bo = new BaiduMapOptions().mapStatus(ms)
				.compassEnabled(false)// 设置指南针是否显示
				.zoomControlsEnabled(false);// 设置是否显示缩放控件

		map = SupportMapFragment.newInstance(bo);
		manager = this.getChildFragmentManager();
		layoutInflater = LayoutInflater.from(context);
	}

	/**
	 * Synchronized so that the button handlers and the HTTP callbacks read and write the busy flag
	 * under one lock.
	 */
	public synchronized void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}

	public synchronized boolean isLoading() {
		return isLoading;
	}

	/**
	 * Set when onCreateView reuses an existing view, so onResume redraws the stored data instead
	 * of fetching again.
	 */
	private boolean isOnCreate = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept across view re-creation. On reuse it must be detached from its
		// old parent first, because Android refuses to add a view that already has a parent.
		if (view == null) {
			view = inflater.inflate(R.layout.cm_ssss_baidu_map, container, false);
			initView();
		} else {
			isOnCreate = true;
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
		}
		return view;
	}

	private void initView() {
		btNext = (Button) view.findViewById(R.id.btNext);
		btNext.setOnClickListener(this);
		// Next starts out selected, so the selection pair shows which direction was requested
		// last.
		btNext.setSelected(true);
		initHeader();
		ivImageView = (ImageView) view.findViewById(R.id.ivImageView);
		btPre = (Button) view.findViewById(R.id.btPre);
		btPre.setOnClickListener(this);
		tvTitleContent = (TextView) view.findViewById(R.id.tvTitleContent);
		// Placing the map fragment in the R.id.map container with a tag lets the child manager
		// hold it; onResume later takes the BaiduMap from it.
		manager.beginTransaction().replace(R.id.map, map, "map_fragment").commit();
	}

	private void initHeader() {
		// A tap anywhere on the root view opens the add-car screen, but only when hosted by
		// MainActivity.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if(context instanceof MainActivity){
					CMAddcarFragment fragment = CMAddcarFragment.getInstance(cmssFragment);
					((MainActivity)context).switchContent(fragment, true);
				}
			}
		});
		lllGenggai = view.findViewById(R.id.lllGenggai);
		tvChooseBrand = (TextView) view.findViewById(R.id.tvChooseBrand);
		carView = (ImageView) view.findViewById(R.id.carView);
		tvCarName = (TextView) view.findViewById(R.id.tvCarName);

		// With no stored car url the "choose brand" prompt shows; otherwise the car image and name
		// replace it.
		String url = preference.getCarUrl();
		if (Util.isEmpty(url)) {
			tvChooseBrand.setVisibility(View.VISIBLE);
			lllGenggai.setVisibility(View.GONE);
		} else {
			CMLog.i("TAG", "===========ADD=D=D============" + preference.getChooseCarName());
			tvChooseBrand.setVisibility(View.GONE);
			lllGenggai.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(url, carView);
			tvCarName.setText(preference.getChooseCarName());
		}
	}
	
	/**
	 * Refreshes the header from preferences, then fetches only when nothing is loaded or the
	 * stored brand differs from vendorName. For example, with vendorName "A" and stored brand "B",
	 * paging resets and page 1 of "B" is fetched; when vendorName is empty, the new name is only
	 * adopted and no fetch is made.
	 */
	public void getDataByChangeWay(){
		String url = preference.getCarUrl();
		if (Util.isEmpty(url)) {
			tvChooseBrand.setVisibility(View.VISIBLE);
			lllGenggai.setVisibility(View.GONE);
		} else {
			CMLog.i("TAG", "===========ADD=D=D============" + preference.getChooseCarName());
			tvChooseBrand.setVisibility(View.GONE);
			lllGenggai.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(url, carView);
			tvCarName.setText(preference.getChooseCarName());
		}
		
		if (answersMap == null || answersMap.size() == 0) {
			getData();
		} else {
			if (!Util.isEmpty(vendorName) && !vendorName.equals(preference.getChooseBrandName())) {
				vendorName = preference.getChooseBrandName();
				indexPage = 0;
				getData();
			} else {
				vendorName = preference.getChooseBrandName();
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		 // The BaiduMap is fetched again on each resume, which also restores it after clearMap.
		 mBaidumap = map.getBaiduMap();
		 mBaidumap.setMyLocationConfigeration(new MyLocationConfiguration(
	                MyLocationConfiguration.LocationMode.NORMAL, true, null));//设置定位图层配置信息，只有先允许定位图层后设置定位图层配置信息才会生效，参见 setMyLocationEnabled(boolean)
		 mBaidumap.setMyLocationEnabled(true);
		// A reused view redraws the kept list after a 400 ms delay; a fresh view fetches only when
		// the fragment is visible and nothing is loaded yet.
		if (isOnCreate) {
			isOnCreate = false;
			if (!isHidden()) {
				
				view.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						drawableMap(answersMap);
					}
				}, 400);
			}
		} else {
			if (!isHidden()) {
				if (answersMap == null || answersMap.size() == 0) {
					getData();
				}
			}
		}
		
	}

	@Override
	public void onClick(View arg0) {
		// Each request is started first, then the button pair is re-selected, even when the
		// request was skipped because of no network or a request in flight.
		switch (arg0.getId()) {
		case R.id.btNext:
			getNextData();
			btPre.setSelected(false);
			btNext.setSelected(true);
			break;
		case R.id.btPre:
			getPreData();
			btPre.setSelected(true);
			btNext.setSelected(false);
			break;
		}
	}

	/**
	 * Steps back one page. From page 1, the decrement gives 0, which is raised to 1, so page 1 is
	 * simply requested again.
	 */
	protected void getPreData() {

		if (!AppTools.isNetConnected(context)) {

			Toast.makeText(context, getString(R.string.net_no_open_str), Toast.LENGTH_SHORT).show();
		} else {

			if (!isLoading()) {
				setLoading(true);
				// The page moves before the request is sent, so a failed request still leaves
				// indexPage on the new page.
				indexPage--;
				if (indexPage < 1) {
					indexPage = 1;
				}
				showDialog(context);

				String url = "v2/partner/search";

				if (answersMap == null) {
					answersMap = new ArrayList<CarDetails>();

				}
				RequestParams params = new RequestParams();
				params.put("page", indexPage);
				// Unlike getData, this reads the stored brand without updating vendorName.
				params.put("vendor_name", preference.getChooseBrandName());
				params.put("type", 1);
				String lat = loginPreference.getLatitude();
				String lon = loginPreference.getLongtitude();
				// The coordinate is sent as "lat,lon", and only when both stored values are
				// non-empty.
				if (!Util.isEmpty(lat) && !Util.isEmpty(lon)) {
					String jingweidu = lat + "," + lon;
					params.put("coordinate", jingweidu);
				}
				CMLog.i("TAG", "========" + params.toString());

				CMHttpClient.getInstance().post(url, params, new CMHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						super.onSuccess(statusCode, headers, responseBody);
						try {
							// The busy flag is cleared before parsing, so a parse exception, which
							// is caught and logged here, still leaves new requests possible.
							setLoading(false);
							dismissDialog();
							configData(new String(responseBody));
						} catch (Exception e) {
							e.printStackTrace();
							CMLog.i("TAG", "===onSuccess=====Exception=======" + e.getLocalizedMessage());
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						super.onFailure(statusCode, headers, responseBody, error);
						dismissDialog();
						setLoading(false);
						CMLog.i("TAG", "====onFailure====configData=======" + error.getLocalizedMessage());
					}
				});

			}
		}
	}

	/**
	 * Advances one page and requests it; does nothing while a request is in flight, and shows a
	 * toast when the network is down.
	 */
	private void getData() {
		if (!AppTools.isNetConnected(context)) {

			Toast.makeText(context, getString(R.string.net_no_open_str), Toast.LENGTH_SHORT).show();
		} else {

			if (!isLoading()) {
				setLoading(true);

				indexPage++;
				showDialog(context);

				String url = "v2/partner/search";

				RequestParams params = new RequestParams();
				params.put("page", indexPage);
				// vendorName is updated here so that getDataByChangeWay later compares against the
				// brand actually requested.
				vendorName = preference.getChooseBrandName();
				params.put("vendor_name", vendorName);
				params.put("type", 1);
				String lat = loginPreference.getLatitude();
				String lon = loginPreference.getLongtitude();
				if (!Util.isEmpty(lat) && !Util.isEmpty(lon)) {
					String jingweidu = lat + "," + lon;
					params.put("coordinate", jingweidu);
				}
				CMLog.i("TAG", "========" + params.toString());

				CMHttpClient.getInstance().post(url, params, new CMHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						super.onSuccess(statusCode, headers, responseBody);
						try {
							setLoading(false);
							dismissDialog();
							configData(new String(responseBody));
						} catch (Exception e) {
							e.printStackTrace();
							CMLog.i("TAG", "===onSuccess=====Exception=======" + e.getLocalizedMessage());
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						super.onFailure(statusCode, headers, responseBody, error);
						dismissDialog();
						setLoading(false);
						CMLog.i("TAG", "====onFailure====configData=======" + error.getLocalizedMessage());
					}
				});

			}
		}
	}

	/**
	 * Expects {"error":{"code",...},"data":{"partners":[...]}}. Code 0 parses the partners; code
	 * 11111 is ignored silently; any other code shows error.msg, and 9930101 also opens the login
	 * screen.
	 */
	private void configData(String responseBody) throws Exception {
		CMLog.i("TAG", "========configData=======" + responseBody);
		JSONObject jsonObject = new JSONObject(responseBody);

		JSONObject errorObject = jsonObject.getJSONObject("error");
		int code = errorObject.getInt("code");
		if (code == 0) {
			JSONObject objectData = jsonObject.getJSONObject("data");
			if (answersMap == null) {
				answersMap = new ArrayList<CarDetails>();
			}

			JSONArray categoryArr = objectData.getJSONArray("partners");

			// An empty page keeps the previous list and marks that no more results exist, so the
			// old markers are redrawn under the "no more" title.
			if (categoryArr.length() == 0) {
				hasNextHuifu = false;
			} else {
				hasNextHuifu = true;
				answersMap.clear();
			}
			for (int i = 0, length = categoryArr.length(); i < length; i++) {
				JSONObject o4s = categoryArr.getJSONObject(i);
				CarDetails answer = new CarDetails();
				answer.setId(o4s.getString("partner_id"));
				answer.setName(o4s.getString("name"));
				if (o4s.getBoolean("is_certified")) {
					answer.setCertifacate(1);
				} else {
					answer.setCertifacate(0);
				}
				// The brand logo is stored in the provinceName field and is also shown in the
				// header image; marker icons are taken from preferences instead.
				String brand_logo = o4s.getString("brand_logo");
				answer.setProvinceName(brand_logo);
				if(!Util.isEmpty(brand_logo)){

					ImageLoader.getInstance().displayImage(brand_logo, ivImageView);
				}
				answer.setAvartar(o4s.getString("logo"));// logo
				answer.setDesc(o4s.getString("distance"));// 距您多少米
				answer.setTime(o4s.getString("address"));// 地址
				// The coordinate string is kept in the category field and split into latitude and
				// longitude by initOverlay.
				answer.setCategory(o4s.getString("coordinate"));// 坐标

				answersMap.add(answer);

			}

			drawableMap(answersMap);
		} else if (code != 11111) {
			String mesage = errorObject.getString("msg");
			showToast(context, mesage);
			if (code == 9930101) {
				if (context instanceof MainActivity) {
					CMLoginFragment fragment = CMLoginFragment.getInstance(cmssFragment);
					((MainActivity) context).switchContent(fragment, true);
				}
			}

		}
	}

	/**
	 * Next is only possible after a reply that had partners.
	 */
	protected void getNextData() {

		if (hasNextHuifu) {
			getData();
		}

	}

	/**
	 * Clears every overlay and info window before drawing again; any exception from drawing is
	 * only printed.
	 */
	protected void drawableMap(List<CarDetails> carDetails) {
		try {
			if (mBaidumap != null) {
				mBaidumap.clear();
			}
			initOverlay(carDetails);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void initOverlay(List<CarDetails> carDetails) {
		CMLog.i("TAG", "carDetails-------------" + carDetails.size());
		// The range assumes 20 partners per page: with indexPage 3 and 20 partners the title reads
		// 41 to 60, and with indexPage 1 and 7 partners it reads 1 to 7.
		if (hasNextHuifu) {
			int pagesBefore = indexPage - 1;
			if (pagesBefore < 0) {
				pagesBefore = 0;
			}
			tvTitleContent.setText("第 " + (pagesBefore * 20 + 1) + "- " + (pagesBefore * 20 + carDetails.size()) + "家4S店");
		} else {
			tvTitleContent.setText("暂无更多4S店");
		}
		// 添加覆盖物
		OverlayManager manager = new OverlayManager(mBaidumap) {

			@Override
			public boolean onPolylineClick(Polyline polyline) {
				return false;
			}

			@Override
			public boolean onMarkerClick(Marker marker) {
				return false;
			}

			@Override
			public List<OverlayOptions> getOverlayOptions() {
				List<OverlayOptions> list = new ArrayList<OverlayOptions>();
				// The marker title stores the loop index i, not the position in the options list.
				// This keeps the click handler's lookup in carDetails right even when entries with
				// a missing or malformed coordinate are skipped.
				for (int i = 0; i < carDetails.size(); i++) {
					CarDetails details = carDetails.get(i);
					String csds = details.getCategory();
					if (!Util.isEmpty(csds)) {

						String[] llocation = details.getCategory().split(",");
						// Only "lat,lon" strings with exactly two parts become markers; a part
						// that is not numeric throws, and the exception ends up in drawableMap's
						// catch.
						if (llocation.length == 2) {
							LatLng llA = new LatLng(Double.parseDouble(llocation[0]), Double.parseDouble(llocation[1]));
							OverlayOptions ooA = new MarkerOptions().position(llA)
									.icon(getImageSource(details.getProvinceName())).title("" + i).draggable(false);
							list.add(ooA);
						}
					}

				}
				return list;
			}
		};

		// One listener for the whole map; it is replaced each time the overlays are redrawn, so it
		// always indexes the current list.
		mBaidumap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				Button button = new Button(CMApplication.getInstance());

				button.setBackgroundResource(R.drawable.popup);
				button.setTextColor(Color.parseColor("#67000000"));
				String markerIndex = marker.getTitle();
				// Parses the title back into the index set in getOverlayOptions.
				CarDetails details = carDetails.get(Integer.parseInt(markerIndex));
				final String title = details.getName();
				final String id = details.getId();
				button.setText(title);
				InfoWindow.OnInfoWindowClickListener listener = null;
				listener = new InfoWindow.OnInfoWindowClickListener() {
					public void onInfoWindowClick() {
						if(context instanceof MainActivity){
							CMRenzhengFragment fragment = CMRenzhengFragment.getInstance(cmssFragment);
							Bundle args = new Bundle();
							// The partner id travels under the "url" key, together with an extra
							// fixed flag, to the detail fragment.
							args.putString("url",id);
							args.putString("fuckAdd","111");
							fragment.setArguments(args);
							((MainActivity)context).switchContent(fragment, true);
						}
					}
				};
				LatLng ll = marker.getPosition();
				// The info window sits 47 pixels above the marker position, and tapping it opens
				// the detail screen.
				mInfoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(button), ll, -47, listener);
				mBaidumap.showInfoWindow(mInfoWindow);
				return true;
			}
		});

		// 未取得定位时不设置定位数据，避免异常导致覆盖物无法添加
		String lat = loginPreference.getLatitude();
		String lon = loginPreference.getLongtitude();
		if (!Util.isEmpty(lat) && !Util.isEmpty(lon)) {
			MyLocationData locData = new MyLocationData.Builder()
	        // 此处设置开发者获取到的方向信息，顺时针0-360
	        .direction(100).latitude(Double.parseDouble(lat))
	        .longitude(Double.parseDouble(lon)).build();
	        mBaidumap.setMyLocationData(locData);
		}

		// Overlays are added only after the click listener and location data are set, then the
		// camera zooms to fit all markers.
		manager.addToMap(); // 添加到地图
		manager.zoomToSpan();// 移动到指定区域
	}
	/**
	 * Applies a car picked elsewhere. A bundle with "isChange" edits an existing car through
	 * v2/user/edit with a JSON config; without it, v2/user/add_car gets only model_id. The stored
	 * brand changes before getData runs, so the new search already uses it.
	 */
	public void changeDataByCallBack(final Bundle bundle) {
		try {
		String car_url = bundle.getString("car_url");
		String carName = bundle.getString("carBrand");
		final String model_id = bundle.getString("model_id");
		String series_id = bundle.getString("series_id");
		String brand_id = bundle.getString("brand_id");
		
		RequestParams params = new RequestParams();
		String url;
		if (bundle.containsKey("isChange")) {
			url = "v2/user/edit";
			JSONObject array = new JSONObject();
			array.put("brand_id", Integer.parseInt(brand_id));
			array.put("series_id", Integer.parseInt(series_id));
			array.put("model_id", Integer.parseInt(model_id));
			// The car name is split on spaces: "A B C" gives brand_name "A" and series_name "B".
			// With fewer than two words, or non-numeric ids, the outer catch stops the method
			// before the UI or the preferences change.
			array.put("brand_name", carName.split(" ")[0]);
			array.put("series_name", carName.split(" ")[1]);
			array.put("car_id", Integer.parseInt(bundle.getString("id")));
			array.put("brand_logo", car_url);
			params.put("config",array);

		} else {
			url = "v2/user/add_car";
			params.put("model_id", model_id);

		}

		lllGenggai.setVisibility(View.VISIBLE);
		tvChooseBrand.setVisibility(View.GONE);
		tvCarName.setText(carName);
		// Removes the placeholder background so that the loaded car image shows alone.
		carView.setBackgroundResource(0);
		ImageLoader.getInstance().displayImage(car_url, carView);

		preference.setChooseCarBrandId(brand_id);
		preference.setChooseCarSeriesId(series_id);
		preference.setChooseCarModeId(model_id);
		preference.setChooseBrandName(bundle.getString("brandName"));
		preference.setCarUrl(car_url);
		preference.setChooseCarName(carName);
		CMLog.i("TAG", "========choose=======" + bundle.getString("brandName"));

		// Drops the old results and markers, and indexPage is then reset to 0 so that getData
		// requests page 1 of the new brand.
		if (answersMap == null) {
			answersMap = new ArrayList<CarDetails>();
		} else {
			answersMap.clear();
			if (mBaidumap != null) {
				mBaidumap.clear();
			}
		}
		indexPage = 0;
		vendorName = preference.getChooseBrandName();

		// The search goes out before the add/edit request, so both run at the same time; getData
		// does nothing if a search is already in flight.
		getData();

		CMLog.i("TAG", "==========PARAMS============" + params.toString());

		CMHttpClient.getInstance().post(url, params, new CMHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				super.onSuccess(statusCode, headers, responseBody);
				try {
					CMLog.i("TAG", "======ADDCAR------------" + new String(responseBody));
					JSONObject jsonObject = new JSONObject(new String(responseBody));
					JSONObject errorObj = jsonObject.getJSONObject("error");
					int code = errorObj.getInt("code");
					if (code == 0) {
						// On success the chosen car id is stored: the edited car's id from the
						// bundle, or the id the server returns for a newly added car.
						if (bundle.containsKey("isChange")) {
							CMLog.i("TAG", "==============aadddddddddddd========");
							preference.setChooseCarId(Integer.parseInt(bundle.getString("id")));
						} else {
							CMLog.i("TAG", "========sssssss======aadddddddddddd========");

							preference.setChooseCarId(jsonObject.getJSONObject("data").getInt("id"));
						}

					} else {
						String message = errorObj.getString("msg");
						showToast(context ,message);
						

					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);

			}
		});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only drops the reference; drawableMap then skips clearing, and the next onResume fetches the
	 * map again from the map fragment.
	 */
	public void clearMap() {
		mBaidumap = null;
	}
	
}
