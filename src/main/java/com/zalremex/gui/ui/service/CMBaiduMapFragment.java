/*
 * Shows a Baidu map of places near the user's saved location that match a keyword category, paging
 * through nearby-search results with the next and previous buttons. onCreate builds the embedded
 * map fragment and the POI search, onCreateView inflates the layout once and reuses it, and
 * onResume either starts the first search or redraws results already held. Each search result
 * replaces answersMap with CarDetails entries, and drawableMap clears the map and plots one marker
 * per entry. Tapping a marker shows a popup whose click opens a route fragment for that place. The
 * isLoading flag blocks a new search until onGetPoiResult has answered the previous one.
 */
package com.zalremex.gui.ui.service;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.poi.PoiSortType;
import com.baidu.mapapi.utils.DistanceUtil;
import com.zalremex.gui.CMApplication;
import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.mode.CarDetails;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.utils.AppTools;
import com.zalremex.gui.utils.CMLog;
import com.zalremex.gui.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class CMBaiduMapFragment extends BaseFragment implements View.OnClickListener, OnGetPoiSearchResultListener {
	private PoiSearch				poiSearch;
	private BaiduMap				mBaidumap;
	private FragmentManager			manager;
	private Context					context;
	private SupportMapFragment		map;
	private CMLoginPreference		loginPreference;
	private TextView				tvTitleContent;
	private Button					btPre;
	private List<CarDetails>		answersMap			= null;
	/**
	 * Marker icons are loaded once per fragment; getImageSource picks one of the three for every
	 * marker.
	 */
	private BitmapDescriptor		bdParking			= BitmapDescriptorFactory.fromResource(R.drawable.parking);
	private BitmapDescriptor		bdICon				= BitmapDescriptorFactory.fromResource(R.drawable.icon_marka);
	private BitmapDescriptor		bdIConJiayou		= BitmapDescriptorFactory.fromResource(R.drawable.oil);
	/**
	 * Current result page. It starts at -1 so the first getData call increments it to page 0.
	 */
	private int						indexPageMap		= -1;
	private InfoWindow				mInfoWindow;
	private String					title;
	private String					category;
	/**
	 * Used only to build the range shown in the title text, not passed to the search.
	 */
	private int						count				= 10;
	/**
	 * Set true before each search and false in onGetPoiResult. Access goes through the
	 * synchronized accessors.
	 */
	private boolean					isLoading			= false;
	private Button					btNext;
	/**
	 * True only after a NO_ERROR result, so getNextData does nothing until a page has loaded
	 * successfully.
	 */
	private boolean					hasNextHuifu		= false;
	/**
	 * Set when onCreateView hands back the cached view, telling onResume to redraw the kept list
	 * instead of searching.
	 */
	private boolean					isOnCreate			= false;
	private View					view				= null;

	/**
	 * Used by the system when it restores the fragment. The title and category are read back from
	 * the arguments in onCreate.
	 */
	public CMBaiduMapFragment() {
		super();
	}

	/**
	 * Arguments come through the constructor and are kept in the fragment arguments so they survive
	 * a restore.
	 */
	public CMBaiduMapFragment(String title, String category) {
		super();
		this.title = title;
		this.category = category;
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("category", category);
		setArguments(args);
	}

	public synchronized void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}

	public synchronized boolean isLoading() {
		return isLoading;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			title = getArguments().getString("title");
			category = getArguments().getString("category");
		}
		context = getActivity();
		loginPreference = new CMLoginPreference(context);
		// The initial camera has no tilt and zoom level 13. Compass and zoom controls are hidden.
		MapStatus ms = new MapStatus.Builder().overlook(0).zoom(13).build();
		BaiduMapOptions bo = new BaiduMapOptions().mapStatus(ms).compassEnabled(false).zoomControlsEnabled(false);
		map = SupportMapFragment.newInstance(bo);
		manager = getChildFragmentManager();
		// 创建poisearch实例
		poiSearch = PoiSearch.newInstance();
		// 设置搜索回调监听
		poiSearch.setOnGetPoiSearchResultListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root view is inflated once and reused. Android forbids adding a view that already
		// has a parent, so it is detached from its old container first.
		if (view == null) {
			view = inflater.inflate(R.layout.cm_baidu_map, container, false);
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
		btNext.setSelected(true);
		btPre = (Button) view.findViewById(R.id.btPre);
		btPre.setOnClickListener(this);
		tvTitleContent = (TextView) view.findViewById(R.id.tvTitleContent);
		// The map fragment is placed inside this fragment's layout through the child manager.
		// onResume later reads its BaiduMap.
		manager.beginTransaction().replace(R.id.map, map, "map_fragment").commit();
	}

	/**
	 * Searches only when no results are held, so calling it repeatedly does not advance the page.
	 */
	public void getDataByChangeWay() {
		if (answersMap == null || answersMap.size() == 0) {
			getData();// 重新初始化数据
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mBaidumap = map.getBaiduMap();
		mBaidumap.setMyLocationConfigeration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL,
				true, null));
		mBaidumap.setMyLocationEnabled(true);
		// After a view reuse, the held results are redrawn 400 ms later without a new search.
		// Otherwise a search starts only when the list is empty and the fragment is visible.
		if (isOnCreate) {
			isOnCreate = false;
			if (!isHidden()) {
				view.postDelayed(new Runnable() {
					public void run() {
						if (answersMap != null) {
							drawableMap(answersMap);
						}
					}
				}, 400);
			}
		} else if (!isHidden()) {
			if (answersMap == null || answersMap.size() == 0) {
				getData();// 重新初始化数据
			}
		}
	}

	/**
	 * The selected state marks the last direction pressed. It changes even when no search runs,
	 * for example when offline or while loading.
	 */
	public void onClick(View arg0) {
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
			default:
				break;
		}
	}

	protected void getPreData() {
		if (!AppTools.isNetConnected(context)) {
			Toast.makeText(context, getString(R.string.net_no_open_str), Toast.LENGTH_SHORT).show();
		} else {
			if (!isLoading()) {
				setLoading(true);
				// Steps back one page and clamps at zero. For example, index 2 becomes 1, and
				// index 0 becomes -1 and is reset to 0, so pressing previous on the first page
				// searches page 0 again.
				indexPageMap--;
				if (indexPageMap <= 0) {
					indexPageMap = 0;
				}
				showDialog(context);
				if (answersMap == null) {
					answersMap = new ArrayList<CarDetails>();
				}
				// The centre is the saved latitude and longitude, parsed from preference strings;
				// Double.parseDouble throws if they are missing or not numeric. Results lie within
				// 50000 metres, nearest first.
				poiSearch.searchNearby(new PoiNearbySearchOption()
						.location(
								new LatLng(Double.parseDouble(loginPreference.getLatitude()), Double
										.parseDouble(loginPreference.getLongtitude()))).keyword(category).radius(50000)
						.sortType(PoiSortType.distance_from_near_to_far).pageNum(indexPageMap));

				CMLog.i("TAG", "=============PRE====" + indexPageMap);
			}
		}
	}

	private void getData() {
		if (!AppTools.isNetConnected(context)) {
			Toast.makeText(context, getString(R.string.net_no_open_str), Toast.LENGTH_SHORT).show();
		} else {
			if (!isLoading()) {
				setLoading(true);
				// The first call moves -1 to page 0, and each later call advances one page. The
				// index is changed before the answer arrives, whether or not the search succeeds.
				indexPageMap++;
				showDialog(context);
				if (answersMap == null) {
					answersMap = new ArrayList<CarDetails>();
				}
				poiSearch.searchNearby(new PoiNearbySearchOption()
						.location(
								new LatLng(Double.parseDouble(loginPreference.getLatitude()), Double
										.parseDouble(loginPreference.getLongtitude()))).keyword(category).radius(50000)
						.sortType(PoiSortType.distance_from_near_to_far).pageNum(indexPageMap));

				CMLog.i("TAG", "=============PRE====" + indexPageMap);
			}
		}
	}

	/**
	 * Moves forward only when the last result was a success.
	 */
	protected void getNextData() {
		if (hasNextHuifu) {
			getData();
		}
	}

	@Override
	public void onGetPoiDetailResult(PoiDetailResult result) {
		// 获取Place详情页检索结果
		if (result.error != SearchResult.ERRORNO.NO_ERROR) {
			showToast(context, "暂无数据");
		}
	}

	@Override
	public void onGetPoiResult(PoiResult result) {
		// The list is emptied before the result is checked. After a failed search it stays empty,
		// so the next onResume searches again.
		if (answersMap == null) {
			answersMap = new ArrayList<CarDetails>();
		} else {
			answersMap.clear();
		}
		// The dialog and the loading flag are reset on every path, including the early return
		// below.
		dismissDialog();
		setLoading(false);
		hasNextHuifu = false;
		// Error codes other than NO_ERROR, RESULT_NOT_FOUND and AMBIGUOUS_KEYWORD leave the list
		// empty with no message.
		if (result == null || result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
			showToast(context, "暂无数据");
			return;
		}
		if (result.error == SearchResult.ERRORNO.NO_ERROR) {
			hasNextHuifu = true;
			LatLng mLatLong = new LatLng(Double.parseDouble(loginPreference.getLatitude()),
					Double.parseDouble(loginPreference.getLongtitude()));
			CMLog.i("TAG", mLatLong.latitude + "==D=D=D=============" + mLatLong.longitude);
			List<PoiInfo> poiInfos = result.getAllPoi();
			for (int i = 0; i < poiInfos.size(); i++) {
				PoiInfo poiInfo = poiInfos.get(i);
				LatLng latLng = poiInfo.location;
				String name = poiInfo.name;
				String phone = poiInfo.phoneNum;
				String address = poiInfo.address;
				CarDetails answer = new CarDetails();
				answer.setTitle(name);
				answer.setCertifacate(10);
				answer.setDesc(address);
				// Straight-line distance from the saved location to the place, turned into display
				// text by Util.getFormatDistance.
				double distance = DistanceUtil.getDistance(mLatLong, latLng);
				answer.setTime(Util.getFormatDistance(distance));
				answer.setAvartar(phone);
				// CarDetails fields are reused to carry place data. The category field holds
				// "lat,lng", which getOverlayOptions parses back and the popup click passes on as
				// "latlang".
				answer.setCategory(latLng.latitude + "," + latLng.longitude);
				answer.setQid(title);
				answersMap.add(answer);
			}
			drawableMap(answersMap);
		} else if (result.error == SearchResult.ERRORNO.AMBIGUOUS_KEYWORD) {
			showToast(context, "暂无数据");
		}
	}

	protected void drawableMap(List<CarDetails> carDetails) {
		// An empty list leaves the map as it was, including earlier markers.
		if (carDetails.size() != 0) {
			if (mBaidumap != null) {
				mBaidumap.clear();
			}
			initOverlay(carDetails);
		}
	}

	private BitmapDescriptor getImageSource(String title) {
		// The icon depends on the fragment's category keyword, not on the title argument, so all
		// markers on one map share an icon.
		if (category.contains("停车")) {
			return bdParking;
		} else if (category.contains("加油")) {
			return bdIConJiayou;
		} else {
			return bdICon;
		}
	}

	protected void initOverlay(final List<CarDetails> carDetails) {
		CMLog.i("TAG", "carDetails-------------" + carDetails.size());
		// The heading shows the range of the current page. For example, indexPageMap 2 with count
		// 10 gives "第21 - 30家" followed by the category.
		tvTitleContent
				.setText("第" + (count * (indexPageMap < 0 ? 0 : indexPageMap) + 1) + " - " + (indexPageMap + 1) * count
						+ "家" + category);
		OverlayManager manager = new OverlayManager(mBaidumap) {

			@Override
			public boolean onPolylineClick(Polyline arg0) {
				return false;
			}

			@Override
			public boolean onMarkerClick(Marker arg0) {
				return false;
			}

			@Override
			public List<OverlayOptions> getOverlayOptions() {
				List<OverlayOptions> list = new ArrayList<OverlayOptions>();
				for (int i = 0; i < carDetails.size(); i++) {
					CarDetails details = carDetails.get(i);
					String detailCategory = details.getCategory();
					// Entries without a location, or whose location does not split into exactly
					// two parts, get no marker.
					if (!Util.isEmpty(detailCategory)) {
						String[] llocation = details.getCategory().split(",");
						if (llocation.length == 2) {
							LatLng llA = new LatLng(Double.parseDouble(llocation[0]), Double
									.parseDouble(llocation[1]));
							OverlayOptions ooA = new MarkerOptions().position(llA).icon(getImageSource(details
									.getTitle())).title(i + "").draggable(false);
							list.add(ooA);
						}
					}
				}
				return list;
			}
		};
		mBaidumap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			public boolean onMarkerClick(Marker arg0) {
				Button button = new Button(CMApplication.getInstance());
				button.setBackgroundResource(R.drawable.popup);
				button.setTextColor(Color.parseColor("#67000000"));
				String markerTitle = arg0.getTitle();
				// Indices past the end of the list return false, so the tap is left to the map's
				// default handling.
				int index = Integer.parseInt(markerTitle);
				if (index >= carDetails.size()) {
					return false;
				}
				CarDetails details = carDetails.get(index);
				final String location = details.getCategory();
				final String title = details.getTitle();
				button.setText(title);
				InfoWindow.OnInfoWindowClickListener listener = new InfoWindow.OnInfoWindowClickListener() {
					public void onInfoWindowClick() {
						// The route fragment opens only when the host activity is MainActivity. It
						// receives the place name and its "lat,lng" string.
						if (context instanceof MainActivity) {
							CMDriveLineFragment fragment = CMDriveLineFragment.getInstance();
							Bundle args = new Bundle();
							args.putString("title", title);
							args.putString("latlang", location);
							fragment.setArguments(args);
							((MainActivity) context).switchContent(fragment, true);
						}
					}
				};
				LatLng ll = arg0.getPosition();
				// The popup is drawn from the button and placed at the marker's position with a y
				// offset of -47.
				mInfoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(button), ll, -47, listener);
				mBaidumap.showInfoWindow(mInfoWindow);
				return true;
			}
		});
		// The user's dot is placed at the saved location with a fixed direction of 100 on every
		// redraw.
		MyLocationData locData = new MyLocationData.Builder()
				.direction(100)
				.latitude(Double.parseDouble(loginPreference.getLatitude()))
				.longitude(Double.parseDouble(loginPreference.getLongtitude())).build();
		mBaidumap.setMyLocationData(locData);
		// Markers are added first so that zoomToSpan can fit the camera around them.
		manager.addToMap();
		manager.zoomToSpan();
	}

	/**
	 * Builds the fragment with the title and category stored in its arguments.
	 */
	public static CMBaiduMapFragment getInstance(String title, String category) {
		return new CMBaiduMapFragment(title, category);
	}
}
