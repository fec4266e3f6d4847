/*
 * Shows two pull-to-refresh notification lists with a tab button for each: category 0 (Huifu)
 * loads from v2/notification/message and any other category (Tongzhi) loads from
 * v2/notification/system. changeTab switches which list is visible and loads page 1 only when that
 * list is empty. Pulling down clears the list and reloads page 1, and pulling up asks for the next
 * page while the server's has_next flag allows it. getData checks the network and a shared
 * isLoading flag, so only one list loads at a time, and configData then parses the JSON and
 * appends CarDetails items. delMessage and setOnRead take an index into those same lists, post to
 * the server and update the item in place on success.
 */
package com.zalremex.gui.ui.message;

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
import com.zalremex.gui.adapter.CMMessageAdapter;
import com.zalremex.gui.adapter.CMMessageTongzhiAdapter;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.http.CMHttpClient;
import com.zalremex.gui.http.CMHttpResponseHandler;
import com.zalremex.gui.mode.CarDetails;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment handles clicks itself, for the back arrow and both tab buttons, by dispatching on
 * view id in onClick.
 */
public class CMMessageInfoFragment extends BaseFragment implements
		View.OnClickListener {

	/**
	 * Inflated once and kept, so the lists, adapters and loaded pages survive when the fragment is
	 * shown again from the back stack.
	 */
	private View view = null;
	
	//回复消息
	private int indexHuifuPage=1; 
	//系统通知
	private int indexTongzhiPage=1;
	
	/**
	 * The adapters hold these same list objects, so the lists are cleared and appended in place
	 * rather than reassigned.
	 */
	private List<CarDetails> carHuifu=null;
	private List<CarDetails> carTongzhi=null;
	
	/**
	 * Both adapters stay null until the first successful load of their list in configData.
	 */
	private CMMessageAdapter adapterHuifu=null;
	private CMMessageTongzhiAdapter adapterTongzhi=null;
	
	private TextView btHuifu,btTongzhi;
	
	private PullToRefreshListView lvListHuifu,lvListTongzhi;
	
	private View huifuView,xitongView;//下面的线
	private Context context;
	private CMLoginPreference loginPreference;
	/**
	 * Gives the tab opened first: 0 selects Huifu and any other value selects Tongzhi. initView
	 * forces it to 1 when there is no login uid.
	 */
	private int indexMessgaeCenter; //跳转界面
	
	/**
	 * A single flag covers both lists. The two has_next flags are false until a response sets
	 * them, so pull-up does nothing before the first load.
	 */
	private boolean isLoading=false;
	private boolean hasNextHuifu=false;
	private boolean hasNextTongzhi=false;
	
	/**
	 * Both accessors synchronize on the fragment instance, because the flag is read from refresh
	 * listeners and cleared from HTTP callbacks.
	 */
	public synchronized boolean isLoading(){
		return isLoading;
	}
	public synchronized void setLoading(boolean isLoading){
		this.isLoading=isLoading;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		loginPreference=new CMLoginPreference(context);
		Bundle bundle = getArguments();
		indexMessgaeCenter=0;//默认跳转界面
		// The argument is read as a String. An empty value keeps tab 0, and a value such as "1"
		// selects tab 1. A non-numeric, non-empty value makes parseInt throw
		// NumberFormatException.
		if(bundle!=null&&bundle.containsKey("indexMessgaeCenter")){
			String indexMes=bundle.getString("indexMessgaeCenter");
			if(Util.isEmpty(indexMes)){
				indexMessgaeCenter=0;
			}else{
				indexMessgaeCenter=Integer.parseInt(indexMes);
			}
		}
		// Stores the current time as the last read time each time the fragment is created.
		loginPreference.setLastReadTime(System.currentTimeMillis());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// On later calls the cached view is removed from its old parent first, because a View can
		// have only one parent and adding it again throws IllegalStateException.
		if (null == view) {
			view = inflater.inflate(R.layout.cm_message_list, null);
			initView(view);
		} else {
			ViewGroup viewGroup = (ViewGroup) view.getParent();
			if (viewGroup != null) {
				viewGroup.removeView(view);
			}
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MessageInfo"); // 统计页面
		// On every resume the activity's tab bar is hidden and this fragment is registered as its
		// current content.
		MainActivity.getInstance().hideTableView(true,0);
		MainActivity.getInstance().mContent = this;
	}

	@Override
	public void onPause() {
		// Ends the page-tracking period that onResume started with the same page name.
		MobclickAgent.onPageEnd("MessageInfo"); // 并且手动设置页面id
		super.onPause();
	}

	private void initView(View view) {
		view.findViewById(R.id.ivABack).setOnClickListener(this);//返回
		
		lvListHuifu = (PullToRefreshListView) view.findViewById(R.id.lvListHuifu);
		// Mode.BOTH turns on both pull-down (reload) and pull-up (next page).
		lvListHuifu.setMode(PullToRefreshBase.Mode.BOTH);
		lvListHuifu.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// The list is emptied before the reload because configData only appends. Without
				// this, page 1 would be added after the old items.
				if (null==carHuifu) {
					carHuifu = new ArrayList<CarDetails>();
				}
				carHuifu.clear();
				if(adapterHuifu!=null){
					adapterHuifu.notifyDataSetChanged();
				}
				getData(0,false);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// When there is no next page, the refresh still has to be ended or the indicator
				// keeps spinning. That happens after a 200 ms delay, together with a toast.
				if(hasNextHuifu){
					getData(0,true);
				}else{
					lvListHuifu.postDelayed(new Runnable(){
						@Override
						public void run() {
							lvListHuifu.onRefreshComplete();
							showToast(context, "暂无数据");
						}
					}, 200);
				}
			}
		});
		
		lvListTongzhi = (PullToRefreshListView) view.findViewById(R.id.lvListTongzhi);
		lvListTongzhi.setMode(PullToRefreshBase.Mode.BOTH);
		lvListTongzhi.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				if (null==carTongzhi) {
					carTongzhi = new ArrayList<CarDetails>();
				}
				carTongzhi.clear();
				if(adapterTongzhi!=null){
					adapterTongzhi.notifyDataSetChanged();
				}
				getData(1,false);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				if(hasNextTongzhi){
					getData(1,true);
				}else{
					lvListTongzhi.postDelayed(new Runnable(){
						@Override
						public void run() {
							lvListTongzhi.onRefreshComplete();
							showToast(context, "暂无数据");
						}
					}, 200);
				}
			}
		});
		
		btHuifu = (TextView) view.findViewById(R.id.btHuifu); 
		btHuifu.setOnClickListener(this);
		
		btTongzhi = (TextView) view.findViewById(R.id.btTongzhi);
		btTongzhi.setOnClickListener(this);
		
		huifuView=view.findViewById(R.id.remenView);
		xitongView=view.findViewById(R.id.toutiaoView);
		
		// With no login uid, the Tongzhi tab opens whatever the argument said.
		if(Util.isEmpty(loginPreference.getLoginUid())){
			indexMessgaeCenter=1;
		}
		changeTab(indexMessgaeCenter);
	}

	/**
	 * Category 0 shows the Huifu list and its underline. Any other value shows the Tongzhi side. A
	 * reload happens only when the chosen list is empty, so switching back to a filled tab keeps
	 * its items and page counter.
	 */
	private void changeTab(int category){
		if(category==0){
			huifuView.setVisibility(View.VISIBLE);
			xitongView.setVisibility(View.INVISIBLE);
			lvListHuifu.setVisibility(View.VISIBLE);
			lvListTongzhi.setVisibility(View.GONE);
			btHuifu.setTextColor(Color.parseColor("#626262"));
			btTongzhi.setTextColor(Color.parseColor("#a0a0a0"));
		}else{
			huifuView.setVisibility(View.INVISIBLE);
			xitongView.setVisibility(View.VISIBLE);
			lvListHuifu.setVisibility(View.GONE);
			lvListTongzhi.setVisibility(View.VISIBLE);
			btTongzhi.setTextColor(Color.parseColor("#626262"));
			btHuifu.setTextColor(Color.parseColor("#a0a0a0"));
		}
		boolean shouldReload = isShouldReload(category);
		if(shouldReload){
			getData(category,false);
		}
	}
	
	/**
	 * 列表数据如果已加载,就不需要重新加载
	 * @param category category type
	 * @return
	 */
	public boolean isShouldReload(int category) {

		// Returns true when the list is null or empty. For example, if a pull-down cleared the
		// list and the reload then failed, the next switch to that tab fetches page 1 again.
		boolean isShould = false;
		if(category==0){
			if(carHuifu==null||carHuifu.size()<=0){
				isShould = true;
			}
		}else{
			if(carTongzhi==null||carTongzhi.size()<=0){
				isShould = true;
			}
		}
		return isShould;

	}
	
	/**
	 * 获取数据
	 * @param isPullUp 是否上拉加载
	 */
	private void getData(final int category,final boolean isPullUp) {
		// Every early return calls completeRefresh, so a pull gesture that starts no request still
		// ends its indicator.
		if (!AppTools.isNetConnected(context)) {
			Toast.makeText(context, getString(R.string.net_no_open_str), Toast.LENGTH_SHORT).show();
			completeRefresh(category);
			return;
		}
		// While the other list is loading, this request is dropped, not queued, and the user has
		// to pull again.
		if(isLoading()){//同时只加载一个列表
			completeRefresh(category);
			return;
		}
		// Set before the request is sent and cleared in both onSuccess and onFailure.
		setLoading(true);
		String url="";
		RequestParams params = new RequestParams();
		if(category==0){
			url="v2/notification/message";
			// Pull-up moves forward one page. Any other load starts again from page 1.
			// For example, page 1 stays at 1, and page 3 goes to 1.
			if(isPullUp){
				indexHuifuPage++;
			}else{
				indexHuifuPage=1;
			}
			params.put("page", indexHuifuPage);
		}else{
			url="v2/notification/system";
			if(isPullUp){
				indexTongzhiPage++;
			}else{
				indexTongzhiPage=1;
			}
			params.put("page", indexTongzhiPage);
		}
		// The progress dialog is dismissed in both callbacks.
		showDialog(context);

		CMLog.i("TAG", "========params===========" + params.toString());
		CMHttpClient.getInstance().post(url, params,new CMHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				super.onSuccess(statusCode, headers, responseBody);
				// The refresh is ended and the loading flag cleared before parsing, so a malformed
				// response only logs the exception and further loads remain possible.
				try {
					if(category==0){
						lvListHuifu.onRefreshComplete();
					}else{
						lvListTongzhi.onRefreshComplete();
					}
					setLoading(false);
					dismissDialog();
					configData(new String(responseBody),category);
				} catch (Exception e) {
					e.printStackTrace();
					CMLog.i("TAG", "=====Exception=======" + e.getLocalizedMessage());
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				setLoading(false);
				if(category==0){
					lvListHuifu.onRefreshComplete();
				}else{
					lvListTongzhi.onRefreshComplete();
				}
				dismissDialog();
			}
		});

	}

	/**
	 * Uses the same 0-versus-other rule to pick the list, and ends its refresh through post.
	 */
	private void completeRefresh(final int category) {
		final PullToRefreshListView list = category==0 ? lvListHuifu : lvListTongzhi;
		list.post(new Runnable(){
			@Override
			public void run() {
				list.onRefreshComplete();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivABack:
			// Back removes this fragment from the back stack.
			getFragmentManager().popBackStack();
			break;
		case R.id.btHuifu:
			changeTab(0);
			break;
		case R.id.btTongzhi:
			changeTab(1);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 删除消息
	 */
	public void delMessage(final int postion,final int category){
		// postion must be a valid index into the list for that category, since get throws
		// IndexOutOfBoundsException otherwise. The item's mid is sent, and on success
		// configDelData removes the entry at the same index.
		if (!AppTools.isNetConnected(context)) {
			Toast.makeText(context, getString(R.string.net_no_open_str), Toast.LENGTH_SHORT).show();
			return;
		}
		showDialog(context);
		
		RequestParams params = new RequestParams();
		if(category==0){
			params.put("mid", carHuifu.get(postion).getId());
		}else{
			params.put("mid", carTongzhi.get(postion).getId());
		}

		CMLog.i("TAG", "========params===========" + params.toString());
		CMHttpClient.getInstance().post("v2/notification/delete_message", params,new CMHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				super.onSuccess(statusCode, headers, responseBody);
				try {
					dismissDialog();
					configDelData(new String(responseBody), postion, category);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				CMLog.i("TAG", statusCode+"=====onFailure=======" + error.getLocalizedMessage());
				dismissDialog();
			}
		});
	}
	
	
	/**
	 * An error.code of 0 means success. The config and offline versions in the response are
	 * checked before the list data is read.
	 */
	private void configData(String string,final int category) throws Exception {
		CMLog.i("TAG", "====message====configData=======" + string);
		JSONObject jsonObject = new JSONObject(string);
		int code = jsonObject.getJSONObject("error").getInt("code");
		// Items are appended, so pages add up. For example, 10 items from page 1 plus 10 from page
		// 2 give 20 rows.
		if (code == 0) {
			// 本地配置数据版本
			getConfigData(jsonObject.getJSONObject("config").getInt("config_version"));
			// 本地离线包版本
			getOffLineata(jsonObject.getJSONObject("config").getInt("offline_version"),
					jsonObject.getJSONObject("config").getString("resource_url"));
			
			JSONObject jsonData = jsonObject.getJSONObject("data");
			if(category==0){
				hasNextHuifu = jsonData.getBoolean("has_next");
				if (null==carHuifu) {
					carHuifu = new ArrayList<CarDetails>();
				}
				JSONArray object_list = jsonData.getJSONArray("list");
				for (int i = 0; i < object_list.length(); i++) {
					JSONObject object = (JSONObject)object_list.getJSONObject(i);
					CarDetails answer = new CarDetails();
					answer.setId(object.getString("mid"));
					answer.setTitle(object.getString("title"));
					answer.setDesc(object.getString("content"));
					answer.setQid(object.getString("qid"));
					
					// is_read is stored in the category field: "1" for read and "0" for unread.
					// setOnRead later sets "1" as well.
					boolean is_read=object.getBoolean("is_read");
					if(is_read){
						answer.setCategory("1");
					}else{
						answer.setCategory("0");
					}
					carHuifu.add(answer);
				}
				
				if(adapterHuifu==null){
					adapterHuifu=new CMMessageAdapter(this,carHuifu);
					lvListHuifu.setAdapter(adapterHuifu);
				}else{
					adapterHuifu.notifyDataSetChanged();
				}
			}else{
				if (null==carTongzhi) {
					carTongzhi = new ArrayList<CarDetails>();
				}
				hasNextTongzhi = jsonData.getBoolean("has_next");
				JSONArray object_list = jsonData.getJSONArray("list");
				for (int i = 0; i < object_list.length(); i++) {
					JSONObject object = (JSONObject)object_list.getJSONObject(i);
					CarDetails answer = new CarDetails();
					
					// For this list, url goes into the category field, summary into desc, and img
					// into the time field.
					answer.setCategory(object.getString("url"));
					answer.setTitle(object.getString("title"));
					answer.setDesc(object.getString("summary"));
					answer.setTime(object.getString("img"));
					carTongzhi.add(answer);
				}
				
				if(adapterTongzhi==null){
					adapterTongzhi=new CMMessageTongzhiAdapter(this,carTongzhi);
					lvListTongzhi.setAdapter(adapterTongzhi);
				}else{
					adapterTongzhi.notifyDataSetChanged();
				}
			}
		} else {
			// A non-zero code shows the server's msg. Code 9930101 also opens the login fragment
			// when the context is MainActivity, and this fragment is passed to that login
			// fragment.
			String mesage = jsonObject.getJSONObject("error").getString("msg");
			showToast(context, mesage);
			if (code == 9930101
					&& context instanceof MainActivity) {
				// 跳转到登录页
				CMLoginFragment fragment = CMLoginFragment.getInstance(this);
				((MainActivity) context).switchContent(fragment, true);
			}
		}
	}
	
	/**
	 * 更新离线包
	 * @param version
	 * @param response_url
	 */
	private void getOffLineata(int version, String response_url) {
		// Any difference from the stored offline version, higher or lower, starts the offline
		// service with the new version and resource_url.
		int offlineVersion = loginPreference.getGloaleOffLineVersion();
		if (offlineVersion != version) {
			MainActivity.getInstance().startOffLineService(version,response_url);
		}
	}
	
	/**
	 * 更新配置数据
	 * @param version 配置数据版本号
	 */
	protected void getConfigData(final int version) {
		// Fetches the config only when the stored version differs. On code 0 the whole response is
		// stored with the version. There is no failure handler, so a failed fetch leaves the old
		// version stored and is retried on the next list load.
		int configVersion = loginPreference.getGloaleConfigVersion();
		if (configVersion != version) {
			RequestParams params = new RequestParams();
			CMHttpClient.getInstance().post("v2/config/system", params, new CMHttpResponseHandler() {
				@Override
				public void onSuccess (int statusCode, Header[] headers, byte[] responseBody) {
					super.onSuccess(statusCode, headers, responseBody);
					try {
						JSONObject jsonObject = new JSONObject(new String(responseBody));
						int code=jsonObject.getJSONObject("error").getInt("code");
						if(code==0){
							loginPreference.setGloaleConfig(version, jsonObject.toString());
						}	
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	/**
	 * Runs on a successful delete. It removes the row at the index that was sent and refreshes
	 * that list's adapter, which is already set because the row came from a loaded list.
	 */
	private void configDelData(String string,int postion,int category) throws Exception {
		CMLog.i("TAG", "====message====configData=======" + string);
		JSONObject jsonObject = new JSONObject(string);
		int code = jsonObject.getJSONObject("error").getInt("code");
		if (code == 0) {
			if(category==0){
				carHuifu.remove(postion);
				adapterHuifu.notifyDataSetChanged();
			}else{
				carTongzhi.remove(postion);
				adapterTongzhi.notifyDataSetChanged();
			}
		} else {
			String mesage = jsonObject.getJSONObject("error").getString("msg");
			showToast(context, mesage);
		}
	}

	/**
	 * Only category 0 puts a mid into the request. On code 0 the item's category field becomes
	 * "1", the read marker used by configData.
	 */
	public void setOnRead(final int position,final int category){
		RequestParams params = new RequestParams();
		if(category==0){
			params.put("mid", carHuifu.get(position).getId());
		}
		
		CMLog.i("TAG", "========params===========" + params.toString());
		CMHttpClient.getInstance().post("v2/notification/read_message", params,new CMHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				super.onSuccess(statusCode, headers, responseBody);
				try {
					CMLog.i("TAG", "========onSuccess===========" + new String(responseBody));
					JSONObject jsonObject = new JSONObject(new String(responseBody));
					int code=jsonObject.getJSONObject("error").getInt("code");
					if(code==0){
						if(category==0){
							carHuifu.get(position).setCategory("1");
							adapterHuifu.notifyDataSetChanged();
						}else{
							carTongzhi.get(position).setCategory("1");
							adapterTongzhi.notifyDataSetChanged();
						}
					}else{
						String mesage = jsonObject.getJSONObject("error").getString("msg");
						showToast(context, mesage);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				CMLog.i("TAG", statusCode+"=====onFailure=======" + error.getLocalizedMessage());
			}
		});
	}
	
	/**
	 * Returns a new fragment with no arguments, so indexMessgaeCenter starts at 0 unless the
	 * caller sets arguments.
	 */
	public static CMMessageInfoFragment getInstance() {
		return new CMMessageInfoFragment();
	}

	public void reloadDataAfterLogin(){
		// The non-pull-up load in changeTab also requests page 1. That load only happens if the
		// reply list is still empty.
		indexHuifuPage=1;//重新登录后，回到第一页
		changeTab(0);
	}
}
