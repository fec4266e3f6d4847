/*
 * Shows a paged pull-to-refresh list of insurance and annual-inspection questions (category 5).
 * getData posts to "home/getList" for the next page. configData then appends the parsed items to
 * one shared list and refreshes a single adapter over it. The synchronized isLoading flag keeps
 * requests from overlapping. onResume reloads from page 1 when preference slot 4 holds 1. The list
 * header shows the chosen car name, which onCMBack updates when the add-car page returns. When
 * scrolling stops, the ask-question button slides out or back in depending on the scroll
 * direction.
 */
package com.zalremex.gui.ui.baoxian;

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
 * 保险年检
 * 
 */
public class CMBaoxianFragment extends BaseFragment implements
		View.OnClickListener, OnCmbackListener {
	private Context context;
	private CMPullRefreshListView lvList;
	/**
	 * Null until the first successful response; after that every page is appended to this same
	 * list.
	 */
	private List<CMSearchItem> cmSearchItems = null;
	/**
	 * True only when the arguments carry an "isBack" key; the menu icon then pops the back stack
	 * instead of opening the side menu.
	 */
	public boolean isBack = false; // 返回键的显示
	/**
	 * Read and written through the synchronized accessors, so a request in flight blocks further
	 * getData calls until its response arrives.
	 */
	public boolean isLoading = false; // 是否需要进行访问网络
	/**
	 * Number of the last page requested; 0 means nothing has been requested. It rises before each
	 * post and falls back on failure, so a failed page 1 leaves it at 0.
	 */
	private int indexPage = 0;
	private CMSearchAdapter adapter = null;
	private CMPreference preference;
	private LayoutInflater layoutInflater;
	private TextView tvHeaderAdd;

	private ImageView ivImageView;
	private CMLoginPreference loginPreference;

	private Button btQuestion;

	/**
	 * Cached so that a re-created view keeps its loaded list and scroll state instead of
	 * reloading.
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
		preference = new CMPreference(context);
		Bundle bundle = getArguments();
		if (bundle != null) {
			// Only the presence of the key is checked; its value is ignored.
			if (bundle.containsKey("isBack")) {
				isBack = true;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// On the first call the view is inflated and page 1 is fetched. Later calls reuse the
		// cached view and first detach it from its old parent, because a View with a parent cannot
		// be added to another container.
		if (view == null) {
			view = inflater.inflate(R.layout.cm_common_list_view, null);
			initView(view);
			getData();
		} else if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A car chosen elsewhere replaces the header text, and its drawables are cleared so that
		// only the name shows.
		String ada = preference.getChooseCarName();
		if (!Util.isEmpty(ada)) {
			tvHeaderAdd.setCompoundDrawables(null, null, null, null);
			tvHeaderAdd.setText(ada);
		}
		MainActivity.getInstance().mContent = this;
		MobclickAgent.onPageStart("CM_Baoxian");
		if (loginPreference.getUnReadMessage() > 0) {
			ivImageView.setVisibility(View.VISIBLE);
		} else {
			ivImageView.setVisibility(View.GONE);
		}

		// The flag is cleared before reloading so the reload happens once. The page and the list
		// are reset so that getData asks for page 1 and the list does not keep stale rows.
		if (preference.isNeedRefreshData(4) == 1 && !isLoading()
				&& AppTools.isNetConnected(context)) {
			preference.setNeedRefreshData(0, 4);
			indexPage = 0;
			setLoading(false);
			if (cmSearchItems != null) {
				cmSearchItems.clear();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			getData();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("CM_Baoxian");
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
			// With isBack the icon acts as a back arrow; otherwise it logs a menu event and
			// toggles the activity's sliding menu.
			if (isBack) {
				getFragmentManager().popBackStack();
			} else {
				if (context instanceof MainActivity) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("category", "保险");
					MobclickAgent.onEvent(context, "CM_MENU", map); // 事件统计
					((MainActivity) context).sm.toggle(true);
				}
			}
			break;
		case R.id.ivProfileInfo:
			if (context instanceof MainActivity) {
				ivImageView.setVisibility(View.GONE);
				// Opening the profile page counts unread messages as seen and hides the badge.
				loginPreference.setUnReadMessage(0);
				Map<String, String> map = new HashMap<String, String>();
				map.put("category", "保险");
				MobclickAgent.onEvent(context, "CM_USER", map); // 事件统计
				CMWoFragment cmWoFragment = CMWoFragment.getInstance();
				((MainActivity) context).switchContent(cmWoFragment, true);
			}
			break;
		case R.id.tvSearch:
			if (context instanceof MainActivity) {
				CMSearchFragment fragment = CMSearchFragment.getInstance();
				Bundle bundle = new Bundle();
				bundle.putString("category", getString(R.string.baoxiannianxian));
				fragment.setArguments(bundle);
				((MainActivity) context).switchContent(fragment, true);
			}
			break;
		case R.id.btQuestion:
			if (context instanceof MainActivity) {
				// Without a login token, the login page opens with this fragment as its listener.
				// With a token, the question page opens, preset to this category.
				if (Util.isEmpty(loginPreference.getLoginToken())) {
					if (context instanceof MainActivity) {
						CMLoginFragment fragmentLogin = CMLoginFragment
								.getInstance(this);
						((MainActivity) context).switchContent(fragmentLogin,
								true);
					}
				} else {
					MobclickAgent.onEvent(context, "CM_SHOUYE_TIWEN"); // 事件统计
					CMAddquestionFragment fragment = CMAddquestionFragment
							.getInstance();
					Bundle bundle = new Bundle();
					bundle.putString("category", getString(R.string.baoxiannianxian));
					fragment.setArguments(bundle);
					((MainActivity) context).switchContent(fragment, true);
				}
			}
			break;
		default:
			break;
		}
	}

	private void initView(View view) {
		ImageView backImageView = ((ImageView) view.findViewById(R.id.ivMent));
		if (isBack) {
			backImageView.setBackgroundResource(R.drawable.back);
		} else {
			backImageView.setBackgroundResource(R.drawable.mainmenuleft);
		}
		coverView = view.findViewById(R.id.cm_cover_view);
		view.findViewById(R.id.tvSearch).setOnClickListener(this);
		view.findViewById(R.id.ivMenu).setOnClickListener(this);
		view.findViewById(R.id.ivProfileInfo).setOnClickListener(this);

		lvList = (CMPullRefreshListView) view.findViewById(R.id.lvList);
		// BOTH lets a pull-down restart from page 1 and a pull-up fetch the next page.
		lvList.setMode(PullToRefreshBase.Mode.BOTH);
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The list is cleared and the page reset only when idle and online; otherwise
				// getData either shows the offline toast or returns without a request.
				if (!isLoading() && AppTools.isNetConnected(context)) {
					if (cmSearchItems != null) {
						cmSearchItems.clear();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					indexPage = 0;
				}
				getData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				getData();
			}
		});
		ivImageView = (ImageView) view.findViewById(R.id.ivImageView);
		btQuestion = (Button) view.findViewById(R.id.btQuestion);
		btQuestion.setOnClickListener(this);
		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView paramAbsListView,
					int scrollState) {
				// Acts only once scrolling stops. isScrollUp true hides the question button and
				// false shows it.
				if (scrollState == SCROLL_STATE_IDLE) {
					if (lvList.isScrollUp()) {
						CMLog.i("TAG", "=====UP=======");
					} else {
						CMLog.i("TAG", "===DOWM=========");
					}
					startHideOrShowAnimation(lvList.isScrollUp());
				}
			}

			@Override
			public void onScroll(AbsListView paramAbsListView,
					int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {

			}
		});

		initHeader();
	}

	/**
	 * 初始化头部
	 */
	private void initHeader() {
		// The header goes inside the list view, so it scrolls with the rows and sits above them.
		View header = layoutInflater.inflate(R.layout.lladdtitle, null);
		header.findViewById(R.id.llBaikeHome).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (context instanceof MainActivity) {
							Map<String, String> map = new HashMap<String, String>();
							map.put("category", "保险车辆选择");
							MobclickAgent.onEvent(context, "CM_CHOOSE_CAR");
							((MainActivity) context)
									.switchContent(CMAddcarFragment
											.getInstance(CMBaoxianFragment.this), true);
						}
					}
				});

		tvHeaderAdd = (TextView) header.findViewById(R.id.tvHeaderAdd);
		String carName = preference.getChooseCarName();
		if (!Util.isEmpty(carName)) {
			tvHeaderAdd.setText(carName);
		}
		lvList.getRefreshableView().addHeaderView(header);

	}

	/**
	 * isShow true plays ad_out and sets the button GONE when the animation ends; false plays ad_in
	 * and sets it VISIBLE. The early returns skip the animation when the button is already in that
	 * state, so repeated idle events do not replay it.
	 */
	protected void startHideOrShowAnimation(boolean isShow) {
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
		// Offline, only a toast appears and the page number stays the same. While a request is
		// running, the call does nothing.
		if (!AppTools.isNetConnected(context)) {
			Toast.makeText(context, getString(R.string.net_no_open_str), Toast.LENGTH_SHORT).show();
		} else if (!isLoading()) {
			// Incremented before the post, so the first call sends pageNum 1 and the next one
			// sends 2.
			indexPage += 1;
			setLoading(true);
			showDialog(context);
			RequestParams params = new RequestParams();
			params.put("pageNum", indexPage);
			params.put("category_id", 5);
			CMLog.i("TAG", "========BAOXIAN-=========" + params.toString());
			CMHttpClient.getInstance().post("home/getList", params,
					new CMHttpResponseHandler() {
						@Override
						public void onSuccess(int paramInt,
								Header[] paramArrayOfHeader,
								byte[] paramArrayOfByte) {
							super.onSuccess(paramInt, paramArrayOfHeader,
									paramArrayOfByte);
							try {
								// The refresh indicator, loading flag and dialog are reset before
								// parsing. A parse exception is then only logged and still leaves
								// the page ready for another request.
								lvList.onRefreshComplete();
								setLoading(false);
								dismissDialog();
								configData(new String(paramArrayOfByte));
							} catch (Exception e) {
								e.printStackTrace();
								CMLog.i("TAG", "=====Exception===="
										+ e.getLocalizedMessage());
							}
						}

						@Override
						public void onFailure(int paramInt,
								Header[] paramArrayOfHeader,
								byte[] paramArrayOfByte, Throwable paramThrowable) {
							super.onFailure(paramInt, paramArrayOfHeader,
									paramArrayOfByte, paramThrowable);
							lvList.onRefreshComplete();
							dismissDialog();
							// Rolling back the page number makes the next pull retry the same
							// page; for example, a failed page 3 leaves indexPage at 2.
							indexPage -= 1;
							setLoading(false);
							showToast(context, paramThrowable.getLocalizedMessage());
						}
					});
		}
	}

	private void configData(String paramString) throws Exception {
		CMLog.i("TAG", "==========RESUTL=======" + paramString);
		JSONObject jsonObject = new JSONObject(paramString);
		// A header code other than 200 shows the raw response text as a toast and leaves the list
		// unchanged.
		if (jsonObject.getJSONObject("header").getInt("code") == 200) {
			JSONObject objecJsonObject = jsonObject.getJSONObject("data");
			// When "noResultsDesc" is present, its text is shown, nothing is appended, and
			// indexPage keeps its increased value.
			if (objecJsonObject.has("noResultsDesc")) {
				showToast(context,
						objecJsonObject.getString("noResultsDesc"));
			} else {
				// The unread count is read from the top level, not from "data". An empty value
				// stores 0, and a non-numeric value throws, which the caller catches.
				if (jsonObject.has("unread_msg_num")) {
					String unread_msg_num = jsonObject.getString("unread_msg_num");
					if (Util.isEmpty(unread_msg_num)) {
						loginPreference.setUnReadMessage(0);
					} else {
						loginPreference.setUnReadMessage(Integer
								.parseInt(unread_msg_num));
					}
				}

				if (cmSearchItems == null) {
					cmSearchItems = new ArrayList<CMSearchItem>();
				}
				// Each entry needs a "user" object and every key read below. A missing key throws,
				// which stops the loop; entries added before it stay in the list, but the adapter
				// is not notified in that call.
				JSONArray jsonArray = objecJsonObject.getJSONArray("list");
				int size = jsonArray.length();
				for (int i = 0; i < size; i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					JSONObject objectUser = object.getJSONObject("user");

					CMSearchItem cmSearchItem = new CMSearchItem();
					cmSearchItem.setAvartar(objectUser.getString("avatar"));
					// For example, an answer_num of "3" shows as "3条回复".
					cmSearchItem.setHuifu(object.getString("answer_num")
							+ "条回复");
					cmSearchItem.setName(objectUser.getString("user_name"));
					cmSearchItem.setTime(object.getString("created_time"));
					cmSearchItem.setTitle(object.getString("title"));
					cmSearchItem.setId(object.getString("id"));
					cmSearchItem.setFenlei(object.getString("category"));
					cmSearchItem.setCarIcon(objectUser
							.getString("user_car_logo"));
					cmSearchItems.add(cmSearchItem);
				}
				// The adapter is created once over the shared list; later pages only append and
				// notify.
				if (adapter == null) {
					adapter = new CMSearchAdapter(context, cmSearchItems);
					lvList.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
			}
		} else {
			showToast(context, paramString);
		}
	}

	public static CMBaoxianFragment getInstance() {
		return new CMBaoxianFragment();
	}

	@Override
	public void onCMBack(Bundle bundle) {
		// Called back by the add-car page with the chosen brand under "carBrand"; the header drops
		// its drawables and shows that text.
		tvHeaderAdd.setCompoundDrawables(null, null, null, null);
		tvHeaderAdd.setText(bundle.getString("carBrand"));
	}

}
