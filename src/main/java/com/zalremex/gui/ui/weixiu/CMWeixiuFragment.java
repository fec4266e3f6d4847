/*
 * Shows a paged, pull-to-refresh list of repair questions loaded from "home/getList", plus buttons
 * for the menu, search, profile, choosing a car and asking a question. onCreateView inflates the
 * view once and keeps it, initView wires the list, header and button, and getData posts a single
 * page request. The success handler passes the JSON to configData, which appends items and creates
 * or refreshes the adapter. indexPage and the synchronized isLoading flag are shared by the pull
 * gestures, onResume and the HTTP callbacks, so a new request does not start while one is pending
 * and a failed page is asked for again with the same number.
 */
package com.zalremex.gui.ui.weixiu;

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

public class CMWeixiuFragment extends BaseFragment implements View.OnClickListener, OnCmbackListener {
	private LayoutInflater layoutInflater;
	private List<CMSearchItem> cmSearchItems = null;
	private CMPreference preference;
	private CMLoginPreference loginPreference;
	/**
	 * Set in onCreate when the arguments contain "isBack"; it makes the menu icon a back arrow and
	 * makes its click pop the back stack instead of toggling the side menu.
	 */
	public boolean isBack = false;
	/**
	 * Guards getData: it is set before posting and cleared in both the success and failure
	 * callbacks.
	 */
	public boolean isLoading = false;
	private TextView tvHeaderAdd;
	private Button btQuestion;
	private CMPullRefreshListView lvList;
	/**
	 * Last page number requested; 0 means none yet, and getData adds one before sending, so the
	 * first request asks for page 1.
	 */
	private int indexPage = 0;
	private CMSearchAdapter adapter = null;
	private ImageView ivImageView;
	private Context context;
	private View view;
	/**
	 * The loading flag is read and written through these synchronized accessors from the UI and
	 * from the HTTP callbacks.
	 */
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
		layoutInflater = LayoutInflater.from(context);
		preference = new CMPreference(context);
		loginPreference = new CMLoginPreference(context);
		Bundle bundle = getArguments();
		// Only the presence of the key matters; its value is never read.
		if (bundle != null && bundle.containsKey("isBack")) {
			isBack = true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept across calls, so the list and its data survive re-creation;
		// getData runs only on the first inflate.
		if (view == null) {
			view = inflater.inflate(R.layout.cm_common_list_view, null);
			initView(view);
			getData();
			return view;
		} else {
			// A View can have only one parent, so the kept view is detached from its old container
			// before it is returned again.
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		MainActivity.getInstance().mContent = this;
		MobclickAgent.onPageStart("CM_Weixiu");
		String carName = preference.getChooseCarName();
		// Once a car has been chosen, the header's default drawable is removed and the car name is
		// shown instead.
		if (!Util.isEmpty(carName)) {
			tvHeaderAdd.setCompoundDrawables(null, null, null, null);
			tvHeaderAdd.setText(carName);
		}

		if (loginPreference.getUnReadMessage() > 0) {
			ivImageView.setVisibility(View.VISIBLE);
		} else {
			ivImageView.setVisibility(View.GONE);
		}

		// 判断刷新列表
		if (preference.isNeedRefreshData(1) == 1) {
			preference.setNeedRefreshData(0, 1);
			indexPage = 0;
			setLoading(false);
			if (cmSearchItems != null) {
				cmSearchItems.clear();
			}
			getData();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("CM_Weixiu");
	}

	@Override
	public void onCoverViewHideOrShow(boolean isHideOrShow) {
		if (isHideOrShow) {
			coverView.setVisibility(View.VISIBLE);
		} else {
			coverView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ivMenu:
			// When opened with "isBack" this button goes back; otherwise it logs a menu event and
			// toggles the activity's sliding menu.
			if (isBack) {
				getFragmentManager().popBackStack();
			} else {
				if (context instanceof MainActivity) {
					// 菜单页面事件
					Map<String, String> map = new HashMap<String, String>();
					map.put("category", "维修");
					MobclickAgent.onEvent(context, "CM_MENU", map);
					((MainActivity) context).sm.toggle(true);
				}
			}
			break;
		case R.id.ivProfileInfo:
			if (context instanceof MainActivity) {
				ivImageView.setVisibility(View.GONE);
				loginPreference.setUnReadMessage(0);// 进入我的车馆，将消息标识符设置为0
				// 我的个人中心
				Map<String, String> map = new HashMap<String, String>();
				map.put("category", "维修");
				MobclickAgent.onEvent(context, "CM_USER", map);
				CMWoFragment fragment = CMWoFragment.getInstance();
				((MainActivity) context).switchContent(fragment, true);
			}
			break;
		case R.id.tvSearch:
			if (context instanceof MainActivity) {
				if (context instanceof MainActivity) {
					CMSearchFragment fragment = CMSearchFragment.getInstance();
					Bundle	bundle = new Bundle();
					bundle.putString("category", getString(R.string.guzhangweixiu));
					fragment.setArguments(bundle);
					((MainActivity)context).switchContent(fragment, true);
				}
			}

			break;
		case R.id.btQuestion:
			if (context instanceof MainActivity) {
				// Without a login token the user is sent to login, with this fragment as the
				// callback; otherwise the ask-question screen opens with the repair category.
				if (Util.isEmpty(loginPreference.getLoginToken())) {
					if (context instanceof MainActivity) {
						CMLoginFragment fragmentLogin = CMLoginFragment.getInstance(this);
						((MainActivity) context).switchContent(fragmentLogin, true);
					}
				} else {
					MobclickAgent.onEvent(context, "CM_SHOUYE_TIWEN");
					CMAddquestionFragment fragment = CMAddquestionFragment.getInstance();
					Bundle	bundle = new Bundle();
					bundle.putString("category", getString(R.string.guzhangweixiu));
					fragment.setArguments(bundle);
					((MainActivity) context).switchContent(fragment, true);
				}
			}
			break;
		}
		
		
	}

	private void initView(View view) {
		coverView = view.findViewById(R.id.cm_cover_view);
		view.findViewById(R.id.tvSearch).setOnClickListener(this);
		view.findViewById(R.id.ivMenu).setOnClickListener(this);
		view.findViewById(R.id.ivProfileInfo).setOnClickListener(this);
		lvList = (CMPullRefreshListView) view.findViewById(R.id.lvList);
		ivImageView = (ImageView) view.findViewById(R.id.ivImageView);
		// Both directions are enabled: pulling down clears the items and restarts at page 1, and
		// pulling up fetches the next page.
		lvList.setMode(PullToRefreshBase.Mode.BOTH);
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (cmSearchItems != null) {
					cmSearchItems.clear();
				}
				indexPage = 0;
				getData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				getData();
			}
		});
		// The back-or-menu drawable is chosen from isBack so the icon matches what onClick does
		// for ivMenu.
		ImageView backImageView = (ImageView) view.findViewById(R.id.ivMent);
		if (isBack) {
			backImageView.setBackgroundResource(R.drawable.back);
		} else {
			backImageView.setBackgroundResource(R.drawable.mainmenuleft);
		}
		btQuestion = (Button) view.findViewById(R.id.btQuestion);
		btQuestion.setOnClickListener(this);
		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView paramAbsListView, int scrollState) {
				// The button animation runs only when scrolling stops. isScrollUp() true hides the
				// ask button and false shows it.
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
			public void onScroll(AbsListView paramAbsListView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		// initHeader assigns tvHeaderAdd, which onResume and onCMBack use later, so it must run
		// during view setup.
		initHeader();
	}

	private void initHeader() {
		// The header row is inflated separately and added as a list header, so it scrolls with the
		// items.
		View view = layoutInflater.inflate(R.layout.lladdtitle, null);
		view.findViewById(R.id.llBaikeHome).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (context instanceof MainActivity) {
					// 升级车辆选择
					Map<String, String> map = new HashMap<String, String>();
					map.put("category", "升级车辆选择");
					MobclickAgent.onEvent(context, "CM_CHOOSE_CAR");
					((MainActivity) context).switchContent(CMAddcarFragment.getInstance(CMWeixiuFragment.this), true);
				}
			}
		});
		tvHeaderAdd = (TextView) view.findViewById(R.id.tvHeaderAdd);
		lvList.getRefreshableView().addHeaderView(view);
	}

	/**
	 * isShow true plays ad_out and sets the button GONE when the animation ends; false plays ad_in
	 * and makes it VISIBLE. The early returns skip replaying an animation when the button is
	 * already in the target state.
	 */
	protected void startHideOrShowAnimation(final boolean isShow) {
		Animation animation = null;
		if (isShow) {
			if (btQuestion.getVisibility() == View.GONE) {
				return;
			}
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
		} else {
			if (btQuestion.getVisibility() == View.VISIBLE) {
				return;
			}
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
		btQuestion.startAnimation(animation);
	}

	private void getData() {
		// With no network the request is skipped and the pull spinner is stopped; indexPage is
		// left unchanged, so the next try asks for the same page.
		if (!AppTools.isNetConnected(context)) {
			Toast.makeText(context, getString(R.string.net_no_open_str), Toast.LENGTH_SHORT).show();
			lvList.onRefreshComplete();
		} else {
			if (isLoading()) {
				return;
			}
			// For example, with indexPage at 2 this requests page 3; requestPage keeps that 3 so
			// the failure handler can tell whether a reset has happened since.
			indexPage = indexPage + 1;
			final int requestPage = indexPage;
			setLoading(true);
			showDialog(context);
			RequestParams params = new RequestParams();
			params.put("pageNum", indexPage);
			// The category id is fixed at 1 for this screen; brand and series come from the saved
			// car choice.
			params.put("category_id", 1);
			params.put("brand_id", preference.getChooseCarBrandId());
			params.put("series_id", preference.getChooseCarSeriesId());
			CMLog.i("TAG", "========WEIXIU-=========" + params.toString());
			CMHttpClient.getInstance().post("home/getList", params, new CMHttpResponseHandler() {

				@Override
				public void onSuccess(int code, Header[] header, byte[] data) {
					super.onSuccess(code, header, data);
					try {
						// The spinner, loading flag and dialog are reset before parsing, so they
						// recover even if configData throws; the exception is only logged.
						lvList.onRefreshComplete();
						setLoading(false);
						dismissDialog();
						configData(new String(data));
					} catch (Exception e) {
						e.printStackTrace();
						CMLog.i("TAG", "=====Exception====" + e.getLocalizedMessage());
					}
				}

				@Override
				public void onFailure(int code, Header[] header, byte[] data, Throwable throwable) {
					super.onFailure(code, header, data, throwable);
					lvList.onRefreshComplete();
					dismissDialog();
					setLoading(false);
					// The page is rolled back only if nothing reset it meanwhile. If page 3 fails
					// while indexPage is still 3, it drops to 2 and the next pull-up asks for 3
					// again. If a pull-down already moved it to 1, it is left alone.
					if (indexPage == requestPage) {
						indexPage = requestPage - 1;
					}
					showToast(context, throwable.getLocalizedMessage());
				}
			});
		}
	}

	private void configData(String content) throws Exception {
		CMLog.i("TAG", "==========RESUTL=======" + content);
		JSONObject jsonObject = new JSONObject(content);
		// 判断是否成功获取
		if (jsonObject.getJSONObject("header").getInt("code") == 200) {
			JSONObject objecJsonObject = jsonObject.getJSONObject("data");
			// 判断是否有问题
			if (objecJsonObject.has("noResultsDesc")) {
				showToast(context, objecJsonObject.getString("noResultsDesc"));
			} else {
				// The unread count is read from the top-level object, not from "data"; an empty
				// value stores 0. A non-numeric value throws, which onSuccess catches before any
				// items are parsed.
				if (jsonObject.has("unread_msg_num")) {
					String unread_msg_num = jsonObject.getString("unread_msg_num");
					if (Util.isEmpty(unread_msg_num)) {
						loginPreference.setUnReadMessage(0);
					}else {
						loginPreference.setUnReadMessage(Integer.parseInt(unread_msg_num));
					}
				}
				
				
				if (cmSearchItems == null) {
					cmSearchItems = new ArrayList<CMSearchItem>();
				}

				// Each entry needs a "user" object and every key read below. A missing key throws
				// and stops the loop, and entries already added stay in the list.
				JSONArray jsonArray = objecJsonObject.getJSONArray("list");
				int size = jsonArray.length();
				for (int i = 0; i < size; i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					JSONObject objectUser = object.getJSONObject("user");
					CMSearchItem cmSearchItem = new CMSearchItem();
					cmSearchItem.setAvartar(objectUser.getString("avatar"));
					// The reply count is shown with the suffix "条回复", for example "5条回复".
					cmSearchItem.setHuifu(object.getString("answer_num") + "条回复");
					cmSearchItem.setName(objectUser.getString("user_name"));
					cmSearchItem.setTime(object.getString("created_time"));
					cmSearchItem.setTitle(object.getString("title"));
					cmSearchItem.setId(object.getString("id"));
					cmSearchItem.setFenlei(object.getString("category"));
					cmSearchItem.setCarIcon(objectUser.getString("user_car_logo"));
					cmSearchItems.add(cmSearchItem);
				}
				// The adapter is built once around the same list, so later pages only append to
				// that list and notify.
				if (adapter == null) {
					adapter = new CMSearchAdapter(context, cmSearchItems);
					lvList.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
			}

		} else {
			showToast(context, content);
		}
	}

	/**
	 * Returns a new fragment on each call; nothing is cached here.
	 */
	public static CMWeixiuFragment getInstance() {
		return new CMWeixiuFragment();
	}

	@Override
	public void onCMBack(Bundle bundle) {
		tvHeaderAdd.setCompoundDrawables(null, null, null, null);
		tvHeaderAdd.setText(bundle.getString("carBrand"));
	}
}
