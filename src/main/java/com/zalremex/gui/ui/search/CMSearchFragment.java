/*
 * Runs a question search screen with two kinds of request. Typing fetches suggested titles from
 * "v2/search/suggest". The keyboard search action, a pull-up on the list and setSearchkeyContent
 * fetch paged full results from "v2/search". Both kinds of response fill one shared list shown by
 * one adapter, and a synchronized loading flag makes any new request return early while another is
 * still running. The add button sends a user with no login token to the login screen, carrying the
 * category and the typed question, and sends a logged-in user to the add-question screen.
 */
package com.zalremex.gui.ui.search;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.adapter.CMSearchResultAdapter;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.http.CMHttpClient;
import com.zalremex.gui.http.CMHttpResponseHandler;
import com.zalremex.gui.mode.CMSearchResult;
import com.zalremex.gui.mode.CarTip;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.sharedpreference.CMPreference;
import com.zalremex.gui.ui.addquestion.CMAddquestionFragment;
import com.zalremex.gui.ui.login.CMLoginFragment;
import com.zalremex.gui.utils.AppTools;
import com.zalremex.gui.utils.CMLog;
import com.zalremex.gui.utils.Util;
import com.zalremex.gui.view.pulltorefrsh.PullToRefreshBase;
import com.zalremex.gui.view.pulltorefrsh.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @description:搜索问题
 */
public class CMSearchFragment extends BaseFragment implements View.OnClickListener{
	private View view;
	private Context context;
	private PullToRefreshListView lvSearchList;
	private CMSearchResultAdapter adapter=null;
	private EditText etSearch;
	/**
	 * Shared by suggestions and full results. It is created by the first successful response, and
	 * the adapter is built over this same list, so clearing it and notifying the adapter empties
	 * the screen.
	 */
	private List<CMSearchResult> cmSearchResults=null;
	/**
	 * Set before either request is sent and cleared in its success or failure callback. While it
	 * is true, getSearchData and getSearchKeyData return without sending anything.
	 */
	private boolean isLoading = false;
	private InputMethodManager manager=null;
	/**
	 * Read from the "isMyCar" argument. When true, both requests also send the chosen car series
	 * id.
	 */
	private boolean isMyCar=false;
	private CMLoginPreference loginPreference;
	private CMPreference cmPreference;
	private TextView tvAdd;
	/**
	 * Set to an empty string in onCreate and passed on to the login screen as "category".
	 */
	private String category;
	/**
	 * Last result page requested, where 0 means no result page is shown. A new search resets it to
	 * 0 and then increments it, so it asks for page 1. A pull-up then asks for page 2, and if that
	 * request fails the counter goes back to 1.
	 */
	private int indexPage=0;
	private TextView tvNoData;
	/**
	 * Both accessors lock on the fragment instance, so reads and writes of the flag are
	 * serialized.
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
		// The hosting activity. onClick later casts it to MainActivity.
		context = getActivity();
		manager=(InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		loginPreference=new CMLoginPreference(context);
		cmPreference=new CMPreference(context);
		Bundle bundle=getArguments();
		// With no arguments, or arguments without "isMyCar", the search is not narrowed to a car
		// series.
		if(bundle==null){
			isMyCar=false;
		}else{
			if(bundle.containsKey("isMyCar")){
				isMyCar=bundle.getBoolean("isMyCar");
			}else{
				isMyCar=false;
			}
		}
		category="";
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept in a field, so the layout and its listeners are set up only
		// once per fragment instance.
		if(view==null){
			view=inflater.inflate(R.layout.cm_search_view, null);
			initView(view);
		}else{
			// A reused view may still be attached to the container it was added to last time. It
			// must be removed from that parent before it is returned, because a view can have only
			// one parent.
			ViewGroup parent=(ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		}
		return view;
	}
	@Override
	public void onResume() {
		// Registers this fragment as the activity's current content, then forces the keyboard up
		// for the search box.
		MainActivity.getInstance().mContent=this;
		manager.showSoftInput(etSearch, InputMethodManager.SHOW_FORCED);
		MainActivity.getInstance().hideTableView(true, 0);
		super.onResume();
		MobclickAgent.onPageStart("Search");
	}
	@Override
	public void onPause() {
		// Uses the window token of the kept root view to hide the keyboard when the screen is
		// left.
		manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		super.onPause();
		MobclickAgent.onPageEnd("Search");
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivABack:
			getFragmentManager().popBackStack();
			break;
		case R.id.ivClear:
			etSearch.setText("");
			break;
		case R.id.tvAdd:
			// An empty login token sends the user to login instead of the add-question screen,
			// passing along what was typed.
			if(Util.isEmpty(loginPreference.getLoginToken())){
				CarTip carTip=new CarTip();
				carTip.setType(0);
				carTip.setContent(category);
				if(Util.isEmpty(etSearch.getEditableText().toString())){
					// When nothing is typed, a single space is passed as the question instead of
					// an empty string.
					carTip.setQuestionContent(" ");
				}else{
					carTip.setQuestionContent(etSearch.getEditableText().toString());
				}
				CMLoginFragment fragmentLogin=CMLoginFragment.getInstance(this);
				Bundle bundle=new Bundle();
				bundle.putString("category", carTip.getContent());
				bundle.putString("contentQuestion", carTip.getQuestionContent());
				fragmentLogin.setArguments(bundle);
				((MainActivity)context).switchContent(fragmentLogin, true);
			}else{
				// Only this branch checks that the context is a MainActivity before casting it.
				if (context instanceof MainActivity) {
					CMAddquestionFragment fragment=CMAddquestionFragment.getInstance();
					Bundle bundle=new Bundle();
					bundle.putString("contentQuestion", etSearch.getEditableText().toString());
					fragment.setArguments(bundle);
					((MainActivity)context).switchContent(fragment, true);
				}
			}
			break;
		default:
			break;
		}
	}
	/**
	 * 配置搜索内容
	 * @param question
	 */
	private void getSearchData(String question,final boolean isClearInfo){
		// An empty query only ends the pull-to-refresh animation, so the list indicator does not
		// keep spinning.
		if(Util.isEmpty(question)){
			lvSearchList.onRefreshComplete();
			return;
		}
		if(!AppTools.isNetConnected(context)){
			Toast.makeText(context, getString(R.string.net_no_open_str), Toast.LENGTH_SHORT).show();
			lvSearchList.onRefreshComplete();
			return;
		}
		
		// Returns while any request, search or suggestion, is running, without changing the page
		// counter.
		if(isLoading()){
			return;
		}
		// A new query restarts paging and drops earlier results, so the increment below makes it
		// ask for page 1.
		if(isClearInfo){
			indexPage=0;
			if(cmSearchResults != null){
				cmSearchResults.clear();
			}
		}
		indexPage=indexPage+1;
		setLoading(true);
		showDialog(context);
		RequestParams params=new RequestParams();
		params.put("page",indexPage);
		params.put("q", question);
		if(isMyCar){
			params.put("series_id", cmPreference.getChooseCarSeriesId());
		}
		CMLog.i("TAG", "========SEARCH========="+params.toString());
		CMHttpClient.getInstance().post("v2/search", params, new CMHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				super.onSuccess(statusCode, headers, responseBody);
				try {
					// The loading flag is cleared and the dialog dismissed before parsing. A
					// malformed response is caught and logged, and the list keeps any entries
					// added before the error.
					lvSearchList.onRefreshComplete();
					lvSearchList.setFocusable(false);
					setLoading(false);
					dismissDialog();
					etSearch.setFocusable(true);
					manager.showSoftInput(etSearch, InputMethodManager.SHOW_FORCED);
					configSearchResultData(new String(responseBody));
				} catch (Exception e) {
					e.printStackTrace();
					CMLog.i("TAG", "=====Exception===="+e.getLocalizedMessage());
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				lvSearchList.onRefreshComplete();
				lvSearchList.setFocusable(false);
				dismissDialog();
				etSearch.setFocusable(true);
				manager.showSoftInput(etSearch, InputMethodManager.SHOW_FORCED);
				// Undoes the earlier increment, so the next pull-up asks for the same page again.
				indexPage=indexPage-1;
				setLoading(false);
			}
		});
	}
	/**
	 * get instance
	 * @return CMSearchFragment
	 */
	public static CMSearchFragment getInstance() {
		CMSearchFragment fragment = new CMSearchFragment();
		return fragment;
	}
	/**
	 * init view
	 * @param view
	 */
	private void initView(View view){
		// The add button stays hidden until a request succeeds with error code 0.
		tvAdd=(TextView) view.findViewById(R.id.tvAdd);
		tvAdd.setVisibility(View.GONE);
		tvAdd.setOnClickListener(this);
		tvNoData=(TextView) view.findViewById(R.id.tvNoData);
		tvNoData.setVisibility(View.GONE);
		view.findViewById(R.id.ivClear).setOnClickListener(this);
		view.findViewById(R.id.ivABack).setOnClickListener(this);
		etSearch=(EditText) view.findViewById(R.id.etSearch);
		etSearch.requestFocus();
		// Returns false so the EditText still handles the touch normally. On finger-up it gives
		// focus to the search box instead of the list and shows the keyboard.
		etSearch.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_UP){
					etSearch.setFocusable(true);
					lvSearchList.setFocusable(false);
					manager.showSoftInput(etSearch, InputMethodManager.SHOW_FORCED);
				}
				return false;
			}
		});
		lvSearchList=(PullToRefreshListView) view.findViewById(R.id.lvSearchList);
		// Only pull-up from the end of the list is enabled. It loads the next page of the current
		// query and appends it, or starts from the first page when no result page is shown.
		lvSearchList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		lvSearchList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// When indexPage is 0, no result page is shown (nothing loaded yet, or suggestions
				// displayed), so the pull starts a fresh search. Otherwise it appends the next
				// page.
				getSearchData(etSearch.getEditableText().toString(),indexPage==0);
			}
		});
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME_NULL also covers an Enter key press, so Enter runs a fresh search just like
				// the keyboard's search action.
				if(actionId==EditorInfo.IME_ACTION_SEARCH||actionId==EditorInfo.IME_NULL){
					getSearchData(etSearch.getEditableText().toString(),true);
				}
				return false;
			}
		});
		etSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Each edit clears the shown list at once. A non-empty text then asks for
				// suggestions, while an empty text leaves the list empty.
				if(cmSearchResults != null){
					cmSearchResults.clear();
				}
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
				if(!Util.isEmpty(s.toString())){
					getSearchKeyData(s.toString());
				}
			}
		});
	}
	/**
	 * 配置搜索结果数据
	 * @param result
	 * @throws Exception
	 */
	private void configSearchResultData(String result) throws Exception{
		CMLog.i("TAG", "=======configSearchResultData===RESUTL======="+result);
		JSONObject jsonObject=new JSONObject(result);
		// The server reports success with error.code equal to 0. Any other code shows error.msg as
		// a toast and leaves the list unchanged.
		int code=jsonObject.getJSONObject("error").getInt("code");
		if(code==0){
			tvAdd.setVisibility(View.VISIBLE);
			JSONObject objecJsonObject=jsonObject.getJSONObject("data");
			if(cmSearchResults == null){
				cmSearchResults=new ArrayList<CMSearchResult>();
			}
			JSONArray jsonArray=objecJsonObject.getJSONArray("list");
			int size=jsonArray.length();
			// Appends to the list rather than replacing it, so pulled-up pages add up below the
			// earlier ones.
			for(int i=0; i < size;i++){
				JSONObject object=jsonArray.getJSONObject(i);
				CMSearchResult result2=new CMSearchResult();
				result2.setTitle(object.getString("title"));
				result2.setId(object.getString("qid"));
				cmSearchResults.add(result2);
			}
			// The no-data text depends on the whole accumulated list, not just this page. It shows
			// only when page 1 came back empty.
			if(cmSearchResults.size()==0){
				tvNoData.setVisibility(View.VISIBLE);
			}else{
				tvNoData.setVisibility(View.GONE);
			}
			// The adapter is created once. Later responses reuse it, and the false argument puts
			// it in full-result mode, whereas configData passes true for suggestion mode.
			if(adapter==null){
				adapter=new CMSearchResultAdapter(this,cmSearchResults);
				adapter.setSearchKey(false);
				lvSearchList.setAdapter(adapter);
			}else{
				adapter.updateData(false);
			}
		}else{
			String mesage=jsonObject.getJSONObject("error").getString("msg");
			showToast(context, mesage);
		}
	}
	/**
	 * 搜索关键词
	 * @param content
	 */
	public void setSearchkeyContent(String content){
		// The loading flag is raised around setText, so the suggestion request that
		// afterTextChanged would start returns early. Only the full search below is sent.
		setLoading(true);
		etSearch.setText(content);
		// Puts the cursor after the inserted text.
		etSearch.setSelection(content.length());
		setLoading(false);
		getSearchData(content,true);
	}
	/**
	 * 搜索关键词
	 * @param question
	 */
	private void getSearchKeyData(String question){
		// Mirrors getSearchData's checks. It sends no page number and keeps no page counter.
		if(Util.isEmpty(question)){
			return;
		}
		if(!AppTools.isNetConnected(context)){
			Toast.makeText(context, getString(R.string.net_no_open_str), Toast.LENGTH_SHORT).show();
			return;
		}
		if(isLoading()){
			return;
		}
		setLoading(true);
		showDialog(context);
		RequestParams params=new RequestParams();
		params.put("q", question);
		if(isMyCar){
			params.put("series_id", cmPreference.getChooseCarSeriesId());
		}
		CMLog.i("TAG", "========SEARCH======key==="+params.toString());
		CMHttpClient.getInstance().post("v2/search/suggest", params, new CMHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				super.onSuccess(statusCode, headers, responseBody);
				try {
					// Same callback order as the full search: the flag and dialog are cleared
					// first, then the body is parsed, and parse errors are caught and logged.
					lvSearchList.onRefreshComplete();
					lvSearchList.setFocusable(false);
					setLoading(false);
					dismissDialog();
					etSearch.setFocusable(true);
					manager.showSoftInput(etSearch, InputMethodManager.SHOW_FORCED);
					configData(new String(responseBody));
				} catch (Exception e) {
					e.printStackTrace();
					CMLog.i("TAG", "=====Exception===="+e.getLocalizedMessage());
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				lvSearchList.onRefreshComplete();
				lvSearchList.setFocusable(false);
				dismissDialog();
				etSearch.setFocusable(true);
				manager.showSoftInput(etSearch, InputMethodManager.SHOW_FORCED);
				setLoading(false);
			}
		});
	}
	/**
	 * 配置数据
	 * @param result
	 * @throws Exception
	 */
	private void configData(String result) throws Exception{
		CMLog.i("TAG", "====key======RESUTL======="+result);
		JSONObject jsonObject=new JSONObject(result);
		int code=jsonObject.getJSONObject("error").getInt("code");
		if(code==0){
			tvAdd.setVisibility(View.VISIBLE);
			// Suggestions arrive under data.list.question. Resetting indexPage to 0 makes the next
			// pull-up start a fresh search from page 1 instead of appending to the suggestions.
			JSONObject objecJsonObject=jsonObject.getJSONObject("data").getJSONObject("list");
			indexPage=0;
			if(cmSearchResults == null){
				cmSearchResults=new ArrayList<CMSearchResult>();
			}else{
				// Suggestions always replace the list, unlike full results, which are appended.
				cmSearchResults.clear();
			}
			JSONArray jsonArray=objecJsonObject.getJSONArray("question");
			int size=jsonArray.length();
			for(int i=0; i < size;i++){
				CMSearchResult result2=new CMSearchResult();
				// Each suggestion is a plain string used only as a title, so these entries carry
				// no question id.
				result2.setTitle(jsonArray.get(i).toString());
				cmSearchResults.add(result2);
			}
			if(adapter==null){
				adapter=new CMSearchResultAdapter(this,cmSearchResults);
				adapter.setSearchKey(true);
				lvSearchList.setAdapter(adapter);
			}else{
				adapter.updateData(true);
			}
		}else{
			String mesage=jsonObject.getJSONObject("error").getString("msg");
			showToast(context, mesage);
		}
	}
}
