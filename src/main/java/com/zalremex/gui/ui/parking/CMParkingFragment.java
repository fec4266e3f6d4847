/*
 * Shows a paged, pull-to-refresh list of partners for the category passed in as "title" and
 * "event_type". getData posts the page number, the chosen brand name, the type and any saved
 * coordinates to "v2/partner/search". configData appends each returned partner to the shared
 * answers list that CMParkingAdapter displays. When the title contains "4S" or "4s", a header
 * shows the chosen car and opens CMAddcarFragment. That picker reports back through onCMBack,
 * which saves the selection, reloads from page 1 and posts the car to the server. The isLoading
 * flag allows one search request at a time, and indexPage and hasNextHuifu drive the paging.
 */
package com.zalremex.gui.ui.parking;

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
import com.zalremex.gui.adapter.CMParkingAdapter;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.cminterface.OnCmbackListener;
import com.zalremex.gui.http.CMHttpClient;
import com.zalremex.gui.http.CMHttpResponseHandler;
import com.zalremex.gui.mode.CarDetails;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.sharedpreference.CMPreference;
import com.zalremex.gui.ui.addcar.CMAddcarFragment;
import com.zalremex.gui.ui.login.CMLoginFragment;
import com.zalremex.gui.utils.AppTools;
import com.zalremex.gui.utils.CMLog;
import com.zalremex.gui.utils.Util;
import com.zalremex.gui.view.pulltorefrsh.PullToRefreshBase;
import com.zalremex.gui.view.pulltorefrsh.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CMParkingFragment extends BaseFragment implements View.OnClickListener, OnCmbackListener{

	private Context context = null;
	private View view = null;
	private TextView tvTitleView;
	private PullToRefreshListView lvCommon;
	private CMParkingAdapter adapter = null;
	/**
	 * Holds the last page requested. getData increments it before sending, so a value of 0 makes
	 * the next request ask for page 1.
	 */
	private int indexPage = 0;
	private String title = null;
	private String event_type;
	/**
	 * Set to true in getData and cleared in both search callbacks; the accessors are synchronized
	 * because they are called from the HTTP callbacks.
	 */
	public synchronized void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}
	public synchronized boolean isLoading(){
		return isLoading;
	}
	private boolean isLoading = false;
	/**
	 * True when the last page returned at least one partner. Pull-up requests another page only
	 * while it is true, so an empty page ends the paging.
	 */
	private boolean hasNextHuifu = false;
	private TextView tvChooseTitleView, tvCarName;
	private ImageView carView;
	private CMPreference preference = null;
	private View lllGenggai;
	private CMLoginPreference loginPreference;
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FuwuItem");
		MainActivity.getInstance().mContent = this;
		MainActivity.getInstance().hideTableView(true, 0);
	}
	
	@Override
	public void onPause() {
		MobclickAgent.onPageEnd("FuwuItem");
		super.onPause();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		Bundle bundle = getArguments();
		loginPreference = new CMLoginPreference(context);
		preference = new CMPreference(context);
		// The title fills the title bar, is copied into each item's qid, and decides whether the
		// car header is added.
		title = bundle.getString("title");
		event_type = bundle.getString("event_type");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (view == null) {
			view = inflater.inflate(R.layout.cm_common_listview, null);
			initView();
			getData();
		} else {
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
		}

		return view;
	}
	
	/**
	 * The fragment owns this list and hands the same instance to the adapter. It is always cleared
	 * and filled in place, so notifyDataSetChanged is enough to show changes.
	 */
	private List<CarDetails> answers = null;
	
	private void getData(){
		if (!AppTools.isNetConnected(context)) {
			Toast.makeText(context, getString(R.string.net_no_open_str), Toast.LENGTH_SHORT).show();
		} else {
			// If a search is already running, the call does nothing and indexPage is not advanced.
			if (!isLoading()) {
				setLoading(true);
				indexPage++;
				showDialog(context);
				if (answers==null) {
					answers = new ArrayList<CarDetails>();
				}
				RequestParams params = new RequestParams();
				params.put("page", indexPage);
				params.put("vendor_name", preference.getChooseBrandName());
				params.put("type", event_type);
				String latitude = loginPreference.getLatitude();
				String longtitude = loginPreference.getLongtitude();
				// The coordinate is sent only when both values are present, as
				// "latitude,longitude".
				if (!Util.isEmpty(latitude) && !Util.isEmpty(longtitude)) {
					params.put("coordinate", latitude+","+longtitude);
				}
				CMLog.i("TAG", "========"+params.toString());
				CMHttpClient.getInstance().post("v2/partner/search", params, new CMHttpResponseHandler(){

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						super.onFailure(statusCode, headers, responseBody, error);
						dismissDialog();
						setLoading(false);
						// onRefreshComplete runs in both callbacks so the pull indicator closes
						// whatever the outcome.
						lvCommon.onRefreshComplete();
						CMLog.i("TAG", "====onFailure====configData======="+error.getLocalizedMessage());
					}
					
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						super.onSuccess(statusCode, headers, responseBody);
						try {
							// The refresh indicator, loading flag and dialog are reset before
							// parsing, so an exception in configData cannot leave the list locked.
							lvCommon.onRefreshComplete();
							setLoading(false);
							dismissDialog();
							configData(new String(responseBody));
						} catch (Exception e) {
							e.printStackTrace();
							CMLog.i("TAG", "===onSuccess====="+"Exception======="+e.getLocalizedMessage());
						}
					}
					
				});
			}
		}
	}
	
	
	private void configData(String results) throws Exception{
		CMLog.i("TAG", "========configData======="+results);
		JSONObject root = new JSONObject(results);
		int code  = root.getJSONObject("error").getInt("code");
		if(code == 0){
			JSONObject object = root.getJSONObject("data");
			if(answers==null ){
				answers = new ArrayList<CarDetails>();
			}
			// Reset first so that a missing "config" key, which throws before the partners are
			// read, also stops further pull-up requests.
			hasNextHuifu = false;
			getConfigData(root.getJSONObject("config").getInt("config_version"));
			getOffLineata(root.getJSONObject("config").getInt("offline_version"), root.getJSONObject("config").getString("resource_url"));
			JSONArray array = object.getJSONArray("partners");
			hasNextHuifu = array.length() > 0;
			// CarDetails fields are reused for partner data. The address goes into desc, distance
			// into time, phone into avartar, coordinate into category, and the page title into
			// qid; the adapter reads them under these names.
			for(int index=0; index<array.length(); index++){
				JSONObject o = array.getJSONObject(index);
				CarDetails answer = new CarDetails();
				answer.setTitle(o.getString("name"));
				// The is_certified boolean is stored as 1 or 0.
				if (o.getBoolean("is_certified")) {
					answer.setCertifacate(1);
				}else{
					answer.setCertifacate(0);
				}
				answer.setDesc(o.getString("address"));
				answer.setTime(o.getString("distance"));
				answer.setAvartar(o.getString("phone"));
				answer.setCategory(o.getString("coordinate"));
				answer.setQid(title);
				
				answers.add(answer);
			}
			
			// Without the header, the adapter is created on the first successful page. When
			// addHeader has already created it, later pages only notify it.
			if(adapter==null){
				adapter = new CMParkingAdapter(context, answers);
				lvCommon.setAdapter(adapter);
			}else{
				adapter.notifyDataSetChanged();
			}
		}else{
			// Code 11111 shows nothing. Any other nonzero code shows the server message, and code
			// 9930101 also opens CMLoginFragment with this fragment as its listener.
			if(code==11111){
				
			}else{
				String msg = root.getJSONObject("error").getString("msg");
				showToast(context, msg);
				if(code==9930101){
					if(context instanceof MainActivity){
						CMLoginFragment fragment = CMLoginFragment.getInstance(this);
						((MainActivity) context).switchContent(fragment, true);
					}
				}
				
			}
		}
		
	}
	
	/**
	 * Starts the offline service whenever the server's offline version differs from the stored
	 * one.
	 */
	private void getOffLineata(int version, String url){
		int localVersion = loginPreference.getGloaleOffLineVersion();
		if (localVersion!=version) {
			MainActivity.getInstance().startOffLineService(version, url);
		}
	}
	
	/**
	 * Fetches and stores the system config only when the version differs; it stores it only on
	 * error.code 0, so a failure retries on the next response.
	 */
	private void getConfigData(final int version) {
		int localVersion = loginPreference.getGloaleConfigVersion();
		if (localVersion!=version) {
			RequestParams params = new RequestParams();
			CMHttpClient.getInstance().post("v2/config/system", params, new CMHttpResponseHandler(){

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					super.onSuccess(statusCode, headers, responseBody);
					try {
						JSONObject object = new JSONObject(new String(responseBody));
						int code  = object.getJSONObject("error").getInt("code");
						if(code==0){
							loginPreference.setGloaleConfig(version, object.toString());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			});
		}
	}
	

	private void initView() {
		view.findViewById(R.id.ivABack).setOnClickListener(this);
		view.findViewById(R.id.adad).setVisibility(View.GONE);
		tvTitleView = (TextView) view.findViewById(R.id.tvTitle);
		lvCommon = (PullToRefreshListView) view.findViewById(R.id.lvCommon);
		
		tvTitleView.setText(title);
		// Only titles containing "4S" or "4s" get the car header; other categories search without
		// car selection.
		if (title.contains("4S") || title.contains("4s")) {
			addHeader();
		}
		// In BOTH mode, pulling down restarts from page 1 and pulling up loads the next page.
		lvCommon.setMode(PullToRefreshBase.Mode.BOTH);
		lvCommon.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Resetting to 0 makes getData send page 1. The list is cleared and the adapter
				// notified first, so old rows disappear before the new page arrives.
				indexPage = 0;
				if (answers!=null) {
					answers.clear();
					if (adapter!=null) {
						adapter.notifyDataSetChanged();
					}
				}
				getData();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				if (hasNextHuifu) {
					getData();
				} else {
					// With no further pages, no request is made. After 200 ms the refresh
					// indicator is closed and a toast is shown.
					lvCommon.postDelayed(new Runnable(){

						@Override
						public void run() {
							lvCommon.onRefreshComplete();
							showToast(context, "暂无数据");
						}
						
					}, 200);
				}
			}
			
		});
	}
	
	/**
	 * Builds the car header. Tapping it opens CMAddcarFragment with this fragment as the callback
	 * that receives the choice in onCMBack.
	 */
	private void addHeader(){
		View view = LayoutInflater.from(context).inflate(R.layout.cm_parking_header, null);
		tvChooseTitleView = (TextView) view.findViewById(R.id.tvChooseBrand);
		view.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if(context instanceof MainActivity){
					CMAddcarFragment fragment = CMAddcarFragment.getInstance(CMParkingFragment.this);
					((MainActivity) context).switchContent(fragment, true);
				}
			}
		});
		lllGenggai = view.findViewById(R.id.lllGenggai);
		carView = (ImageView) view.findViewById(R.id.carView);
		tvCarName = (TextView) view.findViewById(R.id.tvCarName);
		
		String carUrl = preference.getCarUrl();
		// With no saved car image URL, the header shows the choose prompt and the car picker opens
		// at once. Otherwise it shows the saved car image and name.
		if(Util.isEmpty(carUrl)){
			tvChooseTitleView.setVisibility(View.VISIBLE);
			lllGenggai.setVisibility(View.GONE);
			if(context instanceof MainActivity){
				CMAddcarFragment fragment = CMAddcarFragment.getInstance(this);
				((MainActivity) context).switchContent(fragment, true);
			}
		}else{
			CMLog.i("TAG", "===========ADD=D=D============"+preference.getChooseCarName());
			tvChooseTitleView.setVisibility(View.GONE);
			lllGenggai.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(carUrl, carView);
			tvCarName.setText(preference.getChooseCarName());
		}
		// The header is added before setAdapter, as ListView on older Android versions requires.
		// The list and adapter are created here, so configData only notifies them.
		lvCommon.getRefreshableView().addHeaderView(view);
		answers = new ArrayList<CarDetails>();
		adapter = new CMParkingAdapter(context, answers);
		lvCommon.setAdapter(adapter);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ivABack:
			getFragmentManager().popBackStack();
			break;
		}
	}

	@Override
	public void onCMBack(final Bundle bundle){
		try {
			String car_url = bundle.getString("car_url");
			String carName = bundle.getString("carBrand");
			String model_id = bundle.getString("model_id");
			String series_id = bundle.getString("series_id");
			String brand_id = bundle.getString("brand_id");
			
			RequestParams params = new RequestParams();
			String path = null;
			if (bundle.containsKey("isChange")) {
			   path = "v2/user/edit";
			   JSONObject array = new JSONObject();
			   array.put("brand_id", Integer.parseInt(brand_id));
			   array.put("series_id", Integer.parseInt(series_id));
			   array.put("model_id", Integer.parseInt(model_id));
			   array.put("brand_name", carName.split(" ")[0]);
			   array.put("series_name", carName.split(" ")[1]);
			   array.put("car_id", Integer.parseInt(bundle.getString("id")));
			   array.put("brand_logo", car_url);
			   params.put("config", array);
			} else {
			   path = "v2/user/add_car";
			   params.put("model_id", model_id);
			}
			
			// The header and preferences are updated before the server answers, so the new car
			// shows even if the add or edit fails.
			lllGenggai.setVisibility(View.VISIBLE);
			tvChooseTitleView.setVisibility(View.GONE);
			tvCarName.setText(carName);
			carView.setBackgroundResource(0);
			ImageLoader.getInstance().displayImage(car_url, carView);
			
			preference.setChooseCarBrandId(brand_id);
			preference.setChooseCarSeriesId(series_id);
			preference.setChooseCarModeId(model_id);
			// The saved brand name is sent as vendor_name in the next search.
			preference.setChooseBrandName(bundle.getString("brandName"));
			preference.setCarUrl(car_url);
			preference.setChooseCarName(carName);
			
			CMLog.i("TAG", "========choose======="+bundle.getString("brandName"));
			
			// Clears the list and resets the page so that getData loads page 1 for the new brand.
			if (answers==null) {
				answers = new ArrayList<CarDetails>();
			} else {
				answers.clear();
			}
			
			indexPage = 0;
			getData();
			
			CMLog.i("TAG", "=========="+"PARAMS============"+params.toString());
			// On error.code 0, stores the car id and then checks the config version from
			// data.config_version. For an edit the id comes from the bundle's "id"; for an add it
			// comes from the server's data.id. A failed request changes nothing.
			CMHttpClient.getInstance().post(path, params, new CMHttpResponseHandler(){
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					super.onSuccess(statusCode, headers, responseBody);
					try {
					    CMLog.i("TAG", "======ADDCAR------------"+new String(responseBody));
						JSONObject obj = new JSONObject(new String(responseBody));
						int code  = obj.getJSONObject("error").getInt("code");
						if(code==0){
							if (bundle.containsKey("isChange")) {
								 CMLog.i("TAG", "=============="+"aadddddddddddd========");
								preference.setChooseCarId(Integer.parseInt(bundle.getString("id")));
							} else {
								 CMLog.i("TAG", "========sssssss======"+"aadddddddddddd========");
								preference.setChooseCarId(obj.getJSONObject("data").getInt("id"));
							}
							getConfigData(obj.getJSONObject("data").getInt("config_version"));
						}else{
							showToast(context, obj.getJSONObject("error").getString("msg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					super.onFailure(statusCode, headers, responseBody, error);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns a new fragment; the caller must set arguments with "title" and "event_type" before
	 * it is shown.
	 */
	public static CMParkingFragment getInstance(){
		return new CMParkingFragment();
	}
}
