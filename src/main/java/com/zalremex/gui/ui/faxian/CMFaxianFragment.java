/*
 * Shows three tabbed, paged news lists, using categories 0, 1 and 2. Each category has its own
 * pull-to-refresh list, item list, adapter, page counter and has-next flag. changeTab shows one
 * list and fetches data when that list is empty. getData advances the category's page counter and
 * posts the request, and configData parses the reply, appends items and, for category 0 when its
 * list is empty, fills the header carousel. One loading flag is shared by all three categories, so
 * only one request runs at a time. Each successful reply also compares config and offline versions
 * with the stored ones and starts the matching update when they differ.
 */
package com.zalremex.gui.ui.faxian;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.adapter.CMZhuantiAdapter;
import com.zalremex.gui.adapter.CMZixunAdapter;
import com.zalremex.gui.adapter.circle_adapter.ImagePagerAdapter;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.http.CMHttpClient;
import com.zalremex.gui.http.CMHttpResponseHandler;
import com.zalremex.gui.mode.CarBrandItem;
import com.zalremex.gui.mode.CarDetails;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.utils.AppTools;
import com.zalremex.gui.utils.CMLog;
import com.zalremex.gui.view.AutoScrollViewPager.AutoScrollViewPager;
import com.zalremex.gui.view.CirclePageIndicator.CirclePageIndicator;
import com.zalremex.gui.view.pulltorefrsh.PullToRefreshBase;
import com.zalremex.gui.view.pulltorefrsh.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @类名 CMFaxianFragment
 * @描述 发现fragment
 */
public class CMFaxianFragment extends BaseFragment implements View.OnClickListener{
	
	
	private Context context;

	private View view = null;
	
	private TextView remenTextView, toutiaoTextView, zhuantiTextView; 
	private View remenView, toutiaoView, zhuantiView;
	
	private PullToRefreshListView lvListRemenzixun, lvListYongcheTouTiao, lvListChemizhuanti;
	
	/**
	 * Items of category 0; addRenmenHeaderView creates this list so the first tab has an adapter
	 * before any reply arrives.
	 */
	private List<CarDetails> carHuifu = null;
	
	/**
	 * Items of category 1; null until the first successful reply for that category.
	 */
	private List<CarDetails> carTongzhi = null;
	
	/**
	 * Items of category 2; null until the first successful reply for that category.
	 */
	private List<CarDetails> carZhuanti = null;
	
	private CMZixunAdapter adapterTongzhi = null;
	private CMZixunAdapter adapterToutiao = null;
	private CMZhuantiAdapter zhuantiAdapter = null;
	
	/**
	 * Last requested page per category. 0 means nothing requested yet; getData increments before
	 * posting, so the first request asks for page 1, and rollbackPage undoes the increment when a
	 * request fails.
	 */
	private int indexHuifuPage = 0;
	private int indexTongzhiPage = 0;
	private int indexZhuantiPage = 0;
	
	private LayoutInflater layoutInflater; // layout 创建
	
	private CMLoginPreference loginPreference;
	private AutoScrollViewPager autoScrollViewPager; // 循环控件viewpager
	private CirclePageIndicator circlePageIndicator; // 轮播控件（小点）
	
	
	/**
	 * Set by getData before posting and cleared in both response callbacks. While it is true, a
	 * getData call for any category only closes that list's refresh indicator.
	 */
	private boolean isLoading = false;
	
	synchronized public boolean isLoading() {
		return isLoading;
	}

	synchronized public void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}
	
	/**
	 * Latest "has_next" value per category. Pull-up asks for another page only when it is true, so
	 * a category that has never loaded shows the "no data" toast.
	 */
	private boolean hasNextZixun = false;
	private boolean hasNextTouxiao = false;
	private boolean hasNextZhuanti = false;
	
	/**
	 * Tab shown first; comes from the "index" argument and is 0 when there are no arguments or the
	 * key is absent.
	 */
	private int index = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getActivity();
		
		loginPreference = new CMLoginPreference(context);
		
		layoutInflater = LayoutInflater.from(context);
		
		Bundle bundle = getArguments();
		if(bundle != null && bundle.containsKey("index")) {
			index = bundle.getInt("index");
		} else {
			index = 0;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The view is inflated and loaded only once. Later calls detach the kept view from its old
		// parent so it can be returned again.
		if(view == null) {
			view = inflater.inflate(R.layout.cm_toutiao_faxian, null);
			
			initView();
			
			getData(index);
			
		} else {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		}
		return view;
	}
	
	@Override
	public void onResume() {

		MainActivity.getInstance().mContent = this;
		MainActivity.getInstance().hideTableView(true, 0);
		
		// Marks the start of an analytics page visit; onPause marks its end.
		MobclickAgent.onPageStart("Faxian");
		
		super.onResume();
	}
	
	@Override
	public void onPause() {
		MobclickAgent.onPageEnd("Faxian");
		super.onPause();
	}
	
	private void initView() {
		remenTextView = (TextView) view.findViewById(R.id.btRemenzixun);
		remenTextView.setOnClickListener(this);
		toutiaoTextView = (TextView) view.findViewById(R.id.btYongchetoutiao);
		toutiaoTextView.setOnClickListener(this);
		zhuantiTextView = (TextView) view.findViewById(R.id.btChemizhuanti);
		zhuantiTextView.setOnClickListener(this);
		view.findViewById(R.id.ivABack).setOnClickListener(this);
		
		remenView = view.findViewById(R.id.remenView);
		toutiaoView = view.findViewById(R.id.toutiaoView);
		zhuantiView = view.findViewById(R.id.zhuantiView);

		//热门资讯
		lvListRemenzixun = (PullToRefreshListView) view.findViewById(R.id.lvListRemenzixun);
		// BOTH enables pull-down, which reloads from page 1, and pull-up, which loads the next
		// page.
		lvListRemenzixun.setMode(PullToRefreshBase.Mode.BOTH);
		addRenmenHeaderView();
		lvListRemenzixun.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Clearing the list and resetting the counter makes getData request page 1.
				// Because the list is then empty, configData also rebuilds the carousel.
				if(carHuifu!= null) {
					carHuifu.clear();
					adapterTongzhi.notifyDataSetChanged();
				}
				indexHuifuPage = 0;
				getData(0);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if(hasNextZixun) {
					getData(0);
				} else {
					// With no next page, no request is sent. The refresh indicator is closed after
					// 200 ms and a "no data" toast is shown.
					lvListRemenzixun.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							lvListRemenzixun.onRefreshComplete();
							showToast(context, "暂无数据");
						}
					}, 200);
				}
			}
		});
		
		//用车头条
		lvListYongcheTouTiao = (PullToRefreshListView) view.findViewById(R.id.lvListYongcheTouTiao);
		lvListYongcheTouTiao.setMode(PullToRefreshBase.Mode.BOTH);
		lvListYongcheTouTiao.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				if(carTongzhi!= null) {
					carTongzhi.clear();
					if(adapterToutiao != null) {
						adapterToutiao.notifyDataSetChanged();
					}
				}
				indexTongzhiPage = 0;
				getData(1);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if(hasNextTouxiao) {
					getData(1);
				} else {
					lvListYongcheTouTiao.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							lvListYongcheTouTiao.onRefreshComplete();
							showToast(context, "暂无数据");
						}
					}, 200);
				}
			}
		});
		
		//车迷专题
		lvListChemizhuanti = (PullToRefreshListView) view.findViewById(R.id.lvListChemizhuanti);
		lvListChemizhuanti.setMode(PullToRefreshBase.Mode.BOTH);
		lvListChemizhuanti.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				if(carZhuanti!= null) {
					carZhuanti.clear();
					if(zhuantiAdapter != null) {
						zhuantiAdapter.notifyDataSetChanged();
					}
				}
				indexZhuantiPage = 0;
				getData(2);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if(hasNextZhuanti) {
					getData(2);
				} else {
					lvListChemizhuanti.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							lvListChemizhuanti.onRefreshComplete();
							showToast(context, "暂无数据");
						}
					}, 200);
				}
			}
		});
		
		// Applies the starting tab, which fetches data because the list is still empty.
		// onCreateView's following getData(index) then finds the loading flag set and only closes
		// the refresh indicator, unless there is no network.
		changeTab(index);
	}

	private void addRenmenHeaderView() {
		View topView = layoutInflater.inflate(R.layout.cm_faxian_top, null);
		
		autoScrollViewPager = (AutoScrollViewPager) topView.findViewById(R.id.viewPagerImages); // 循环控件viewpager
		circlePageIndicator = (CirclePageIndicator) topView.findViewById(R.id.autoPageIndicator); // 轮播控件（小点）

		// The carousel is added as a header of the inner ListView of category 0, before the
		// adapter is set.
		lvListRemenzixun.getRefreshableView().addHeaderView(topView);
		
		//用于设置默认数据
		carHuifu = new ArrayList<CarDetails>();
		adapterTongzhi = new CMZixunAdapter(context, carHuifu);
		lvListRemenzixun.setAdapter(adapterTongzhi);
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivABack:
			getFragmentManager().popBackStack();
			break;
		case R.id.btRemenzixun:
			changeTab(0);
			break;
		case R.id.btYongchetoutiao:
			changeTab(1);
			break;
		case R.id.btChemizhuanti:
			changeTab(2);
			break;

		default:
			break;
		}
	}

	/**
	 * Only 0 and 1 are tested; any other value selects the third tab. Hidden lists are GONE, while
	 * the unselected underline views are INVISIBLE and so keep their layout space.
	 */
	private void changeTab(int category) {
		if(category == 0) {
			lvListRemenzixun.setVisibility(View.VISIBLE);
			lvListYongcheTouTiao.setVisibility(View.GONE);
			lvListChemizhuanti.setVisibility(View.GONE);
			
			remenView.setVisibility(View.VISIBLE);
			toutiaoView.setVisibility(View.INVISIBLE);
			zhuantiView.setVisibility(View.INVISIBLE);
			
			remenTextView.setTextColor(Color.parseColor("#626262"));
			toutiaoTextView.setTextColor(Color.parseColor("#a0a0a0"));
			zhuantiTextView.setTextColor(Color.parseColor("#a0a0a0"));
			
			MobclickAgent.onEvent(context, "Faxian_remen");
		} else if(category == 1) {
			lvListRemenzixun.setVisibility(View.GONE);
			lvListYongcheTouTiao.setVisibility(View.VISIBLE);
			lvListChemizhuanti.setVisibility(View.GONE);
			
			toutiaoView.setVisibility(View.VISIBLE);
			remenView.setVisibility(View.INVISIBLE);
			zhuantiView.setVisibility(View.INVISIBLE);
			
			toutiaoTextView.setTextColor(Color.parseColor("#626262"));
			
			remenTextView.setTextColor(Color.parseColor("#a0a0a0"));
			zhuantiTextView.setTextColor(Color.parseColor("#a0a0a0"));
			
			MobclickAgent.onEvent(context, "Faxian_toutiao");
		} else {
			lvListRemenzixun.setVisibility(View.GONE);
			lvListYongcheTouTiao.setVisibility(View.GONE);
			lvListChemizhuanti.setVisibility(View.VISIBLE);
			
			zhuantiView.setVisibility(View.VISIBLE);
			remenView.setVisibility(View.INVISIBLE);
			toutiaoView.setVisibility(View.INVISIBLE);
			
			zhuantiTextView.setTextColor(Color.parseColor("#626262"));
			
			remenTextView.setTextColor(Color.parseColor("#a0a0a0"));
			toutiaoTextView.setTextColor(Color.parseColor("#a0a0a0"));
			
			MobclickAgent.onEvent(context, "Faxian_zhuanti");
		}
		// Fetches only when the category's list is null or empty, so switching back to a loaded
		// tab keeps its pages.
		if(isShouldReload(category)) {
			getData(category);
		}
	}

	/**
	 * True when the category's list is null or empty; any category other than 0 or 1 checks the
	 * third list.
	 */
	public boolean isShouldReload(int category) {
		boolean flat = false;
		if(category == 0) {
			if(carHuifu == null || carHuifu.size() <= 0) {
				flat = true;
			}
		} else if(category == 1) {
			if(carTongzhi == null || carTongzhi.size() <= 0) {
				flat = true;
			}
		} else {
			if(carZhuanti == null || carZhuanti.size() <= 0) {
				flat = true;
			}
		}
		return flat;
	}
	
	/**
	 * Chooses the list by category (any value other than 0 or 1 gives the third) and closes its
	 * refresh indicator after a 200 ms delay.
	 */
	private void finishRefresh(int category) {
		final PullToRefreshListView listView = category == 0 ? lvListRemenzixun
				: (category == 1 ? lvListYongcheTouTiao : lvListChemizhuanti);
		listView.postDelayed(new Runnable() {
			@Override
			public void run() {
				listView.onRefreshComplete();
			}
		}, 200);
	}

	/**
	 * Undoes one getData increment and never lets a counter go below 0.
	 */
	private void rollbackPage(int category) {
		if(category == 0) {
			if(indexHuifuPage > 0) indexHuifuPage --;
		} else if(category == 1) {
			if(indexTongzhiPage > 0) indexTongzhiPage --;
		} else {
			if(indexZhuantiPage > 0) indexZhuantiPage --;
		}
	}
	
	//获取数据
	private void getData(final int category) {
		// Without a network a toast is shown and the pull state is ended. No page counter changes
		// and the loading flag is untouched.
		if(!AppTools.isNetConnected(context)) {
			Toast.makeText(context, getString(R.string.net_no_open_str), Toast.LENGTH_SHORT).show();
			finishRefresh(category);
		} else {
		
			// Because the flag is shared, a pending request for one tab blocks requests for every
			// tab; the blocked call changes no counter.
			if(!isLoading()) {
				setLoading(true);
				
				RequestParams requestParams = new RequestParams();
				String URL = null;
				if(category == 0) {
					// For example, on the first load the counter goes from 0 to 1 and the request
					// sends page=1; if it fails, rollbackPage sets it back to 0.
					indexHuifuPage ++;
					URL = "v2/exploration/information";
					requestParams.put("page", indexHuifuPage);
				} else if(category == 1) {
					URL = "v2/exploration/headline";
					indexTongzhiPage ++;
					requestParams.put("page", indexTongzhiPage);
				} else {
					URL = "v2/exploration/topic";
					indexZhuantiPage ++;
					requestParams.put("page", indexZhuantiPage);
				}
				showDialog(context);
				CMLog.i("TAG", "========params===========" + requestParams.toString());
				CMHttpClient.getInstance().post(URL, requestParams, new CMHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] data) {
						super.onSuccess(statusCode, headers, data);
						
						try {
							if(category == 0) {
								// The indicator, loading flag and dialog are all reset before
								// parsing, so a reply that fails to parse still ends the loading
								// state; the catch then reverts the page.
								lvListRemenzixun.onRefreshComplete();
							} else if(category == 1) {
								lvListYongcheTouTiao.onRefreshComplete();
							} else {
								lvListChemizhuanti.onRefreshComplete();
							}
							setLoading(false);
							
							dismissDialog();
							
							configData(new String(data), category);
						} catch (Exception e) {
							e.printStackTrace();
							CMLog.i("TAG", "=====Exception=======" + e.getLocalizedMessage());
							rollbackPage(category);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] data, Throwable error) {
						super.onFailure(statusCode, headers, data, error);
						setLoading(false);
						rollbackPage(category);
						if(category == 0) {
							lvListRemenzixun.onRefreshComplete();
						} else if(category == 1) {
							lvListYongcheTouTiao.onRefreshComplete();
						} else {
							lvListChemizhuanti.onRefreshComplete();
						}
						dismissDialog();
					}
				});
			} else {
				finishRefresh(category);
			}
		}
	}
	
	/**
	 * Expects an "error" object whose "code" is 0 on success. Any missing key throws
	 * JSONException, which the caller catches. A nonzero code shows the server's "msg" and reverts
	 * the page.
	 */
	private void configData(String message, int category) throws Exception {
		
		CMLog.i("TAG", "====message====configData=======" + message);
		JSONObject object = new JSONObject(message);
		JSONObject error = object.getJSONObject("error");
		int code = error.getInt("code");
		if(code == 0) {
			
			// The version checks run on every successful reply, before the lists are parsed.
			int config_version = object.getJSONObject("config").getInt("config_version");
			getConfigData(config_version);
			
			int offline_version = object.getJSONObject("config").getInt("offline_version");
			getOffLineata(offline_version, object.getJSONObject("config").getString("resource_url"));
			
			JSONObject data = object.getJSONObject("data");
			
			if(category == 0) {
				hasNextZixun = data.getBoolean("has_next");
				if(carHuifu == null) {
					carHuifu = new ArrayList<CarDetails>();
				}
				
				// The carousel is built only when the list is empty, that is, on the first page
				// after creation or after a pull-down.
				if(carHuifu.size() == 0) {
					JSONArray carousel_list = data.getJSONArray("carousel_list");
					List<CarBrandItem> carBrandItems = new ArrayList<CarBrandItem>();
					for (int i = 0; i < carousel_list.length(); i++) {
						JSONObject brandObject = carousel_list.getJSONObject(i);
						CarBrandItem brandItem = new CarBrandItem();
						// The fields are stored as written: image into the brand URL, link into
						// the brand name and title into the car id.
						brandItem.setBrandUrl(brandObject.getString("image"));
						brandItem.setBrandName(brandObject.getString("link"));
						brandItem.setCarId(brandObject.getString("title"));
						carBrandItems.add(brandItem);
					}
					// 得到adapter
					ImagePagerAdapter adapter = new ImagePagerAdapter(context, carBrandItems, 0);
					// 设置轮播间隙
					autoScrollViewPager.setInterval(1500);

					// 滚动时间
					autoScrollViewPager.setAutoScrollDurationFactor(2);
					// 滑动到边界时的模式
					autoScrollViewPager.setSlideBorderMode(1);

					// 触摸时停止自动滚动
					autoScrollViewPager.setStopScrollWhenTouch(true);

					autoScrollViewPager.setAdapter(adapter);
					circlePageIndicator.setCentered(false);
					circlePageIndicator.setInLoop(true);
					circlePageIndicator.setViewPager(autoScrollViewPager);
					autoScrollViewPager.startAutoScroll();
				}
				
				JSONArray list = data.getJSONArray("list");
				int length = list.length();
				for (int i = 0; i < length; i++) {
					JSONObject cObject = list.getJSONObject(i);
					CarDetails answerBean = new CarDetails();
					// redirect_url is stored as category and thumb_img_url as time; the adapter
					// reads them from those fields.
					answerBean.setCategory(cObject.getString("redirect_url"));
					answerBean.setTitle(cObject.getString("title"));
					answerBean.setDesc(cObject.getString("summary"));
					answerBean.setTime(cObject.getString("thumb_img_url"));
					
					carHuifu.add(answerBean);
				}
				
				// addRenmenHeaderView has normally already created this adapter, so the usual path
				// only notifies it of the appended items.
				if(adapterTongzhi == null) {
					adapterTongzhi = new CMZixunAdapter(context, carHuifu);
					lvListRemenzixun.setAdapter(adapterTongzhi);
				} else {
					adapterTongzhi.notifyDataSetChanged();
				}
			} else if(category == 1){
				hasNextTouxiao = data.getBoolean("has_next");
				if(carTongzhi == null) {
					carTongzhi = new ArrayList<CarDetails>();
				}
				JSONArray list = data.getJSONArray("list");
				int length = list.length();
				for (int i = 0; i < length; i++) {
					JSONObject cObject = list.getJSONObject(i);
					CarDetails answerBean = new CarDetails();
					
					answerBean.setCategory(cObject.getString("redirect_url"));
					answerBean.setTitle(cObject.getString("title"));
					answerBean.setDesc(cObject.getString("summary"));
					answerBean.setTime(cObject.getString("thumb_img_url"));
					
					carTongzhi.add(answerBean);
				}
				
				if(adapterToutiao == null) {
					adapterToutiao = new CMZixunAdapter(context, carTongzhi);
					lvListYongcheTouTiao.setAdapter(adapterToutiao);
				} else {
					adapterToutiao.notifyDataSetChanged();
				}
			} else {
				hasNextZhuanti = data.getBoolean("has_next");
				if(carZhuanti == null) {
					carZhuanti = new ArrayList<CarDetails>();
				}
				JSONArray list = data.getJSONArray("list");
				for (int i = 0; i < list.length(); i++) {
					JSONObject cObject = list.getJSONObject(i);
					CarDetails answerBean = new CarDetails();
					
					// Topic items use a different mapping: article_id into id, title into category
					// and title_img_url into avatar.
					answerBean.setId(cObject.getString("article_id"));
					answerBean.setDesc(cObject.getString("summary"));
					answerBean.setCategory(cObject.getString("title"));
					answerBean.setAvartar(cObject.getString("title_img_url"));
					
					carZhuanti.add(answerBean);
				}
				
				if(zhuantiAdapter == null) {
					// This adapter is given the fragment itself rather than the context.
					zhuantiAdapter = new CMZhuantiAdapter(this, carZhuanti);
					lvListChemizhuanti.setAdapter(zhuantiAdapter);
				} else {
					zhuantiAdapter.notifyDataSetChanged();
				}
			}
			
		} else {
			String mesage = object.getJSONObject("error").getString("msg");
			showToast(context, mesage);
			rollbackPage(category);
		}
	}


	private void getOffLineata(int offline_version, String url) {
		int gloaleOffLineVersion = loginPreference.getGloaleOffLineVersion();
		// Any difference starts the offline service, not only a newer version; for example, stored
		// 5 and server 4 also start it.
		if(gloaleOffLineVersion!= offline_version) {
			MainActivity.getInstance().startOffLineService(offline_version, url);
		}
	}

	//是否更新配置文件
	protected void getConfigData(final int config_version) {
		int gloaleConfigVersion = loginPreference.getGloaleConfigVersion();
		// The system config is fetched only when the stored version differs. It is saved with the
		// new version only when the reply's error code is 0, and parse errors are just printed.
		if(gloaleConfigVersion!= config_version) {
			RequestParams requestParams = new RequestParams();
			CMHttpClient.getInstance().post("v2/config/system", requestParams, new CMHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] data) {
					super.onSuccess(statusCode, headers, data);
					
					try {
						JSONObject object = new JSONObject(new String(data));
						JSONObject error = object.getJSONObject("error");
						int code = error.getInt("code");
						if(code == 0) {
							//保存配置
							loginPreference.setGloaleConfig(config_version, object.toString());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	/**
	 * Returns an instance with no arguments, so onCreate sets index to 0 and the first tab is
	 * shown.
	 */
	public static CMFaxianFragment getInstance() {
		return new CMFaxianFragment();
	}
}
