package com.zalremex.gui.ui.shouye;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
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
import com.zalremex.gui.adapter.HomeAdapter;
import com.zalremex.gui.adapter.circle_adapter.ImagePagerAdapter;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.cminterface.OnCmbackListener;
import com.zalremex.gui.http.CMHttpClient;
import com.zalremex.gui.http.CMHttpResponseHandler;
import com.zalremex.gui.mode.CMAnswer;
import com.zalremex.gui.mode.CMSearchItem;
import com.zalremex.gui.mode.CarBanner;
import com.zalremex.gui.mode.CarBrandItem;
import com.zalremex.gui.mode.CarItem;
import com.zalremex.gui.sharedpreference.CMCachePreference;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.sharedpreference.CMPreference;
import com.zalremex.gui.ui.addcar.CMAddcarFragment;
import com.zalremex.gui.ui.carlist.CMCarListFragment;
import com.zalremex.gui.ui.login.CMLoginFragment;
import com.zalremex.gui.ui.message.CMMessageInfoFragment;
import com.zalremex.gui.ui.search.CMSearchFragment;
import com.zalremex.gui.ui.youhui.CMYouhuiFragment;
import com.zalremex.gui.utils.AppTools;
import com.zalremex.gui.utils.CMLog;
import com.zalremex.gui.utils.Util;
import com.zalremex.gui.view.AutoScrollViewPager.AutoScrollViewPager;
import com.zalremex.gui.view.CMPullRefreshListView;
import com.zalremex.gui.view.CirclePageIndicator.CirclePageIndicator;
import com.zalremex.gui.view.pulltorefrsh.PullToRefreshBase;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CMContentFragment extends BaseFragment implements View.OnClickListener,
		OnCmbackListener {

	private Context context = null;

	private View view = null;

	private CMPullRefreshListView lvList;

	private TextView tvChooseCarInfo, tvMoreInfo, tvCountUnRead;

	private ImageView ivImage;

	private View ivImageView = null;

	private LayoutInflater layoutInflater;

	private AutoScrollViewPager autoScrollViewPager;

	private CirclePageIndicator circlePageIndicator;

	private CMPreference preference;

	private CMLoginPreference loginPreference;

	private CMCachePreference cachePreference;

	private HomeAdapter adapter;

	private DisplayImageOptions options;

	private String huodongUrl = null;

	public synchronized void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}

	public synchronized boolean isLoading() {
		return isLoading;
	}

	private boolean isLoading = false;

	private List<CarItem> carItems = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		layoutInflater = LayoutInflater.from(context);
		preference = new CMPreference(context);
		cachePreference = new CMCachePreference(context);
		loginPreference = new CMLoginPreference(context);
		huodongUrl = null;

		Bundle bundle = getArguments();
		if (bundle != null) {
			if (bundle.containsKey("huodongUrl")) {
				huodongUrl = bundle.getString("huodongUrl");
			}
		}

		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.carshouye)
				.showImageOnFail(R.drawable.carshouye)
				.cacheOnDisk(true)
				.cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (view == null) {
			view = inflater.inflate(R.layout.cm_content_view, null);
			initView(view);
			getData();
			if (!Util.isEmpty(huodongUrl)) {
				if (context instanceof MainActivity) {
					CMYouhuiFragment youhuiFragmnet = CMYouhuiFragment
							.getInstance();
					Bundle args = new Bundle();
					args.putString("url", huodongUrl);
					youhuiFragmnet.setArguments(args);
					((MainActivity) context).switchContent(youhuiFragmnet,true);
				}
			}
		} else {
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
		}

		return view;
	}

	@Override
	public void onResume() {
		
		super.onResume();
		MainActivity.getInstance().hideTableView(false,0);
		MainActivity.getInstance().mContent = this;
		MobclickAgent.onPageStart("Shouye");
		String car_url = preference.getCarUrl();
		initHeaderWithData();
		if (Util.isEmpty(car_url)) {
			if (Util.isEmpty(cachePreference.getChooseCarUrl())) {
				ImageLoader.getInstance().displayImage(null, ivImage, options);
			} else {
				String ddd = cachePreference.getChooseCarUrl();
				ImageLoader.getInstance().displayImage(ddd, ivImage, options);
			}
		} else {
			ImageLoader.getInstance().displayImage(car_url, ivImage, options);
		}
		getUnRead();
	}

	private void getUnRead() {
		ivImageView.setVisibility(View.GONE);
		if (AppTools.isNetConnected(context)) {
			RequestParams params = new RequestParams();
			CMHttpClient.getInstance().post("v2/common/ping", params,
					new CMHttpResponseHandler() {
						@Override
						public void onSuccess(int code, Header[] header,
								byte[] data) {
							super.onSuccess(code, header, data);
							try {
								JSONObject object = new JSONObject(new String(
										data));
								int error = object.getJSONObject(
										"error").getInt(
										"code");
								if (error == 0) {
									JSONObject jsonObject = object
											.getJSONObject("data");
									JSONObject object2counter = jsonObject
											.getJSONObject("counter");
									if (object2counter.has("msg_unread")) {
										int count = object2counter
												.getInt("msg_unread");

										if (count > 0) {
											if (count >= 99) {
												count = 99;
											}
											ivImageView
													.setVisibility(View.VISIBLE);
											tvCountUnRead.setText(count + "");
										} else {
											showMeee(jsonObject
													.getString("push_latest_timeline"));
										}
									} else {
										showMeee(jsonObject
												.getString("push_latest_timeline"));
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								CMLog.i("TAG", "=====Exception===="
										+ e.getLocalizedMessage());
							}
						}
						
						protected void showMeee(String timelong) {
							try {
								SimpleDateFormat aSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								long yyyyMMddhHmm = aSdf.parse(timelong).getTime();
								
								if(loginPreference.getLastReadTime() > yyyyMMddhHmm)
								{
								// red point not show
									ivImageView
									.setVisibility(View.GONE);
								}
								else
								{
									// red point show
									ivImageView
									.setVisibility(View.VISIBLE);
								}
							}
							catch (ParseException e) {
								e.printStackTrace();
								ivImageView
								.setVisibility(View.GONE);
							}
						}

						@Override
						public void onFailure(int code, Header[] header,
								byte[] data, Throwable throwable) {
							super.onFailure(code, header, data, throwable);
						}
					});
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("Shouye");
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ivMenu:
		case R.id.llRemen:
			if (context instanceof MainActivity) {
				if (Util.isEmpty(loginPreference.getLoginUid())) {
					if (context instanceof MainActivity) {
						CMAddcarFragment addCarFragment = CMAddcarFragment.getInstance(this);
						((MainActivity) context).switchContent(addCarFragment,true);
					}
				} 
				else {
					MobclickAgent.onEvent(context, "ShouyeChooseCar");
					CMCarListFragment carListFragment = CMCarListFragment
							.getInstance(this);
					((MainActivity) context).switchContent(carListFragment,true);
				}
			}
			break;
		case R.id.ivProfileInfo:
			if (context instanceof MainActivity) {
				MobclickAgent.onEvent(context, "ShouyeXiaoxi");
				CMMessageInfoFragment messageFragment = CMMessageInfoFragment
						.getInstance();
				((MainActivity) context).switchContent(messageFragment,true);
			}
			break;
		case R.id.tvSearch:
			if (context instanceof MainActivity) {
				MobclickAgent.onEvent(context, "ShouyeSearch");
				CMSearchFragment fragment = CMSearchFragment.getInstance();
				Bundle arg = new Bundle();
				arg.putString("category", " ");
				fragment.setArguments(arg);
				((MainActivity) context).switchContent(fragment,true);
			}
			break;
		}
	}

	private void initView(View view) {
		view.findViewById(R.id.tvSearch).setOnClickListener(this);
		view.findViewById(R.id.ivMenu).setOnClickListener(this);
		view.findViewById(R.id.ivProfileInfo).setOnClickListener(this);
		ivImage = (ImageView) view.findViewById(R.id.ivImage);
		ivImageView = view.findViewById(R.id.ivImageView);
		tvCountUnRead = (TextView) view.findViewById(R.id.tvCountUnRead);
		lvList = (CMPullRefreshListView) view.findViewById(R.id.lvList);
		lvList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				getData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

			}
		});
		View homeHeaderView = layoutInflater.inflate(
				R.layout.home_title_view, null);
		initHeaderView(homeHeaderView);
		lvList.getRefreshableView().addHeaderView(homeHeaderView);
		if (carItems == null) {
			carItems = new ArrayList<CarItem>();
		}

		adapter = new HomeAdapter(context, carItems);
		lvList.setAdapter(adapter);
	}
	
	private void initHeaderView(View homeHeaderView) {
		autoScrollViewPager = (AutoScrollViewPager) homeHeaderView
				.findViewById(R.id.viewPagerImagesHome);
		circlePageIndicator = (CirclePageIndicator) homeHeaderView
				.findViewById(R.id.autoPageIndicatorHome);
		homeHeaderView.findViewById(R.id.llRemen).setOnClickListener(this);
		tvChooseCarInfo = (TextView) homeHeaderView.findViewById(R.id.tvInfo);
		tvMoreInfo = (TextView) homeHeaderView.findViewById(R.id.tvMoreInfo);
	}

	private void initHeaderWithData() {
		String chooseCarName = preference.getChooseCarName();
		if (Util.isEmpty(chooseCarName)) {
			Drawable drawable = getResources().getDrawable(R.drawable.a);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
			tvChooseCarInfo.setText(getString(R.string.xuanzechexing));
			tvChooseCarInfo
					.setCompoundDrawables(drawable, null, null, null);
			tvMoreInfo.setVisibility(View.VISIBLE);
		} else {
			tvMoreInfo.setVisibility(View.GONE);
			Drawable drawable = getResources().getDrawable(R.drawable.yixuan);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
			tvChooseCarInfo.setText(chooseCarName);
			tvChooseCarInfo
					.setCompoundDrawables(drawable, null, null, null);
		}
	}

	private void getData() {
		if (!AppTools.isNetConnected(context))
			Toast.makeText(context, getString(R.string.net_no_open_str),
					Toast.LENGTH_SHORT).show();
		else {
			if (isLoading()) {
				return;
			} else {
				setLoading(true);
			}
			showDialog(context);
			RequestParams params = new RequestParams();
			if (preference.getChooseCarId() == -1) {
				params.put("series_id", cachePreference.getChooseCarSeriesId());
			} else {
				params.put("series_id", preference.getChooseCarSeriesId());
			}
			CMHttpClient.getInstance().post("v2/index/front", params,
					new CMHttpResponseHandler() {

						@Override
						public void onSuccess(int code, Header[] header,
								byte[] data) {
							super.onSuccess(code, header, data);
							try {
								lvList.onRefreshComplete();
								setLoading(false);
								dismissDialog();
								configData(new String(data));
							} catch (Exception e) {
								e.printStackTrace();
								CMLog.i("TAG", "=====Exception===="
										+ e.getLocalizedMessage());
							}

						}

						@Override
						public void onFailure(int code, Header[] header,
								byte[] data, Throwable throwable) {
							super.onFailure(code, header, data, throwable);
							lvList.onRefreshComplete();
							dismissDialog();
							setLoading(false);
						}

					});
		}
	}

	protected void configData(String content) throws Exception {
		CMLog.i("TAG", "==========RESUTL=======" + content);
		JSONObject jsonObject = new JSONObject(content);
		int code = jsonObject.getJSONObject("error").getInt(
				"code");
		if (code == 0) {
			JSONObject object = jsonObject.getJSONObject("data");
			List<CarBrandItem> carBrandItems = new ArrayList<CarBrandItem>();
			JSONArray carouselArray = object.getJSONArray("carousel");
			for (int i = 0; i < carouselArray.length(); i++) {
				JSONObject object2Detail = carouselArray.getJSONObject(i);
				CarBrandItem carbanner = new CarBrandItem();
				carbanner.setBrandUrl(object2Detail
						.getString("image"));
				carbanner.setBrandName(object2Detail
						.getString("link"));
				carbanner.setCarId(object2Detail.getString("title"));
				carBrandItems.add(carbanner);
			}
			if (carItems == null) {
				carItems = new ArrayList<CarItem>();
			} else {
				carItems.clear();
			}

			JSONArray jsonMidRecommends = object.getJSONArray("recommend");
			
			int length = jsonMidRecommends.length();
			for (int i = 0; i < length; i++) {
				JSONObject object3 = jsonMidRecommends.getJSONObject(i);
				CMSearchItem cmSearchItem = new CMSearchItem();
				JSONObject objectAnswer = object3.getJSONObject("answer");
				JSONObject jsonObjectUser = objectAnswer.getJSONObject("user_info");
				cmSearchItem.setAvartar(jsonObjectUser.getString("avatar"));
				cmSearchItem.setName(jsonObjectUser.getString("username"));
				cmSearchItem.setIs_verifed(jsonObjectUser.getInt("is_certified")+"");
				cmSearchItem.setUserId(jsonObjectUser.getString("uid"));
				cmSearchItem.setId(object3.getString("qid"));
				cmSearchItem.setHuifu(object3.getString("answer_count"));
				cmSearchItem.setTitle(object3.getString("title"));
				
				cmSearchItem.setTime(objectAnswer.getString("content"));
				if(Integer.parseInt(cmSearchItem.getIs_verifed()) == 1)
				{
					cmSearchItem.setFenlei(jsonObjectUser.getJSONObject("cert").getString("company"));
					cmSearchItem.setCarIcon(jsonObjectUser.getJSONObject("cert").getString("website"));
					cmSearchItem.setUserGender(jsonObjectUser.getJSONObject("cert").getString("title"));
				}
				List<String> tags = new ArrayList<String>();
				JSONArray tagsArray = object3.getJSONArray("tags");
				for(int j = 0; j < tagsArray.length(); j++) {
					tags.add(tagsArray.get(j).toString());
				}
				cmSearchItem.setTags(tags);
				carItems.add(cmSearchItem);
			}
			
			addBanner(object,carItems);

			// answer
			JSONArray answersArray = object.getJSONArray("hot");
			for (int i = 0; i < answersArray.length(); i++) {
				JSONObject object2Detail = answersArray.getJSONObject(i);
				CMAnswer answer = new CMAnswer();
				answer.setCarUrl(object2Detail.getString("image"));
				answer.setName(object2Detail.getString("title"));
				answer.setContent(object2Detail.getString("summary"));
				answer.setUrl(object2Detail.getString("url"));
				carItems.add(answer);
			}
			
			if (carBrandItems.size() > 0) {
				autoScrollViewPager.setVisibility(View.VISIBLE);
				circlePageIndicator.setVisibility(View.VISIBLE);

				ImagePagerAdapter imagePagerAdapter = new ImagePagerAdapter(
						context, carBrandItems,1);
				autoScrollViewPager.setInterval(1500);
				autoScrollViewPager.setAutoScrollDurationFactor(2);
				autoScrollViewPager.setSlideBorderMode(1);
				autoScrollViewPager.setStopScrollWhenTouch(true);
				autoScrollViewPager.setAdapter(imagePagerAdapter);
				circlePageIndicator.setCentered(false);
				circlePageIndicator.setInLoop(true);
				circlePageIndicator.setViewPager(autoScrollViewPager);
				autoScrollViewPager.startAutoScroll();
			} else {
				autoScrollViewPager.setVisibility(View.GONE);
				circlePageIndicator.setVisibility(View.GONE);
			}
			if (adapter == null) {
				adapter = new HomeAdapter(context, carItems);
				lvList.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
		} else {
			String mesage = jsonObject.getJSONObject("error")
					.getString("msg");
			showToast(context, mesage);
			if (code == 9930101) {
				if (context instanceof MainActivity) {
					CMLoginFragment loginFragment = CMLoginFragment.getInstance(this);
					((MainActivity) context).switchContent(loginFragment,true);
				}
			}
		}

	}

	private void addBanner(JSONObject object, List<CarItem> carItems2)
			throws Exception {
		List<CarBrandItem> carBrandItems = new ArrayList<CarBrandItem>();
		JSONArray jsonMidRecommends = object.getJSONArray("topic");
		int length = jsonMidRecommends.length();
		if(length > 0) {
			CarBanner carBanner = new CarBanner();
			for (int i = 0; i < length; i++) {
				CarBrandItem et = new CarBrandItem();
				JSONObject object2 = jsonMidRecommends.getJSONObject(i);
				et.setBrandName(object2.getString("topic_id"));
				et.setBrandUrl(object2.getString("image"));
				et.setCarId(object2.getString("title"));
				carBrandItems.add(et);
			}
			carBanner.setCarBrandItems(carBrandItems);
			carItems2.add(carBanner);
		}
	}

	public static CMContentFragment getInstance() {
		CMContentFragment fragment = new CMContentFragment();
		return fragment;
	}

	@Override
	public void onCMBack(final Bundle bundle) {
		try {
			String car_url = bundle.getString("car_url");
			String carBrand = bundle.getString("carBrand");
			final String model_id = bundle.getString("model_id");
			final String series_id = bundle.getString("series_id");
			final String brand_id = bundle.getString("brand_id");
			String vendor_name = bundle.getString("vendor_name");
			String car_color = bundle.getString("color");
			String area_id = bundle.getString("area_id");
			String area_name = bundle.getString("area_name");
			String car_price = bundle.getString("price");
			String purchase_time = bundle.getString("purchase_time");
			String engine_number = bundle.getString("engine_number");
			String plate_number = bundle.getString("plate_number");
			String chassis_number = bundle.getString("chassis_number");
			
			RequestParams reParams = new RequestParams();
			String url = null;
			if(bundle.containsKey("isChange")) {
				url = "v2/user/edit";
				JSONObject array = new JSONObject();
				array.put("brand_id", Integer.parseInt(brand_id));
				array.put("series_id", Integer.parseInt(series_id));
				array.put("model_id", Integer.parseInt(model_id));
				array.put("brand_name", carBrand.split(" ")[0]);
				array.put("series_name", carBrand.split(" ")[1]);
				array.put("car_id", Integer.parseInt(bundle.getString("id")));
				array.put("brand_logo", car_url);
				array.put("color", car_color);
				array.put("area_id",area_id);
				array.put("area_name",area_name);
				array.put("price",car_price);
				array.put("purchase_time",purchase_time);
				array.put("engine_number",engine_number);
				array.put("plate_number",plate_number);
				array.put("chassis_number",chassis_number);
				
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("default_car", array);
				
				JSONObject jsonObject2 = new JSONObject();
				jsonObject2.put("config", jsonObject);
				
				preference.saveCarDefault(jsonObject2.toString());
				reParams.put("config", array);
			} else {
				reParams.put("model_id", model_id);
				url = "v2/user/add_car";
			}

			ivImage.setBackgroundResource(0);
			ImageLoader.getInstance().displayImage(car_url, ivImage);

			preference.setChooseCarBrandId(brand_id);
			preference.setChooseCarSeriesId(series_id);
			preference.setChooseCarModeId(model_id);
			preference.setChooseBrandName(vendor_name);
			preference.setCarUrl(car_url);
			preference.setChooseCarName(carBrand);
			preference.setAreaId(area_id);
			preference.setAreaName(area_name);
			preference.setCarColor(car_color);
			preference.setPrice(car_price);
			preference.setCarBuyTime(purchase_time);
			preference.setChePai(plate_number);
			preference.setFadongji(engine_number);
			preference.setCheJia(chassis_number);
			
			reloadData();

			CMLog.i("TAG", "==========PARAMS============"
					+ reParams.toString());

			CMHttpClient.getInstance().post(url, reParams,
					new CMHttpResponseHandler() {
						@Override
						public void onSuccess(int code1, Header[] header,
								byte[] data) {
							super.onSuccess(code1, header, data);
							try {
								JSONObject jsonObject = new JSONObject(new String(data));
								int code = jsonObject.getJSONObject("error").getInt("code");
								if(0 == code) {
									if(bundle.containsKey("isChange")) {
										preference.setChooseCarId(Integer.parseInt(bundle.getString("id")));
									} else {
										preference.setChooseCarId(jsonObject.getJSONObject("data").getInt("id"));
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int code, Header[] header,
								byte[] data, Throwable throwable) {
							super.onFailure(code, header, data, throwable);
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void reloadData() {
		initHeaderWithData();
		if (carItems == null) {
			carItems = new ArrayList<CarItem>();
		} else {
			carItems.clear();
		}
		getData();
	}

}
