/*
 * Shows a paged, pull-to-refresh list of questions for server category id 4, filtered by the car
 * brand and series stored in preferences, with a car-picker header row and a floating ask button.
 * onCreateView inflates and wires the layout once and then reuses the cached view. getData posts
 * one page request at a time, guarded by the isLoading flag and the indexPage counter, and
 * configData parses the JSON reply into cmSearchItems and then creates or refreshes the adapter.
 * onResume re-reads the chosen car name and unread count, and clears and reloads the list when
 * preference refresh slot 5 is set. Clicks open the menu, profile, search, login or add-question
 * screens through MainActivity.switchContent.
 */
package com.zalremex.gui.ui.shengji;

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
 * 升级问题列表
 *
 */
public class CMShengjiFragment extends BaseFragment implements
		View.OnClickListener, OnCmbackListener {

	/**
	 * Set from getActivity in onCreate; the navigation handlers check it with instanceof
	 * MainActivity before casting.
	 */
	private Context context;
	private ImageView ivImageView;
	private Button btQuestion;
	private CMLoginPreference loginPreference;
	private CMPreference preference;
	/**
	 * Set to true when the arguments contain the key "isBack", whatever its value; it swaps the
	 * menu icon for a back icon and makes ivMenu pop the back stack.
	 */
	public boolean isBack = false;
	/**
	 * getData reads this flag to drop a new request while one is pending, and both response
	 * callbacks clear it.
	 */
	public synchronized boolean isLoading() {
		return isLoading;
	}

	public synchronized void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}

	public boolean isLoading = false;
	/**
	 * Last page requested. getData increments it before sending, so the first request sends
	 * pageNum 1, and a failure decrements it so the next try asks for the same page.
	 */
	private int indexPage = 0;
	private CMPullRefreshListView lvList;
	private CMSearchAdapter adapter = null;
	private LayoutInflater layoutInflater;
	/**
	 * Created on the first parsed reply and handed to the adapter, so clearing it and notifying
	 * the adapter empties the visible list.
	 */
	private List<CMSearchItem> cmSearchItems = null;
	private TextView tvHeaderAdd;
	/**
	 * Cached across onCreateView calls so the list and its loaded pages survive when the
	 * fragment's view is rebuilt.
	 */
	private View view=null;
 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		isBack = false;
		layoutInflater = LayoutInflater.from(context);
		preference = new CMPreference(context);
		loginPreference = new CMLoginPreference(context);
		Bundle bundle = getArguments();
		if (bundle != null) {
			if (bundle.containsKey("isBack"))
				isBack = true;
		}

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// On the first call this inflates the layout, wires it and fetches page 1. On later calls
		// it detaches the cached view from its old parent, because a view that still has a parent
		// cannot be added to the new container.
		if (view==null)
		{
		view = inflater.inflate(R.layout.cm_common_list_view,
				null);
		initView(view);
		getData();
		return view;
		}else {
			ViewGroup p = (ViewGroup) view.getParent();
			if (p != null) {
				p.removeView(view);
			}
		}return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		String carName=preference.getChooseCarName();
		if (!Util.isEmpty(carName))
		{
			// Once a car is chosen, the header's compound icons are removed and only the name is
			// shown.
			tvHeaderAdd.setCompoundDrawables(null,null,null,null);
			tvHeaderAdd.setText(carName);
		}
		if (loginPreference.getUnReadMessage()>0)
		{
			ivImageView.setVisibility(View.VISIBLE);
		}else {
			ivImageView.setVisibility(View.GONE);
		}
		// Registers this fragment as MainActivity's current content screen.
		MainActivity.getInstance().mContent = this;
		MobclickAgent.onPageStart("CM_Shengji"); 
		// A value of 1 in refresh slot 5 asks for a reload. The flag is reset first so the reload
		// runs once, and loading is forced false so getData is not skipped by an earlier pending
		// request.
		int isNeedRefresh = preference.isNeedRefreshData(5);
		if (isNeedRefresh == 1) {//5
			preference.setNeedRefreshData(0, 5);
			indexPage=0;
			setLoading(false);
			if (cmSearchItems!=null)
			{
				cmSearchItems.clear();
				if (adapter!=null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			getData();
		}
	}

	@Override
	public void onPause() {
		super.onPause(); 
		MobclickAgent.onPageEnd("CM_Shengji");
	}

	@Override
    public void onCoverViewHideOrShow(boolean isHideOrShow){
        if (isHideOrShow) {
            coverView.setVisibility(View.VISIBLE);
        } else {
            coverView.setVisibility(View.GONE);
        }
    }

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.ivMenu:
			// In back mode this pops the back stack. Otherwise it logs a CM_MENU event with the
			// category and toggles the activity's sliding menu.
			if (isBack) {
				getFragmentManager().popBackStack();
			}else {
				{
					if (context instanceof MainActivity) {
						Map<String, String> map  = new HashMap<String, String>();
						map.put("category", "升级");
					    MobclickAgent.onEvent(context, "CM_MENU", map);
						((MainActivity) context).sm.toggle(true);
					}
				}
			}
			
			break;
		case R.id.ivProfileInfo:
			// Opening the profile hides the unread badge and stores a count of 0.
			if (context instanceof MainActivity) {
				ivImageView.setVisibility(View.GONE);
				loginPreference.setUnReadMessage(0);
				Map<String, String> map  = new HashMap<String, String>();
				map.put("category", "升级");
			    MobclickAgent.onEvent(context, "CM_USER", map);
				CMWoFragment fragment = CMWoFragment.getInstance();

				((MainActivity) context).switchContent(
						fragment, true);
			}
			break;
		case R.id.tvSearch:
			if (context instanceof MainActivity) {
				if (context instanceof MainActivity) {
					CMSearchFragment news = CMSearchFragment.getInstance();
					Bundle bundle = new Bundle();
					bundle.putString("category", getString(R.string.jiazhuangshengji));
					news.setArguments(bundle);
					((MainActivity) context).switchContent(news, true);
				}
			}
			break;
		case R.id.btQuestion:// Open a new Fragment for input
			if (context instanceof MainActivity) {
				// Without a login token, the login fragment opens with this fragment as its
				// callback. With a token, the add-question fragment opens with the category
				// string.
				if (Util.isEmpty(loginPreference.getLoginToken())) {
					if (context instanceof MainActivity) {
						CMLoginFragment fragment = CMLoginFragment.getInstance(this);
						((MainActivity) context).switchContent(
								fragment, true);
					}
				} else {
					MobclickAgent.onEvent(context, "CM_SHOUYE_TIWEN");
					CMAddquestionFragment addquestionFragment = CMAddquestionFragment
							.getInstance();
					Bundle bundle = new Bundle();
					bundle.putString("category", getString(R.string.jiazhuangshengji));
					addquestionFragment.setArguments(bundle);
					((MainActivity) context).switchContent(
							addquestionFragment, true);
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
		// Pulling down restarts from page 1, and pulling up appends the next page.
		lvList.setMode(PullToRefreshBase.Mode.BOTH);
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// The items are cleared and indexPage is set to 0 before getData, so getData
				// increments it and requests page 1.
				if (cmSearchItems!=null)
				{
					cmSearchItems.clear();
					if (adapter!=null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				indexPage=0;
				getData();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				getData();
			}
		});
		ivImageView = (ImageView) view.findViewById(R.id.ivImageView);
	ImageView	ivMent  = (ImageView) view.findViewById(R.id.ivMent);
	if (isBack) {
		ivMent.setBackgroundResource(R.drawable.back);
	}else {
		ivMent.setBackgroundResource(R.drawable.mainmenuleft);
	}
		btQuestion = (Button) view.findViewById(R.id.btQuestion);
		btQuestion.setOnClickListener(this);
		// When scrolling stops, the ask button is hidden if the list was scrolled up and shown
		// otherwise.
		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView paramAbsListView,
					int scrollState) {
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
			public void onScroll(AbsListView paramAbsListView,
					int paramInt1, int paramInt2, int paramInt3) {}
		});
		initHeader();
	
	}
	/**
	 * Builds the car-picker row and adds it as a header of the inner ListView. This runs from
	 * initView, before configData sets the adapter.
	 */
	private  void initHeader() {
			View view=layoutInflater.inflate(R.layout.lladdtitle, null);
			view.findViewById(R.id.llBaikeHome).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (context instanceof MainActivity) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("category", "升级车辆选择");
					    MobclickAgent.onEvent(context, "CM_CHOOSE_CAR");
						// The add-car fragment gets this fragment as its callback, and the chosen
						// car comes back through onCMBack.
						CMAddcarFragment fragment = CMAddcarFragment.getInstance(CMShengjiFragment.this);
						((MainActivity) context).switchContent(
								fragment, true);}
				}
			});
			tvHeaderAdd=(TextView) view.findViewById(R.id.tvHeaderAdd);
			String SB_carBrand=preference.getChooseCarName();
			if (!Util.isEmpty(SB_carBrand))
			{
				tvHeaderAdd.setText(SB_carBrand);
			}
			lvList.getRefreshableView().addHeaderView(view);
	}
	/**
	 * 开始隐藏或者显示的动画
	 */
	protected void startHideOrShowAnimation(boolean isHide) {
		Animation animation=null;
		// Each direction returns early if the button is already in the target state. Visibility
		// changes only in onAnimationEnd, so the view reports its old state while the animation
		// runs.
		if (isHide) {
			if (btQuestion.getVisibility() == View.GONE) {
				return;
			}

			 animation = AnimationUtils
					.loadAnimation(context, R.anim.ad_out);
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
			 animation = AnimationUtils
					.loadAnimation(context, R.anim.ad_in);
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
	
	/**
	 * 获取数据
	 */
	private  void getData()
	{
		// When offline, a toast is shown and no request is sent; indexPage and the loading flag
		// stay unchanged.
		if(!AppTools.isNetConnected(context)){
			Toast.makeText(context,getString(R.string.net_no_open_str),Toast.LENGTH_SHORT).show();
		}else{
		// For example, after two pages indexPage is 2. A pull-up sets it to 3 and sends pageNum 3,
		// and a failure returns it to 2.
		if (isLoading()) return;
		indexPage++;
		setLoading(true);
		showDialog(context);
		RequestParams requestParams=new RequestParams();
		requestParams.put("pageNum", indexPage);
		requestParams.put("category_id", 4);// 升级分类
		requestParams.put("brand_id", preference.getChooseCarBrandId());
		requestParams.put("series_id", preference.getChooseCarSeriesId());
		CMLog.i("TAG", "========SHENGJI-========="+requestParams.toString());
		CMHttpClient.getInstance().post("home/getList", requestParams,new CMHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				super.onSuccess(statusCode, headers, responseBody);
				try {
					// The loading flag and dialog are cleared before parsing, so an exception from
					// configData, caught below, still leaves later requests possible.
					lvList.onRefreshComplete();
                    setLoading(false);
                    dismissDialog();
					configData(new String(responseBody));
				} catch (Exception e) {
					e.printStackTrace();
					CMLog.i("TAG", "=====Exception===="+e.getLocalizedMessage());
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable e) {
				 super.onFailure(statusCode, headers, responseBody, e);
				 lvList.onRefreshComplete();
                 dismissDialog();
                 indexPage--;
                 setLoading(false);
			}
		});
		}
	}
/**
 * 解析
 * @param result
 * @throws Exception
 */
	private void configData(String result) throws Exception {

		// Expects a top-level object with header.code, data and optionally unread_msg_num. Any
		// code other than 200 is ignored, and a missing key throws a JSONException that onSuccess
		// catches.
		CMLog.i("TAG", "==========RESUTL======="+result);
		JSONObject jsonObject=new JSONObject(result);
		JSONObject header=jsonObject.getJSONObject("header");
		int code=header.getInt("code");
		if (code==200)
		{
			JSONObject data=jsonObject.getJSONObject("data");
			String unreadMessage="";
			// An empty unread_msg_num stores 0. A non-numeric value makes parseInt throw, which
			// ends parsing before the list is updated.
			if (jsonObject.has("unread_msg_num"))
			{
				unreadMessage=jsonObject.getString("unread_msg_num");
				if (Util.isEmpty(unreadMessage)) {
					loginPreference.setUnReadMessage(0);
				}else {
					loginPreference.setUnReadMessage(Integer.parseInt(unreadMessage));
				}
			}
			
				// When data carries noResultsDesc, its text is shown as a toast and no items are
				// appended.
				if (data.has("noResultsDesc"))
				{
					showToast(context,data.getString("noResultsDesc"));
				}else {
					if (cmSearchItems==null)
					cmSearchItems=new ArrayList<CMSearchItem>();
					JSONArray listArray=data.getJSONArray("list");
					// Each element needs a user object and every field read below. A missing key
					// throws mid-loop, leaving the earlier items in cmSearchItems without an
					// adapter notify.
					if (listArray!=null&&listArray.length()>0)
					{
						int length=listArray.length();
						for (int i = 0; i < length; i++) {
							JSONObject obObject=listArray.getJSONObject(i);
							JSONObject userJsonObject=obObject.getJSONObject("user");
							CMSearchItem searchItem=new CMSearchItem();
							searchItem.setAvartar(userJsonObject.getString("avatar"));
							// The reply count is shown followed by the suffix meaning "replies",
							// e.g. "3条回复".
							searchItem.setHuifu(obObject.getString("answer_num")+"条回复");
							searchItem.setName(userJsonObject.getString("user_name"));
							searchItem.setTime(obObject.getString("created_time"));
							searchItem.setTitle(obObject.getString("title"));
							searchItem.setId(obObject.getString("id"));
							searchItem.setFenlei(obObject.getString("category"));
							searchItem.setCarIcon(userJsonObject.getString("user_car_logo"));
							cmSearchItems.add(searchItem);
						}
					}
					// The adapter is created on the first parsed page and shares cmSearchItems, so
					// later pages only need a notify.
					if (adapter==null)
					{
						adapter=new CMSearchAdapter(context, cmSearchItems);
						lvList.setAdapter(adapter);
					}else {
						adapter.notifyDataSetChanged();
					}
				}
		}
	}
	/**
	 * Returns a new fragment with no arguments, so isBack stays false unless the caller sets
	 * arguments.
	 */
	public static CMShengjiFragment getInstance()
	{
		 return new CMShengjiFragment();
	}

	@Override
	public void onCMBack(Bundle bundle) {
		 	// Called by the add-car fragment. It shows the "carBrand" value from the bundle and
		 	// removes the header icons as onResume does.
		 	tvHeaderAdd.setCompoundDrawables(null,null,null,null);
		 	String brandString=bundle.getString("carBrand");
			tvHeaderAdd.setText(brandString);
	}
}
