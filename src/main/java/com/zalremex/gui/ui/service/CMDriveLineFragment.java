/*
 * Shows driving routes from the position saved in the login preferences to a coordinate passed in
 * the arguments, on an embedded map with up to three selectable route rows. onCreate parses the
 * arguments and builds the map fragment, onCreateView wires the views, the route search and the
 * start and end nodes, and onResume starts the driving search. The result callback stores the
 * routes in routeLines, fills the rows and selects the first one. Each later row tap recolours the
 * rows and redraws the chosen route through driveLine. The search object must exist from
 * onCreateView before onResume uses it.
 */
package com.zalremex.gui.ui.service;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.SupportMapFragment;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.utils.Util;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class CMDriveLineFragment extends BaseFragment implements View.OnClickListener,OnGetRoutePlanResultListener{
	private Context context;
	/**
	 * lat and lang hold the destination latitude and longitude as text, split from the
	 * comma-separated "latlang" argument.
	 */
	private String title,lat,lang;
	private SupportMapFragment map;
	private FragmentManager manager;
	private BaiduMap mBaidumap;
	
	/**
	 * Three route rows; controlLine shows shuxian1 only together with row two and shuxian2 only
	 * together with row three.
	 */
	private View llLine1,llLine2,llLine3;
	private TextView tvTime1,tvYongdu1,tvTime2,tvYongdu2,tvTime3,tvYongdu3;
	private CMLoginPreference preference;
	private View topView1,shuxian1;
	private View topView2,shuxian2;
	private View topView3;
	
	// 浏览路线节点相关
    private PlanNode stNode ;
    private PlanNode enNode ;
    /**
     * Routes from the last successful search, or null after a failed one; driveLine reads it by
     * row index.
     */
    private List<DrivingRouteLine> routeLines;
    // 搜索相关
    private RoutePlanSearch mSearch = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		Bundle bundle = getArguments();
		// The argument must look like "lat,lng": a missing bundle or key, or a value without a
		// comma, throws here.
		title = bundle.getString("title");
		String latlang = bundle.getString("latlang");
		lat = latlang.split(",")[0];
		lang = latlang.split(",")[1];
		preference = new CMLoginPreference(context);
		
		// The map starts flat at zoom level 15 with no compass or zoom buttons; it is only
		// attached to the layout in initView.
		MapStatus mapStatus = new MapStatus.Builder().overlook(0).zoom(15).build();
		BaiduMapOptions options = new BaiduMapOptions().mapStatus(mapStatus).compassEnabled(false).zoomControlsEnabled(false);
		map = SupportMapFragment.newInstance(options);
		manager = getChildFragmentManager();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.cm_drive_line, null);
		initView(view);
		return view;
	}
	
	@Override
	public void onResume() {
		// Page timing for analytics, ended in onPause.
		MobclickAgent.onPageStart("DriveLine");  
		MainActivity.getInstance().mContent = this;
		MainActivity.getInstance().hideTableView(true, 0);		
		super.onResume();
		
		// The search runs again on every resume, so coming back to this fragment refreshes the
		// routes and resets the selection to the first row.
		mBaidumap = map.getBaiduMap();
		mBaidumap.setMyLocationEnabled(true);
		// 发起检索请求
        mSearch.drivingSearch((new DrivingRoutePlanOption())
                .policy(DrivingRoutePlanOption.DrivingPolicy.ECAR_AVOID_JAM).trafficPolicy(DrivingRoutePlanOption.DrivingTrafficPolicy.ROUTE_PATH_AND_TRAFFIC)
                .from(stNode)
                .to(enNode));
	}
	
	@Override
	public void onPause() {
		MobclickAgent.onPageEnd("DriveLine"); 
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivABack:
			getFragmentManager().popBackStack();
			break;
		case R.id.llLine1:
			changeIndex(0);
			break;
		case R.id.llLine2:
			changeIndex(1);
			break;
		case R.id.llLine3:
			changeIndex(2);
			break;
		}
	}
	
	private void initView(View view){
		view.findViewById(R.id.ivABack).setOnClickListener(this);
		((TextView)view.findViewById(R.id.tvTitle)).setText(title);
		// Puts the map fragment prepared in onCreate into the layout through the child manager
		// under the tag "map_fragment".
		manager.beginTransaction().replace(R.id.map, map, "map_fragment").commit();
		 
	    // 初始化搜索模块，注册事件监听
	    mSearch = RoutePlanSearch.newInstance();
        // Results arrive in onGetDrivingRouteResult, since this fragment is the listener.
        mSearch.setOnGetRoutePlanResultListener(this);
        
        // Both saved coordinates must parse as doubles, or parseDouble throws and the view is not
        // built.
        stNode = PlanNode.withLocation(new LatLng(Double.parseDouble(preference.getLatitude()),Double.parseDouble(preference.getLongtitude())));
		enNode = PlanNode.withLocation(new LatLng(Double.parseDouble(lat),Double.parseDouble(lang)));
		
		llLine1 = view.findViewById(R.id.llLine1);
		llLine1.setOnClickListener(this);
		topView1 = view.findViewById(R.id.ivLL1);
		tvYongdu1 = (TextView) view.findViewById(R.id.tvYongdu1);
		tvTime1 = (TextView) view.findViewById(R.id.tvTime1);
		
		llLine2 = view.findViewById(R.id.llLine2);
		llLine2.setOnClickListener(this);
		topView2 = view.findViewById(R.id.ivLL2);
		tvYongdu2 = (TextView) view.findViewById(R.id.tvYongdu2);
		tvTime2 = (TextView) view.findViewById(R.id.tvTime2);
		
		llLine3 = view.findViewById(R.id.llLine3);
		llLine3.setOnClickListener(this);
		topView3 = view.findViewById(R.id.ivLL3);
		tvYongdu3 = (TextView) view.findViewById(R.id.tvYongdu3);
		tvTime3 = (TextView) view.findViewById(R.id.tvTime3);
		shuxian1 = view.findViewById(R.id.ll1);
		shuxian2 = view.findViewById(R.id.ll2);
	}
	
	public static CMDriveLineFragment getInstance(){
		return new CMDriveLineFragment();
	}
	
	/**
	 * Shows as many route rows as there are routes, together with the separators that go with
	 * them.
	 */
	private void controlLine(int count){
		if(count == 1){
			shuxian1.setVisibility(View.GONE);
			shuxian2.setVisibility(View.GONE);
			llLine1.setVisibility(View.VISIBLE);
			llLine2.setVisibility(View.GONE);
			llLine3.setVisibility(View.GONE);
		}else if(count == 2){
			shuxian1.setVisibility(View.VISIBLE);
			shuxian2.setVisibility(View.GONE);
			llLine1.setVisibility(View.VISIBLE);
			llLine2.setVisibility(View.VISIBLE);
			llLine3.setVisibility(View.GONE);
		}else if(count == 3){
			shuxian1.setVisibility(View.VISIBLE);
			shuxian2.setVisibility(View.VISIBLE);
			llLine1.setVisibility(View.VISIBLE);
			llLine2.setVisibility(View.VISIBLE);
			llLine3.setVisibility(View.VISIBLE);
		}else if(count == 0){
			// With no routes only the rows are hidden and the separators keep their last
			// visibility; counts above 3 match no branch and change nothing.
			llLine1.setVisibility(View.GONE);
			llLine2.setVisibility(View.GONE);
			llLine3.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Colours the selected row's top bar and its adjacent separators orange and the rest grey. For
	 * index 1 both separators turn orange; for index 2 only shuxian2 does. The chosen route is
	 * then drawn.
	 */
	private void changeIndex(int index){
		if(index == 0){
			topView1.setBackgroundColor(Color.parseColor("#ed9700"));
			shuxian1.setBackgroundColor(Color.parseColor("#ed9700"));
			topView2.setBackgroundColor(Color.parseColor("#eeeeee"));
			shuxian2.setBackgroundColor(Color.parseColor("#eeeeee"));
			topView3.setBackgroundColor(Color.parseColor("#eeeeee"));
		}else if(index == 1){
			topView1.setBackgroundColor(Color.parseColor("#eeeeee"));
			shuxian1.setBackgroundColor(Color.parseColor("#ed9700"));
			topView2.setBackgroundColor(Color.parseColor("#ed9700"));
			shuxian2.setBackgroundColor(Color.parseColor("#ed9700"));
			topView3.setBackgroundColor(Color.parseColor("#eeeeee"));
		}else{
			topView1.setBackgroundColor(Color.parseColor("#eeeeee"));
			shuxian1.setBackgroundColor(Color.parseColor("#eeeeee"));
			topView2.setBackgroundColor(Color.parseColor("#eeeeee"));
			shuxian2.setBackgroundColor(Color.parseColor("#ed9700"));
			topView3.setBackgroundColor(Color.parseColor("#ed9700"));
		}
		driveLine(index);
	}
	
	 @Override
	    public void onGetWalkingRouteResult(WalkingRouteResult result) {
	    }

	    @Override
	    public void onGetTransitRouteResult(TransitRouteResult result) {
	    }

	    @Override
	    public void onGetDrivingRouteResult(DrivingRouteResult result) {
	    	// Any failed or empty result clears the rows and routeLines, so later taps draw
	    	// nothing.
	    	if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
	        	showToast(context, "抱歉，未找到结果");
	        	controlLine(0);
	        	routeLines = null;
	        	return;
	        }
	        if (result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR){
	        	routeLines = null;
	        	controlLine(0);
	        }
	        if (result.error == SearchResult.ERRORNO.NO_ERROR) {
	        	routeLines = result.getRouteLines();
	        	int size = routeLines.size();
	        	controlLine(size);
	        	
	        	// Only the first three routes fill rows; any further routes stay in routeLines
	        	// with no row.
	        	for(int i=0;i<size;i++){
	        		DrivingRouteLine route = routeLines.get(i);
	        		if(i == 0){
	        			String time = Util.getFormatTimeString(route.getDuration());
	        			String distance = Util.getFormatDistanceKm(route.getDistance());
	        			tvTime1.setText(time+"\n"+distance);
	        			String yongdu = getFormatYongDu(route);
	        			tvYongdu1.setText(yongdu);
	        		}else if(i == 1){
	        			String time = Util.getFormatTimeString(route.getDuration());
	        			String distance = Util.getFormatDistanceKm(route.getDistance());
	        			tvTime2.setText(time+"\n"+distance);
	        			String yongdu = getFormatYongDu(route);
	        			tvYongdu2.setText(yongdu);
	        		}else if(i == 2){
	        			String time = Util.getFormatTimeString(route.getDuration());
	        			String distance = Util.getFormatDistanceKm(route.getDistance());
	        			tvTime3.setText(time+"\n"+distance);
	        			String yongdu = getFormatYongDu(route);
	        			tvYongdu3.setText(yongdu);
	        		}
	        	}
	        	// Selecting row 0 also draws the first route on the map.
	        	changeIndex(0);
	        }
	    }
	    
	    private void driveLine(int index){
	    	// Clearing first keeps a single route on the map; index must be below
	    	// routeLines.size().
	    	mBaidumap.clear();
	        if(routeLines != null){
	        	DrivingRouteLine route = routeLines.get(index);
	        	DrivingRouteOverlay overlay = new MyDrivingRouteOverlay(mBaidumap);
	            // The overlay itself handles taps on its markers.
	            mBaidumap.setOnMarkerClickListener(overlay);
	            overlay.setData(route);
	            overlay.addToMap();
	            overlay.zoomToSpan();
	        }
	    }
	    
	    // 按每段路况中拥堵的比例估算拥堵距离
	    private String getFormatYongDu(DrivingRouteLine route){
	    	// Sums over all steps the share of each step's traffic entries above 1, times the
	    	// step's distance in metres. For example, a 600 m step with traffic [1,2,3] has 2 of 3
	    	// entries above 1 and adds 396 m. Steps with no traffic list add nothing.
	    	List<DrivingRouteLine.DrivingStep> stepList = route.getAllStep();
	    	int count = 0;
	    	int distance1 = 0;
	    	for(DrivingRouteLine.DrivingStep step:stepList){
	    		int distance = step.getDistance();
	    		int[] trafficList = step.getTrafficList();
	    		if(trafficList == null) {
	    			distance1 +=0;
	    			continue;
	    		}
	    		int stepCount = 0;
	    		for(int i=0;i<trafficList.length;i++){
	    			if(trafficList[i] > 1){
	    				count++;
	    				stepCount++;
	    			}
	    		}
	    		// Integer division happens before the conversion to double, so the share is
	    		// truncated to whole percent: 2*100/3 gives 66, not 66.67.
	    		double temp = stepCount*100/trafficList.length;
	    		// The compound assignment truncates the sum back to int metres.
	    		distance1 +=distance*(temp/100);
	    	}
	    	String yongdu = "";
	    	// count covers congested entries across every step, so any single congested entry
	    	// gives the congestion text rather than the free-flow text.
	    	if(count<=0){
	    		yongdu = "畅通";
	    	}else{
	    		yongdu = "拥堵"+Util.getFormatDistanceKm(distance1);
	    	}
	    	return yongdu;
	    }
	    
	  //定制RouteOveraly
	    private class MyDrivingRouteOverlay extends DrivingRouteOverlay {

	        public MyDrivingRouteOverlay(BaiduMap baiduMap) {
	            super(baiduMap);
	        }

	        /**
	         * Replaces the overlay's default start and end markers with the app's own drawables.
	         */
	        @Override
	        public BitmapDescriptor getStartMarker() {
	            return BitmapDescriptorFactory.fromResource(R.drawable.icon_st);
	        }

	        @Override
	        public BitmapDescriptor getTerminalMarker() {
	            return BitmapDescriptorFactory.fromResource(R.drawable.icon_en);
	        }
	    }

	  			
	@Override
	public void onStart() {		
		super.onStart();
	}
	
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
	}	

	@Override
	public void onStop() {	
		super.onStop();
	}

	@Override
	public void onDestroy() {		
		super.onDestroy();
	}		
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
