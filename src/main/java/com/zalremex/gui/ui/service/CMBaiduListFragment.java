/*
 * Runs paged nearby searches with the Baidu POI search and shows the results in a pull-to-refresh
 * list. getData requests the next page around the coordinates stored in the login preferences,
 * using the category as keyword. onGetPoiResult then appends each returned POI as a CarDetails row
 * with its formatted distance. Pulling down restarts at page 0 through getPullData; pulling up
 * asks for another page only if the last reply succeeded. The isLoading flag is set before each
 * request and cleared in the callback, so getData starts no new search while one is pending.
 */
package com.zalremex.gui.ui.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.poi.PoiSortType;
import com.baidu.mapapi.utils.DistanceUtil;
import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.adapter.CMParkingAdapter;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.mode.CarDetails;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.sharedpreference.CMPreference;
import com.zalremex.gui.ui.addcar.CMAddcarFragment;
import com.zalremex.gui.utils.AppTools;
import com.zalremex.gui.utils.CMLog;
import com.zalremex.gui.utils.Util;
import com.zalremex.gui.view.pulltorefrsh.PullToRefreshBase;
import com.zalremex.gui.view.pulltorefrsh.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class CMBaiduListFragment extends BaseFragment implements OnGetPoiSearchResultListener {

	private View		view = null;

	// 刷新控件
	private PullToRefreshListView			lvCommon;
	private CMParkingAdapter	adapter = null;
	/**
	 * Backing list of the adapter; rows are appended in place, so it must stay the object the
	 * current adapter was built with.
	 */
	private List<CarDetails>		answers = null;

	/**
	 * Page of the last request; -1 means none yet, so the next increment in getData requests page
	 * 0.
	 */
	private int		indexPage = -1;

	/**
	 * Read and written only through the synchronized accessors: set in getData, cleared in
	 * onGetPoiResult.
	 */
	private boolean	isLoading = false;
	public synchronized void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}
	public synchronized boolean isLoading() {
		return isLoading;
	}

	/**
	 * True only after a reply with NO_ERROR; getNextData fetches another page only while it is
	 * set.
	 */
	private boolean hasNextHuifu = false;

	// 选择汽车
	private TextView tvChooseTitleView;
	private ImageView		carView;
	private TextView		tvCarName;
	private View			lllGenggai;

	private Context context;
	private CMLoginPreference loginPreference;
	private CMPreference preference;

	private PoiSearch poiSearch;

	private String title;
	private String category;

	public CMBaiduListFragment() {
	}

	/**
	 * Also stores the values as arguments, so onCreate can read them back when the fragment is
	 * recreated through the empty constructor.
	 */
	public CMBaiduListFragment(String title, String category) {
		this.title = title;
		this.category = category;
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("category", category);
		setArguments(args);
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
		preference = new CMPreference(context);

		// One search object per fragment; replies arrive through this fragment's listener methods.
		poiSearch = PoiSearch.newInstance();
		poiSearch.setOnGetPoiSearchResultListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (view == null) {
			view = inflater.inflate(R.layout.cm_baidu_list, container, false);
			initView();
			getPullData();
			return view;
		} else {
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			return view;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// On resume, a visible list refetches only when it has no rows yet.
		if(!isHidden())
			if(answers == null || answers.size() == 0)
				getPullData();
	}

	/**
	 * Called by the parent after its child transaction. It builds a header that opens the car
	 * picker and shows either a prompt or the chosen car. It then installs a new empty list and
	 * adapter, which drops rows from any earlier reply.
	 */
	@SuppressLint("InflateParams")
	public void addHeader(final CMBaiduFragment fragmentParent) {
		View view = LayoutInflater.from(context).inflate(R.layout.cm_parking_header, null);
		tvChooseTitleView = (TextView) view.findViewById(R.id.tvChooseBrand);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (context instanceof MainActivity) {
					CMAddcarFragment fragment = CMAddcarFragment.getInstance(fragmentParent);
					((MainActivity) context).switchContent(fragment, true);
				}
			}
		});
		lllGenggai = view.findViewById(R.id.lllGenggai);
		carView = (ImageView) view.findViewById(R.id.carView);
		tvCarName = (TextView) view.findViewById(R.id.tvCarName);

		String carUrl = preference.getCarUrl();
		// Without a stored car image URL the prompt shows; with one, the car image and name
		// replace it.
		if (Util.isEmpty(carUrl)) {
			tvChooseTitleView.setVisibility(View.VISIBLE);
			lllGenggai.setVisibility(View.GONE);
		} else {
			CMLog.i("TAG", "===========ADD=D=D============"+ preference.getChooseCarName());
			tvChooseTitleView.setVisibility(View.GONE);
			lllGenggai.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(carUrl, carView);
			tvCarName.setText(preference.getChooseCarName());
		}

		lvCommon.getRefreshableView().addHeaderView(view);

		answers = new ArrayList<CarDetails>();
		adapter = new CMParkingAdapter(context, answers);
		lvCommon.setAdapter(adapter);
	}

	private void getData() {
		// Without a network only a toast is shown, and the page index does not advance.
		if (!AppTools.isNetConnected(context)) {
			Toast.makeText(context, getString(R.string.net_no_open_str), Toast.LENGTH_SHORT).show();
		} else if(!isLoading()) {
			setLoading(true);
			// Advanced before the request: -1 becomes 0 on the first call, 0 becomes 1 on the next
			// pull-up.
			indexPage++;

			showDialog(context);
			// Latitude and longitude are stored as strings and parsed here for the search centre;
			// results are sorted nearest first.
			poiSearch.searchNearby((new PoiNearbySearchOption())
					.location(new LatLng(Double.parseDouble(loginPreference.getLatitude()), Double.parseDouble(loginPreference.getLongtitude())))
					.keyword(category)
					.radius(50000)
					.sortType(PoiSortType.distance_from_near_to_far)
					.pageNum(indexPage)
					);

			CMLog.i("TAG", "=============page===="+indexPage);
		}
	}

	/**
	 * Restarts paging: the index goes back to -1 and the list is cleared, so the next request is
	 * page 0. While a search is loading, it does nothing, since getData would ignore the request.
	 */
	protected void getPullData() {
		if (isLoading())
			return;
		indexPage = -1;
		if(answers != null) {
			answers.clear();
			adapter.notifyDataSetChanged();
		}
		getData();
	}

	private void initView() {
		lvCommon = (PullToRefreshListView) view.findViewById(R.id.lvCommon);
		lvCommon.setMode(PullToRefreshBase.Mode.BOTH);
		lvCommon.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				getPullData();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				getNextData();
			}
		});
	}

	private void getNextData() {
		if(hasNextHuifu) {
			getData();
		} else {
			 // Even with no further page the pull-up indicator has to be closed, so refresh
			 // completion runs after a 200 ms delay together with a toast.
			 lvCommon.postDelayed(new Runnable() {
				@Override
				public void run() {
					lvCommon.onRefreshComplete();
					showToast(context, "暂无数据");
				}
			}, 200);
		}
	}

	@Override
	public void onGetPoiDetailResult(PoiDetailResult result) {
		if (result.error != SearchResult.ERRORNO.NO_ERROR) {
			showToast(context, "暂无数据");
		}
	}

	@Override
	public void onGetPoiResult(PoiResult result) {
		// The dialog, loading flag and refresh state are reset before any check, so every reply,
		// including a failed one, allows the next request.
		dismissDialog();
		setLoading(false);
		lvCommon.onRefreshComplete();

		if(answers == null)
			answers = new ArrayList<CarDetails>();

		// Cleared first so an empty or failed reply stops further pull-up paging.
		hasNextHuifu = false;
		if (result == null || result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
			showToast(context, "暂无数据");
			return;
		} else if (result.error == SearchResult.ERRORNO.NO_ERROR) {

			hasNextHuifu = true;
			// Distances are measured from the stored position as read when the reply arrives.
			LatLng mLatLong = new LatLng(Double.parseDouble(loginPreference.getLatitude()), Double.parseDouble(loginPreference.getLongtitude()));
			CMLog.i("TAG", mLatLong.latitude+"==D=D=D============="+mLatLong.longitude);

			List<PoiInfo> poiInfos = result.getAllPoi();
			for (int i = 0; i < poiInfos.size(); i++) {
				PoiInfo poiInfo = poiInfos.get(i);
				LatLng latLng = poiInfo.location;
				String name = poiInfo.name;
				String phone = poiInfo.phoneNum;
				String address = poiInfo.address;

				CarDetails answer = new CarDetails();
				answer.setTitle(name);
				// The row fields carry POI data: the phone goes in the avatar field, "lat,lng" in
				// the category field and the screen title in the qid.
				answer.setCertifacate(10);
				answer.setDesc(address);
				double distance = DistanceUtil.getDistance(mLatLong, latLng);
				answer.setTime(Util.getFormatDistance(distance));
				answer.setAvartar(phone);
				answer.setCategory(latLng.latitude+","+latLng.longitude);
				answer.setQid(title);
				answers.add(answer);
			}

			// Adapter is still null when addHeader has not run, so the list gets its adapter here
			// on the first successful reply.
			if (adapter == null) {
				adapter = new CMParkingAdapter(context, answers);
				lvCommon.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
		} else if (result.error == SearchResult.ERRORNO.AMBIGUOUS_KEYWORD) {
			// Other error codes show no toast.
			showToast(context, "暂无数据");
		}
	}

	public static CMBaiduListFragment getInstance(String title, String category){
		return new CMBaiduListFragment(title, category);
	}

}
