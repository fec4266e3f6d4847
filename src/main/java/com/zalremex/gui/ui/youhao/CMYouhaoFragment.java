/*
 * Shows a paged, pull-to-refresh list of question items fetched by POST from "home/getList",
 * filtered by category id 3 and the car brand and series stored in preferences. onCreateView
 * inflates the layout once and starts the first fetch. getData advances indexPage and posts it,
 * and the success handler hands the JSON to configData, which appends to cmSearchItems and creates
 * or notifies the adapter. The isLoading flag stops getData from starting a second request while
 * one is pending, and indexPage is rolled back when a request fails. The header, menu, profile and
 * question controls switch MainActivity's content to other fragments.
 */
package com.zalremex.gui.ui.youhao;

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

public class CMYouhaoFragment extends BaseFragment implements View.OnClickListener,OnCmbackListener{
	
	private CMPreference preference;
	private Context mContent;
	private CMLoginPreference loginPreference;
	
	private ImageView ivImageView;
	private CMPullRefreshListView lvList;
	private TextView tvHeaderAdd;
	private Button btQuestion;
	/**
	 * Holds items from every loaded page. Reloads clear it in place rather than replacing it, so
	 * the list handed to the adapter stays the same object.
	 */
	private List<CMSearchItem> cmSearchItems = null;
	private LayoutInflater layoutInflater;
	
	/**
	 * Set only when the arguments contain an "isBack" key. It shows the back icon and makes ivMenu
	 * pop the back stack instead of toggling the menu.
	 */
	public boolean isBack = false;
	public boolean isLoading = false;
	/**
	 * These synchronized accessors guard the in-flight flag. getData checks it before posting, and
	 * both HTTP callbacks clear it.
	 */
	public synchronized boolean isLoading(){
		return isLoading;
	}
	public synchronized void setLoading(boolean isLoading){
		this.isLoading = isLoading;
	}
	
	/**
	 * Last page number requested. 0 means none yet, so the next getData posts pageNum 1.
	 */
	private int indexPage = 0;
	private CMSearchAdapter adapter = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContent = getActivity();
		isBack = false;
		layoutInflater = LayoutInflater.from(mContent);
		preference = new CMPreference(mContent);
		loginPreference = new CMLoginPreference(mContent);
		Bundle bundle = getArguments();
		// Only the key's presence matters; its value is never read.
		if (bundle != null && bundle.containsKey("isBack")) {
			isBack = true;
		}	
		
	}

	private View view = null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is cached in a field, so inflation, listener setup and the first fetch happen
		// once per fragment instance.
		if (null == view) {
			view = inflater.inflate(R.layout.cm_common_list_view, null);
			initView(view);	
			getData();
		}else{
			// A reused view may still be attached to its previous container. Android throws if a
			// view that already has a parent is added again, so it is detached first.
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
		// The header is refreshed from the stored car name on every resume. Once a name exists,
		// the header's compound drawables are removed.
		String carName = preference.getChooseCarName();
		if (!Util.isEmpty(carName)) {
			tvHeaderAdd.setCompoundDrawables(null, null, null, null);
			tvHeaderAdd.setText(carName);
		}
		
		if (loginPreference.getUnReadMessage() > 0) {
			ivImageView.setVisibility(View.VISIBLE);
		}else{
			ivImageView.setVisibility(View.GONE);
		}
		
		// Registers this fragment as MainActivity's current content.
		MainActivity.getInstance().mContent = this;
		MobclickAgent.onPageStart("CM_Youhao");
		// When the stored refresh flag (queried with 3) equals 1, the flag is reset to 0 and a
		// full reload runs. indexPage returns to 0 and loading is cleared, so getData is not
		// skipped even if an earlier request is still pending.
		if (preference.isNeedRefreshData(3) == 1) {		
			preference.setNeedRefreshData(0, 3);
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
		MobclickAgent.onPageEnd("CM_Youhao");
	}
	
	@Override
	public void onCMBack(Bundle bundle) {
		
		
	}
	@Override
	public void onCoverViewHideOrShow(boolean status) {
		if (status) {
			coverView.setVisibility(View.VISIBLE);
		}else{
			coverView.setVisibility(View.GONE);
		}	
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvSearch:
		{
			if (mContent instanceof MainActivity) {
				if (mContent instanceof MainActivity) {
					CMSearchFragment searchFragment = CMSearchFragment.getInstance();
					Bundle bundle = new Bundle();
					bundle.putString("category", getString(R.string.yongcheyouhao));
					searchFragment.setArguments(bundle);
					((MainActivity)mContent).switchContent(searchFragment, true);
				}
			}
		}
			break;
		case R.id.ivMenu:
		{
			// In back mode this returns to the previous fragment. Otherwise it logs a menu event
			// and toggles MainActivity's sliding menu.
			if (isBack) {
				getFragmentManager().popBackStack();
			}else{
				if (mContent instanceof MainActivity) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("category", "油耗");
					MobclickAgent.onEvent(mContent, "CM_MENU",map);
					((MainActivity)mContent).sm.toggle(true);				
				}
			}
			
		}
			break;
		case R.id.ivProfileInfo:
		{
			if (mContent instanceof MainActivity) {
				// Opening the profile hides the unread badge and zeroes the stored count before
				// switching fragments.
				ivImageView.setVisibility(View.GONE);
				loginPreference.setUnReadMessage(0);
				Map<String, String> map = new HashMap<String, String>();
				map.put("category", "油耗");
				MobclickAgent.onEvent(mContent, "CM_USER",map);
				CMWoFragment fragment = CMWoFragment.getInstance();
				((MainActivity)mContent).switchContent(fragment, true);
			}
		}
			break;
		case R.id.btQuestion:
		{
			if (mContent instanceof MainActivity) {
				String token = loginPreference.getLoginToken();
				// An empty token means no login, so the login fragment opens with this fragment as
				// its callback instead of the question form.
				if (Util.isEmpty(token)) {
					if (mContent instanceof MainActivity) {
						CMLoginFragment loginFragment = CMLoginFragment.getInstance(this);
						((MainActivity)mContent).switchContent(loginFragment, true);
					}
					
				}else{
					MobclickAgent.onEvent(mContent, "CM_SHOUYE_TIWEN");
					CMAddquestionFragment addquestionFragment = CMAddquestionFragment.getInstance();
					Bundle bundle = new Bundle();
					bundle.putString("category", getString(R.string.yongcheyouhao));
					addquestionFragment.setArguments(bundle);
					((MainActivity)mContent).switchContent(addquestionFragment, true);
				}
				
			}
		}
			break;
		default:
			break;
		}
	}
	
	private void initView(View conteview){
		coverView = conteview.findViewById(R.id.cm_cover_view);
		conteview.findViewById(R.id.tvSearch).setOnClickListener(this);
		conteview.findViewById(R.id.ivMenu).setOnClickListener(this);
		conteview.findViewById(R.id.ivProfileInfo).setOnClickListener(this);
		lvList = (CMPullRefreshListView) conteview.findViewById(R.id.lvList);
		// BOTH enables pull-down, which clears the list and restarts at page 1, and pull-up, which
		// requests the next page.
		lvList.setMode(PullToRefreshBase.Mode.BOTH);	
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				if (cmSearchItems != null) {
					cmSearchItems.clear();
				}
				indexPage = 0;
				getData();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {	
				getData();
			}
		});
		
		ivImageView = (ImageView) conteview.findViewById(R.id.ivImageView);
		ImageView ivMent = (ImageView) conteview.findViewById(R.id.ivMent);
		if (isBack) {
			ivMent.setBackgroundResource(R.drawable.back);
		}else{
			ivMent.setBackgroundResource(R.drawable.mainmenuleft);
		}
		btQuestion = (Button) conteview.findViewById(R.id.btQuestion);
		btQuestion.setOnClickListener(this);
		
		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Acts only when scrolling settles. The list's scroll direction decides whether
				// the question button hides (up) or shows (down).
				if (scrollState == SCROLL_STATE_IDLE) {
					if (lvList.isScrollUp()) {
						CMLog.i("TAG", "=====UP=======");
					}else{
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
		initHeader();
	}
	
	private void initHeader() {
		View header = layoutInflater.inflate(R.layout.lladdtitle, null);
		header.findViewById(R.id.llBaikeHome).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mContent instanceof MainActivity) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("category", "油耗车辆选择");
					MobclickAgent.onEvent(mContent, "CM_CHOOSE_CAR");
					((MainActivity)mContent).switchContent(CMAddcarFragment.getInstance(CMYouhaoFragment.this),true);
				}
			}
		});
		tvHeaderAdd = (TextView) header.findViewById(R.id.tvHeaderAdd);
		String carName = preference.getChooseCarName();
		if (!Util.isEmpty(carName)) {
			tvHeaderAdd.setText(carName);
		}
		// The header is added here, before getData can call setAdapter. Older Android versions
		// require headers to be added before the adapter is set.
		lvList.getRefreshableView().addHeaderView(header);
	}
	
	
	/**
	 * Scrolling up plays ad_out and sets the button to GONE when it ends. Scrolling down plays
	 * ad_in and sets it to VISIBLE when it ends. Each branch returns early if the button is
	 * already in its target state.
	 */
	protected void startHideOrShowAnimation(boolean isScrollUp) {
		Animation animation = null;
		if (isScrollUp) {			
			if (btQuestion.getVisibility() == View.GONE) {
				return;
			}
			animation = AnimationUtils.loadAnimation(mContent, R.anim.ad_out);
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
		}else{
			if (btQuestion.getVisibility() == View.VISIBLE) {
				return;
			}
			animation = AnimationUtils.loadAnimation(mContent, R.anim.ad_in);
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
		// Each branch that reaches here has loaded an animation, so this is never null.
		btQuestion.startAnimation(animation);
		
	}
	
	private void getData(){
		// When offline, this only toasts and stops the refresh spinner. indexPage and the loading
		// flag are left untouched.
		if (!AppTools.isNetConnected(mContent)) {
			Toast.makeText(mContent, getString(R.string.net_no_open_str), Toast.LENGTH_SHORT).show();
			lvList.onRefreshComplete();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		if (isLoading()) {
			return;
		}
		// The page number is bumped before posting and captured in requestedPage. For example, if
		// indexPage is 2, pageNum 3 is sent. If that request fails while indexPage is still 3, it
		// drops back to 2, so the next pull-up asks for page 3 again.
		indexPage++;
		final int requestedPage = indexPage;
		setLoading(true);
		showDialog(mContent);
		RequestParams params = new RequestParams();
		params.put("pageNum", indexPage);
		//油耗3
		params.put("category_id", 3);
		params.put("brand_id", preference.getChooseCarBrandId());
		params.put("series_id", preference.getChooseCarSeriesId());
		CMLog.i("TAG", "========YOUHAO-========="+params.toString());
		CMHttpClient.getInstance().post("home/getList", params, new CMHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// The spinner, loading flag and dialog are reset before parsing, so a parse
				// exception cannot leave them set.
				super.onSuccess(statusCode, headers, responseBody);			
				try {
					lvList.onRefreshComplete();
					setLoading(false);
					dismissDialog();
					String result = new String(responseBody);	
					configData(result);	
				} catch (Exception e) {
					e.printStackTrace();
					CMLog.i("TAG", "=====Exception===="+e.getLocalizedMessage());
					// A parse failure rolls the page back like a network failure. The rollback is
					// skipped if a reload has already changed indexPage.
					if (indexPage == requestedPage) {
						indexPage--;
					}
				}
				
				}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				lvList.onRefreshComplete();
				dismissDialog();
				setLoading(false);
				if (indexPage == requestedPage) {
					indexPage--;
				}
				showToast(mContent, error.getLocalizedMessage());
				}
			});
	}

	/**
	 * Parsing proceeds only when header.code is 200; otherwise the raw response is toasted. A
	 * "noResultsDesc" in data is toasted and nothing is appended. Otherwise each entry in
	 * data.list, together with its nested user object, becomes one CMSearchItem. Any missing key
	 * throws JSONException, which is caught by onSuccess.
	 */
	private void configData(final String result) throws Exception{
		CMLog.i("TAG", "==========RESUTL======="+result);
		JSONObject object = new JSONObject(result);
		JSONObject headerJson = object.getJSONObject("header");	
		if (headerJson.getInt("code") == 200) {
			JSONObject tObject = object.getJSONObject("data");
			if (object.has("unread_msg_num")) {
				// unread_msg_num is read from the top level, not from data. A non-numeric value
				// makes parseInt throw, and onSuccess handles it.
				String msg_num = object.getString("unread_msg_num");
				if (Util.isEmpty(msg_num)) {
					loginPreference.setUnReadMessage(0);
				}else{
					loginPreference.setUnReadMessage(Integer.parseInt(msg_num));
				}
			}
			// Runs before items are appended, so it fires only when nothing is loaded yet.
			if (cmSearchItems == null || cmSearchItems.size() ==0) {
				showAddQuestion();
			}
			
			if (tObject.has("noResultsDesc")) {
				showToast(mContent, tObject.getString("noResultsDesc"));
			}else{
				if (cmSearchItems == null) {
					cmSearchItems = new ArrayList<CMSearchItem>();
				}
				JSONArray jsonArray = tObject.getJSONArray("list");
				CMSearchItem cmSearchItem = null;
				JSONObject jsonobject = null;
				JSONObject userobject = null;
				for(int i=0,size=jsonArray.length();i<size;i++){
					jsonobject = jsonArray.getJSONObject(i);
					userobject = jsonobject.getJSONObject("user");
					cmSearchItem = new CMSearchItem();
					cmSearchItem.setAvartar(userobject.getString("avatar"));
					// The reply count is stored as display text with the suffix appended, so "5"
					// becomes "5条回复".
					cmSearchItem.setHuifu(jsonobject.getString("answer_num")+"条回复");
					cmSearchItem.setName(userobject.getString("user_name"));
					cmSearchItem.setTime(jsonobject.getString("created_time"));
					cmSearchItem.setTitle(jsonobject.getString("title"));
					cmSearchItem.setId(jsonobject.getString("id"));
					cmSearchItem.setFenlei(jsonobject.getString("category"));
					cmSearchItem.setCarIcon(userobject.getString("user_car_logo"));
					cmSearchItems.add(cmSearchItem);
				}
				
				// The adapter is created the first time items arrive. Later pages only notify it,
				// because it was built on the same cmSearchItems list.
				if (adapter == null) {
					adapter = new CMSearchAdapter(mContent, cmSearchItems);
					lvList.setAdapter(adapter);
				}else{
					adapter.notifyDataSetChanged();
				}
			}
		}else{
			showToast(mContent, result);
		}
	}
	
	private void showAddQuestion() {
		
	}
	
	/**
	 * Returns a fresh instance with no arguments, so isBack stays false and the menu icon is
	 * shown.
	 */
	public static CMYouhaoFragment getInstance(){
		CMYouhaoFragment newFragment = new CMYouhaoFragment();	
		return newFragment;
	}
	
}
