/*
 * Shows a paged, pull-to-refresh list of questions for a fixed category, filtered by the car brand
 * and series saved in preferences, and sends taps to the search, menu, profile, login,
 * ask-question and car-choice screens. onCreateView inflates once and calls getData. getData
 * raises indexPage, takes the synchronized loading flag and posts to "home/getList". The response
 * handler releases the flag and passes the body to configData, which appends parsed items to
 * cmSearchItems and creates or refreshes the adapter. onResume restarts from page one when the
 * refresh flag for slot 2 is 1, and scrolling hides or shows the ask button.
 */
package com.zalremex.gui.ui.baoyang;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.adapter.CMSearchAdapter;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.cminterface.OnCmbackListener;
import com.zalremex.gui.http.CMHttpClient;
import com.zalremex.gui.http.CMHttpResponseHandler;
import com.zalremex.gui.mode.CMSearchItem;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.sharedpreference.CMPreference;
import com.zalremex.gui.ui.addcar.CMAddcarFragment;
import com.zalremex.gui.ui.addquestion.CMAddquestionFragment;
import com.zalremex.gui.ui.login.CMLoginFragment;
import com.zalremex.gui.ui.search.CMSearchFragment;
import com.zalremex.gui.ui.wo.CMWoFragment;
import com.zalremex.gui.utils.AppTools;
import com.zalremex.gui.utils.CMLog;
import com.zalremex.gui.utils.Util;
import com.zalremex.gui.view.CMPullRefreshListView;
import com.zalremex.gui.view.pulltorefrsh.PullToRefreshBase;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 保养页面
 */
public class CMBaoyangFragment extends BaseFragment implements View.OnClickListener,OnCmbackListener {
	/**
	 * Holds the hosting activity; every navigation path checks that it is a MainActivity before
	 * casting.
	 */
	private Context context = null;// 上下文
	// header上的车型文本
	private TextView tvHeaderAdd = null;
	// 问题列表
	private CMPullRefreshListView lvList = null;
	// 信息列表
	private List<CMSearchItem> cmSearchItems = null;

	// 新消息标记
	private ImageView ivImageView;
	private LayoutInflater layoutInflater = null;
	private CMLoginPreference loginPreference;
	// 提问按钮

	private Button btQuestion;

	/**
	 * Set to true when the arguments contain the key "isBack", whatever its value. It turns the
	 * menu icon into a back arrow and makes the menu tap pop the back stack.
	 */
	public boolean isBack = false;
	/**
	 * Allows only one list request at a time: getData sets it before posting and both response
	 * callbacks clear it. The accessors are synchronized, but the field is also public.
	 */
	public boolean isLoading = false;
	/**
	 * Last page requested, where 0 means none yet; getData increments it before sending, so the
	 * first request is page 1.
	 */
	private int indexPage = 0;
	private CMSearchAdapter adapter = null;

	private CMPreference preference = null;

	/**
	 * Cached so that returning to this fragment reuses the built list instead of inflating and
	 * loading again.
	 */
	private View view = null;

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
		preference = new CMPreference(context);

		if (bundle != null) {
			if (bundle.containsKey("isBack")) {
				isBack = true;
			}

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only the first call inflates, wires the views and loads page 1. Later calls detach the
		// cached view from its old parent, because a view with a parent cannot be added to another
		// container.
		if (view == null) {
			view = inflater.inflate(R.layout.cm_common_list_view, null);
			initView(view);
			getData();
		} else {
			ViewGroup viewGroup = (ViewGroup) view.getParent();
			if (viewGroup != null)
				viewGroup.removeView(view);
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// 判断切换车型


		String carBrand = preference.getChooseCarName();
		// The header text changes only when a car name is saved, and its compound drawables are
		// cleared so the name shows alone.
		if (!Util.isEmpty(carBrand)) {
			tvHeaderAdd.setCompoundDrawables(null, null, null, null);
			tvHeaderAdd.setText(carBrand);
		}

		if (loginPreference.getUnReadMessage() > 0) {
			ivImageView.setVisibility(View.VISIBLE);
		} else {
			ivImageView.setVisibility(View.GONE);
		}


		MainActivity.getInstance().mContent = this;

		MobclickAgent.onPageStart("CM_Baoyang");

		// A flag of 1 means a reload was requested for slot 2. It is reset to 0 first so the next
		// resume does not reload again. indexPage goes to 0 and the lock is released, so getData
		// asks for page 1 even while an older request is in flight.
		int flag = preference.isNeedRefreshData(2);

		if (flag == 1) {

			preference.setNeedRefreshData(0, 2);

			indexPage = 0;
			setLoading(false);
			if (cmSearchItems != null)
				cmSearchItems.clear();

			getData();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("CM_Baoyang");
	}

	@Override
	public void onCoverViewHideOrShow(boolean isHide) {
		if (isHide) {
			coverView.setVisibility(View.VISIBLE);
		} else {
			coverView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 信息搜索
		case R.id.tvSearch:

			// Opens search with this list's category name as the "category" argument.
			if (null == context || !(context instanceof MainActivity)) {
				return;
			}

			// 跳转到搜索页面
			CMSearchFragment cmSearchFragment = CMSearchFragment.getInstance();
			Bundle bbylstBundle = new Bundle();
			bbylstBundle.putString("category", getString(R.string.baoyang));
			cmSearchFragment.setArguments(bbylstBundle);
			((MainActivity) context).switchContent(cmSearchFragment, true);
			break;

		// 菜单
		case R.id.ivMenu:
			// When the fragment was opened with isBack, the menu button works as a back button and
			// the menu is not opened.
			if (isBack) {
				getFragmentManager().popBackStack();
				return;
			}

			if (null == context || !(context instanceof MainActivity)) {
				return;
			}
			// Opening the menu hides the new-message dot and sets the stored unread count to zero.
			ivImageView.setVisibility(View.GONE);
			loginPreference.setUnReadMessage(0);
			Map<String, String> map = new HashMap<String, String>();
			map.put("category", "保养");
			MobclickAgent.onEvent(context, "CM_MENU", map);
			((MainActivity) context).sm.toggle(true);

			break;

		// 跳转个性中心
		case R.id.ivProfileInfo:
			if (null == context || !(context instanceof MainActivity)) {
				return;
			}
			Map<String, String> maps = new HashMap<String, String>();
			maps.put("category", "保养");
			MobclickAgent.onEvent(context, "CM_USER", maps);

			// 跳转到个人中心
			CMWoFragment woFragment = CMWoFragment.getInstance();
			((MainActivity) context).switchContent(woFragment, true);
			break;
		case R.id.btQuestion:
			if (null == context || !(context instanceof MainActivity)) {
				return;
			}
			String token = loginPreference.getLoginToken();
			// Without a login token the login screen opens, with this fragment passed to it;
			// otherwise the ask-question screen opens with this category.
			if (Util.isEmpty(token)) {// 如果token为空则跳转到登录页面
				if (context instanceof MainActivity) {
					CMLoginFragment fragment = CMLoginFragment
							.getInstance(this);
					((MainActivity) context).switchContent(fragment, true);
				}

			} else {

				MobclickAgent.onEvent(context, "CM_SHOUYE_TIWEN");

				CMAddquestionFragment addquestionFragment = CMAddquestionFragment
						.getInstance();
				Bundle arg = new Bundle();
				arg.putString("category", getString(R.string.baoyang));
				addquestionFragment.setArguments(arg);
				((MainActivity) context).switchContent(addquestionFragment,
						true);
			}
			break;

		}
	}

	// 初始化
	private void initView(View view) {
		// coverView is used by onCoverViewHideOrShow, where isHide true makes the cover visible
		// and false hides it.
		coverView = view.findViewById(R.id.cm_cover_view);
		view.findViewById(R.id.tvSearch).setOnClickListener(this);
		view.findViewById(R.id.ivMenu).setOnClickListener(this);
		view.findViewById(R.id.ivProfileInfo).setOnClickListener(this);

		lvList = (CMPullRefreshListView) view.findViewById(R.id.lvList);
		// Both pull directions are enabled: pulling down reloads from page 1 and pulling up
		// fetches the next page.
		lvList.setMode(PullToRefreshBase.Mode.BOTH);
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// The list is emptied and the adapter notified before the request. If getData then
				// returns early (no network or a request already running), the list stays empty
				// with indexPage at 0.
				if (cmSearchItems != null)
					cmSearchItems.clear();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				indexPage = 0;
				getData();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				getData();
			}
		});
		// 消息数

		ivImageView = (ImageView) view.findViewById(R.id.ivImageView);
		ImageView ivMent = (ImageView) view.findViewById(R.id.ivMent);
		if (isBack) {
			ivMent.setBackgroundResource(R.drawable.back);
		} else {
			ivMent.setBackgroundResource(R.drawable.mainmenuleft);
		}
		// 提问
		btQuestion = (Button) view.findViewById(R.id.btQuestion);
		btQuestion.setOnClickListener(this);
		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Acts only when scrolling stops: if isScrollUp is true the ask button is hidden,
				// otherwise it is shown.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

					if (lvList.isScrollUp()) {
						CMLog.i("TAG", "=====UP=======");
					} else {
						CMLog.i("TAG", "===DOWM=========");
					}
					startHideOrShowAnimation(lvList.isScrollUp());
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		// 增加header
		initHeader();
	}

	// 初始化header的view
	private void initHeader() {
		// The car-choice header is added to the ListView as a header view, so it scrolls with the
		// items.
		View headerViewGroup = layoutInflater.inflate(R.layout.lladdtitle,
				null);
		headerViewGroup.findViewById(R.id.llBaikeHome).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						if (null == context || !(context instanceof MainActivity)) {
							return;
						}
						Map<String, String> maps = new HashMap<String, String>();
						maps.put("category", "保养车辆选择");
						MobclickAgent.onEvent(context, "CM_CHOOSE_CAR");

						((MainActivity) context)
								.switchContent(
										CMAddcarFragment
												.getInstance(CMBaoyangFragment.this),
										true);
					}
				});
		tvHeaderAdd = (TextView) headerViewGroup.findViewById(R.id.tvHeaderAdd);
		String carBrandName = preference.getChooseCarName();
		if (!Util.isEmpty(carBrandName)) {
			tvHeaderAdd.setText(carBrandName);
		}
		ListView listView = lvList.getRefreshableView();
		listView.addHeaderView(headerViewGroup);
	}

	// 提问的显示和隐藏动画
	protected void startHideOrShowAnimation(boolean istrue) {

		Animation animation = null;
		if (istrue) {
			// 隐藏提问按钮
			if (btQuestion.getVisibility() == View.GONE) {
				return;
			} else {
				// 开启动画
				animation = AnimationUtils.loadAnimation(context, R.anim.ad_out);
				animation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						btQuestion.setVisibility(View.GONE);
					}
				});
			}

		} else {
			// 显示提问按钮
			if (btQuestion.getVisibility() == View.VISIBLE) {
				return;
			} else {
				// 开启动画
				animation = AnimationUtils.loadAnimation(context, R.anim.ad_in);
				animation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						btQuestion.setVisibility(View.VISIBLE);
					}
				});
			}
		}

		btQuestion.startAnimation(animation);
	}

	// 获取保养提问列表
	private void getData() {
		// Without a network only a toast is shown; no request is sent and indexPage is unchanged.
		if (!AppTools.isNetConnected(context)) {
			Toast.makeText(context, getString(R.string.net_no_open_str),
					Toast.LENGTH_SHORT).show();
			return;
		}



		if (isLoading()) {
			return;
		}
		// requestPage records the page of this request. Example: indexPage 2 becomes 3 and page 3
		// is requested. On failure it drops back to 2 only if indexPage is still 3, so a reset to
		// 0 or 1 by pull-down or onResume in the meantime is not undone.
		indexPage++;
		final int requestPage = indexPage;
		setLoading(true);// 锁定
		showDialog(context);
		// 配置请求
		RequestParams params = new RequestParams();
		params.put("pageNum", indexPage);
		// The category id is fixed at 2; brand and series come from the saved car choice.
		params.put("category_id", 2);
		params.put("brand_id", preference.getChooseCarBrandId());
		params.put("series_id", preference.getChooseCarSeriesId());
		CMLog.i("TAG", "========bBAOYANG-=========" + params.toString());
		// 发送请求
		CMHttpClient.getInstance().post("home/getList", params,
				new CMHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						super.onSuccess(statusCode, headers, responseBody);
						try {
							// Refresh state, lock and dialog are cleared before parsing, so they
							// are released even when configData throws. The exception is only
							// logged.
							lvList.onRefreshComplete();
							setLoading(false);
							dismissDialog();
							configData(new String(responseBody));
						} catch (Exception e) {
							e.printStackTrace();
							CMLog.i("TAG", "=====Exception===="
									+ e.getLocalizedMessage());
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						super.onFailure(statusCode, headers, responseBody,
								error);
						lvList.onRefreshComplete();
						dismissDialog();
						setLoading(false);
						if (indexPage == requestPage)
							indexPage--;

						showToast(context, error.getLocalizedMessage());
					}
				});

	}

	// 解析数据
	private void configData(String result) throws Exception {
		CMLog.i("TAG", "==========RESUTL======="+result);
		JSONObject json = new JSONObject(result);
		JSONObject headerJson = json.getJSONObject("header");
		int code = headerJson.getInt("code");



		// A header code other than 200 shows the raw response body as a toast and keeps the
		// existing items. indexPage stays advanced, so the next pull-up asks for the following
		// page.
		if (code != 200) {
			showToast(context, result);
			return;
		}
		
		JSONObject dataJson = json.getJSONObject("data");
		
		// When "noResultsDesc" is present, its text is shown and the list is not read, so the
		// items and adapter are left unchanged.
		if(dataJson.has("noResultsDesc")){
			showToast(context, dataJson.getString("noResultsDesc"));
			return;
		}

		// 获取未读消息数
		if (json.has("unread_msg_num")) {
			String unReadMsg = json.getString("unread_msg_num");
			if (Util.isEmpty(unReadMsg)) {
				loginPreference.setUnReadMessage(0);
			} else {
				loginPreference.setUnReadMessage(Integer.parseInt(unReadMsg));
			}

		}

		// 获取数据
		if (cmSearchItems == null) {
			cmSearchItems = new ArrayList<CMSearchItem>();
		}
		// Every entry must have a "user" object and all of the keys read below. A missing key
		// throws JSONException, which stops the loop: items added before it stay in the list, but
		// the adapter is not notified on this call.
		JSONArray dataArray = dataJson.getJSONArray("list");

		for (int i = 0, size = dataArray.length(); i < size; i++) {
			JSONObject object = dataArray.getJSONObject(i);
			JSONObject user = object.getJSONObject("user");
			CMSearchItem searchItem = new CMSearchItem();
			searchItem.setAvartar(user.getString("avatar"));
			// The reply label is the answer count followed by "条回复", so an answer_num of 5 gives
			// "5条回复".
			searchItem.setHuifu(object.getString("answer_num") + "条回复");
			searchItem.setName(user.getString("user_name"));
			searchItem.setTime(object.getString("created_time"));
			searchItem.setTitle(object.getString("title"));
			searchItem.setId(object.getString("id"));
			searchItem.setFenlei(object.getString("category"));
			searchItem.setCarIcon(user.getString("user_car_logo"));
			cmSearchItems.add(searchItem);
		}

		// The adapter is created on the first successful load and wraps the same list, so later
		// pages only need a notify.
		if (adapter == null) {
			adapter = new CMSearchAdapter(context, cmSearchItems);
			 
			lvList.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Returns a new fragment on every call, with no arguments set.
	 */
	public static CMBaoyangFragment getInstance() {
		CMBaoyangFragment fragment = new CMBaoyangFragment();
		return fragment;
	}

	@Override
	public void onCMBack(Bundle bundle) {
		// Called back by the car-choice screen or the login screen, which receive this fragment.
		// It shows the "carBrand" value, but onResume overwrites it with the saved car name when
		// that name is not empty.
		String carBrand = bundle.getString("carBrand");
		tvHeaderAdd.setCompoundDrawables(null, null, null, null);
		tvHeaderAdd.setText(carBrand);
	}

}
