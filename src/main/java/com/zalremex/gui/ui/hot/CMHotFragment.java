/*
 * Shows two paged lists of encyclopedia entries, a hot tab and a new tab, each in its own
 * pull-to-refresh list, with an auto-scrolling image carousel as the header of the hot list.
 * changeTab picks the visible list and calls getData, which posts a page request to the hot or new
 * endpoint. The response handler ends the refresh animation, clears the loading flag and passes
 * the body to configData, which parses it and appends items to that tab's list. The page counters,
 * the loading flag and the item lists are shared by these paths, and the root view is inflated
 * once and reused when the fragment's view is recreated.
 */
package com.zalremex.gui.ui.hot;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.adapter.CMHotAdapter;
import com.zalremex.gui.adapter.circle_adapter.ImagePagerAdapter;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.http.CMHttpClient;
import com.zalremex.gui.http.CMHttpResponseHandler;
import com.zalremex.gui.mode.CMHotItem;
import com.zalremex.gui.mode.CarBrandItem;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.ui.wo.CMWoFragment;
import com.zalremex.gui.utils.AppTools;
import com.zalremex.gui.utils.CMLog;
import com.zalremex.gui.utils.Util;
import com.zalremex.gui.view.AutoScrollViewPager.AutoScrollViewPager;
import com.zalremex.gui.view.CirclePageIndicator.CirclePageIndicator;
import com.zalremex.gui.view.pulltorefrsh.PullToRefreshBase;
import com.zalremex.gui.view.pulltorefrsh.PullToRefreshBase.Mode;
import com.zalremex.gui.view.pulltorefrsh.PullToRefreshBase.OnRefreshListener2;
import com.zalremex.gui.view.pulltorefrsh.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class CMHotFragment extends BaseFragment implements OnClickListener {

	private PullToRefreshListView lvListHot;
	private PullToRefreshListView lvListNew;

	private AutoScrollViewPager autoScrollViewPager;
	private CirclePageIndicator circlePageIndicator;

	private TextView tvNew;
	private TextView tvHot;

	/**
	 * Backing lists for the two adapters, created on first data in configData; each adapter keeps
	 * the same list, so clearing or appending and then calling notifyDataSetChanged refreshes the
	 * screen.
	 */
	private List<CMHotItem> hotListItems = null;
	private List<CMHotItem> lastListItems = null;

	private Context context;
	private LayoutInflater layoutInflater;
	/**
	 * Selected tab: 0 means hot, any other value means new.
	 */
	private int index = 0;
	/**
	 * Last page requested per tab; 0 means the next request asks for page 1.
	 */
	private int indexHotPage = 0;
	private int indexNewPage = 0;

	public boolean isBack = false;
	/**
	 * Set while a request is in flight so getData starts no second one; the accessors are
	 * synchronized.
	 */
	public boolean isLoading = false;
	/**
	 * Kept across view recreation so the lists and their loaded data survive.
	 */
	private View view = null;

	private CMHotAdapter adapterHot = null;
	private CMHotAdapter adapterNew = null;
	private CMLoginPreference loginPreference;
	private ImageView backImageView;
	private ImageView ivImageView;

	public synchronized boolean isLoading() {
		return isLoading;
	}

	public synchronized void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		isBack = false;
		loginPreference = new CMLoginPreference(context);
		layoutInflater = LayoutInflater.from(context);
		Bundle bundle = getArguments();
		// getArguments must not be null here, and "index" chooses the starting tab.
		index = bundle.getInt("index");
		// Only the presence of the key matters; its value is never read.
		if (bundle.containsKey("isBack")) {
			isBack = true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (view == null) {
			view = inflater.inflate(R.layout.cm_hot_view, null);
			initView(view);
			// initView has already called changeTab, so while that request is in flight this call
			// finds isLoading set and sends nothing.
			getData(0);
		} else {
			// A View can have only one parent, so the cached view is detached from its old
			// container before it is returned again.
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		}

		return view;
	}

	public static CMHotFragment getInstance() {
		return new CMHotFragment();
	}

	@Override
	public void onResume() {
		MainActivity.getInstance().mContent = this;
		super.onResume();
		MobclickAgent.onPageStart("CM_Baike");
		// The badge shows whenever the stored unread count is positive; configData updates that
		// count from each server response.
		if (loginPreference.getUnReadMessage() > 0)
			ivImageView.setVisibility(View.VISIBLE);
		else
			ivImageView.setVisibility(View.GONE);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("CM_Baike");
	}

	@Override
	public void onCoverViewHideOrShow(boolean isShow) {
		if (isShow) {
			coverView.setVisibility(View.VISIBLE);
		} else {
			coverView.setVisibility(View.GONE);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivHotMenu:
			// When the fragment was opened with "isBack", the menu button acts as back and pops
			// the back stack instead of toggling the side menu.
			if (isBack) {
				getFragmentManager().popBackStack();
			} else if (context instanceof MainActivity) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("category", "百科");
				MobclickAgent.onEvent(context, "CM_MENU", map);
				((MainActivity) context).sm.toggle(true);
			}
			break;
		case R.id.tvHot:
			changeTab(0);
			break;
		case R.id.tvNew:
			changeTab(1);
			break;
		// Opening the profile clears both the badge and the stored unread count.
		case R.id.ivHotProfileInfo:
			if (context instanceof MainActivity) {
				ivImageView.setVisibility(View.GONE);
				loginPreference.setUnReadMessage(0);
				Map<String, String> map = new HashMap<String, String>();
				map.put("category", "百科");
				MobclickAgent.onEvent(context, "CM_USER", map);
				CMWoFragment mf = CMWoFragment.getInstance();
				((MainActivity) context).switchContent(mf, true);
			}
			break;
		default:
			break;
		}

	}

	private void getData(int indexPage) {
		if (!AppTools.isNetConnected(context)) {
			Toast.makeText(context, getString(R.string.net_no_open_str),
					Toast.LENGTH_SHORT).show();
		} else if (!isLoading()) {
			setLoading(true);
			showDialog(context);
			// The tab is captured at send time, so a response that arrives after the user switches
			// tabs still updates the list that asked for it.
			final int tab = index;
			RequestParams params = new RequestParams();
			String url = null;
			// The counter is incremented before sending: after a reset it goes from 0 to 1, and
			// after pages 1 to 3 the next pull-up asks for page 4.
			if (index == 0) {
				indexHotPage++;
				params.put("page", indexHotPage);
				url = "master/Encyclopedias_hot";
			} else {
				indexNewPage++;
				params.put("page", indexNewPage);
				url = "master/Encyclopedias_new";
			}
			CMLog.i("TAG", url + "========params===========" + params.toString());
			CMHttpClient.getInstance().post(url, params,
					new CMHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							super.onSuccess(statusCode, headers, responseBody);
							try {
								// Loading is cleared before configData runs, so a parse error
								// cannot leave the fragment unable to request again.
								if (tab == 0)
									lvListHot.onRefreshComplete();
								else
									lvListNew.onRefreshComplete();
								setLoading(false);
								dismissDialog();
								// Any exception from configData, such as a missing JSON key, is
								// caught here and only printed.
								configData(new String(responseBody), tab);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							super.onFailure(statusCode, headers, responseBody,
									error);
							setLoading(false);
							// Undoing the increment makes the next attempt ask for the same page:
							// a failed request for page 4 leaves the counter at 3.
							if (tab == 0)
								indexHotPage--;
							else
								indexNewPage--;
							if (tab == 0)
								lvListHot.onRefreshComplete();
							else
								lvListNew.onRefreshComplete();
							CMLog.i("TAG", statusCode + "=====onFailure======="
									+ (error != null ? error.getLocalizedMessage() : null));
							dismissDialog();
							// no body when the connection itself failed
							if (responseBody != null) {
								showToast(context, new String(responseBody));
							}
						}
					});
		}
	}

	private void initHeaderView(View homeHeaderView) {
		autoScrollViewPager = (AutoScrollViewPager) homeHeaderView
				.findViewById(R.id.viewPagerImagesHome);
		circlePageIndicator = (CirclePageIndicator) homeHeaderView
				.findViewById(R.id.autoPageIndicatorHome);
		// The header layout is shared with another screen, so its llBaikeHome section is hidden
		// here.
		homeHeaderView.findViewById(R.id.llBaikeHome).setVisibility(
				View.GONE);
	}

	private void initView(View view) {

		coverView = view.findViewById(R.id.cm_cover_view);
		backImageView = (ImageView) view.findViewById(R.id.ivMent);
		if (isBack)
			backImageView.setBackgroundResource(R.drawable.back);
		else
			backImageView.setBackgroundResource(R.drawable.mainmenuleft);

		view.findViewById(R.id.ivHotMenu).setOnClickListener(this);
		view.findViewById(R.id.ivHotProfileInfo).setOnClickListener(this);
		tvNew = (TextView) view.findViewById(R.id.tvNew);
		tvNew.setOnClickListener(this);
		tvHot = (TextView) view.findViewById(R.id.tvHot);
		tvHot.setOnClickListener(this);
		ivImageView = (ImageView) view.findViewById(R.id.ivImageView);

		lvListHot = (PullToRefreshListView) view.findViewById(R.id.lvListHot);
		// BOTH enables pull-down, which restarts from page 1, and pull-up, which loads the next
		// page.
		lvListHot.setMode(Mode.BOTH);
		lvListHot.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Resets the counter of the selected tab so that getData requests page 1, which
				// makes configData clear the old items.
				if (index == 0)
					indexHotPage = 0;
				else
					indexNewPage = 0;
				getData(index);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				getData(index);
			}

		});

		lvListNew = (PullToRefreshListView) view.findViewById(R.id.lvListNew);
		lvListNew.setMode(Mode.BOTH);
		lvListNew.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				if (index == 0)
					indexHotPage = 0;
				else
					indexNewPage = 0;
				getData(index);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				getData(index);
			}

		});
		
		View homeHeaderView = layoutInflater.inflate(
				R.layout.home_title_view, null);
		homeHeaderView.findViewById(R.id.tvAdd).setVisibility(View.GONE);
		initHeaderView(homeHeaderView);
		ListView listHotview = lvListHot.getRefreshableView();
		// The header is added only to the hot list, so the carousel never appears on the new tab.
		listHotview.addHeaderView(homeHeaderView);

		changeTab(index);
	}

	private void changeTab(int index) {
		this.index = index;
		if (index == 0) {
			// Clearing the flag lets a tab switch start its own request even while the other tab's
			// request is still pending.
			setLoading(false);
			tvHot.setTextColor(context.getResources().getColor(
					R.color.common_blue));
			tvHot.setBackgroundResource(R.drawable.menu_left_choose);
			tvNew.setTextColor(context.getResources().getColor(
					android.R.color.white));
			tvNew.setBackgroundResource(R.drawable.menu_right);
			lvListHot.setVisibility(View.VISIBLE);
			lvListNew.setVisibility(View.GONE);

		} else {			
			setLoading(false);
			tvNew.setTextColor(context.getResources().getColor(
					R.color.common_blue));
			tvNew.setBackgroundResource(R.drawable.menu_right_choose);
			tvHot.setTextColor(context.getResources().getColor(
					android.R.color.white));
			tvHot.setBackgroundResource(R.drawable.menu_left);
			lvListHot.setVisibility(View.GONE);
			lvListNew.setVisibility(View.VISIBLE);
		}
		getData(index);
	}

	private void configData(String content, int index) throws Exception {
		CMLog.i("TAG", "=====HOT-------" + content);
		JSONObject jobj = new JSONObject(content);
		// Anything other than a header code of 200 shows the raw body as a toast; missing keys
		// throw JSONException to the caller.
		int code = jobj.getJSONObject("header").getInt("code");
		if (code == 200) {
			JSONObject data = jobj.getJSONObject("data");
			JSONObject item = data.getJSONObject("list");
			if (jobj.has("unread_msg_num")) {
				String numberStr = jobj.getString("unread_msg_num");
				// An empty string is stored as 0; a value that is not numeric makes parseInt
				// throw.
				if (Util.isEmpty(numberStr)) {
					loginPreference.setUnReadMessage(0);
				} else {
					loginPreference.setUnReadMessage(Integer.parseInt(numberStr));
				}
			}
			if (index == 0) {
				if (hotListItems == null) {
					hotListItems = new ArrayList<CMHotItem>();
				}
				JSONArray array = item.getJSONArray("data");
				// An empty page only shows a toast and leaves the list and its adapter untouched.
				if (array.length() == 0) {
					showToast(context, "暂无数据");
				} else {
					// Page 1 means a fresh load or a pull-down refresh, so the earlier items are
					// dropped before the new ones are appended.
					if (indexHotPage == 1) {
						hotListItems.clear();
					}
					// The carousel is rebuilt only when the list is empty, that is, on the first
					// page or after a refresh, and not on later pages.
					if (hotListItems.size() == 0) {
						List<CarBrandItem> listHeader = new ArrayList<CarBrandItem>();
						JSONArray adArray = item.getJSONArray("carousel_top");
						for (int i = 0; i < adArray.length(); i++) {
							JSONObject obj1 = adArray.getJSONObject(i);
							CarBrandItem carBrandItem = new CarBrandItem();
							// Each carousel entry's link, img and title are stored in the brand
							// name, brand URL and car id fields of CarBrandItem.
							carBrandItem.setBrandName(obj1.getString("link"));
							carBrandItem.setBrandUrl(obj1.getString("img"));
							carBrandItem.setCarId(obj1.getString("title"));
							listHeader.add(carBrandItem);
						}
						ImagePagerAdapter adapter = new ImagePagerAdapter(
								context, listHeader, 2);
						autoScrollViewPager.setInterval(1500);
						autoScrollViewPager
								.setAutoScrollDurationFactor(2.0);
						autoScrollViewPager.setSlideBorderMode(1);
						autoScrollViewPager.setStopScrollWhenTouch(true);
						autoScrollViewPager.setAdapter(adapter);
						circlePageIndicator.setCentered(false);
						circlePageIndicator.setInLoop(true);
						circlePageIndicator
								.setViewPager(autoScrollViewPager);
						autoScrollViewPager.startAutoScroll();
					}

					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						CMHotItem hotItem = new CMHotItem();
						hotItem.setTitle(obj.getString("title"));
						hotItem.setName(obj.getString("author"));
						hotItem.setTime(obj.getString("created_time"));
						hotItem.setCount(obj.getInt("praise_num"));
						hotItem.setUrl(obj.getString("img"));
						hotItem.setId(obj.getString("link"));
						hotListItems.add(hotItem);
					}
					// The adapter is created once, on the first non-empty page; later pages only
					// notify it that its list has changed.
					if (adapterHot == null) {
						adapterHot = new CMHotAdapter(context, hotListItems);
						lvListHot.setAdapter(adapterHot);
					} else {
						adapterHot.notifyDataSetChanged();
					}
				}
			} else {
				if (lastListItems == null) {
					lastListItems = new ArrayList<CMHotItem>();
				}

				JSONArray array = item.getJSONArray("data");
				if (array.length() == 0) {
					showToast(context, "暂无数据");
				} else {
					// The new tab uses the same page-1 reset and append rules as the hot tab, but
					// it has no carousel.
					if (indexNewPage == 1) {
						lastListItems.clear();
					}
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						CMHotItem hotNewItem = new CMHotItem();
						hotNewItem.setTitle(obj.getString("title"));
						hotNewItem.setName(obj.getString("author"));
						hotNewItem.setTime(obj.getString("created_time"));
						hotNewItem.setCount(obj.getInt("praise_num"));
						hotNewItem.setUrl(obj.getString("img"));
						hotNewItem.setId(obj.getString("link"));
						lastListItems.add(hotNewItem);
					}

					if (adapterNew == null) {
						adapterNew = new CMHotAdapter(context, lastListItems);
						lvListNew.setAdapter(adapterNew);
					} else {
						adapterNew.notifyDataSetChanged();
					}
				}
			}

		} else {
			// For a non-200 code the whole response text is shown to the user.
			showToast(context, content);
		}
	}
}
