/*
 * Shows a paged, pull-to-refresh list of questions, answers or followed items, either for the
 * current user or for another user whose uid comes in the "other" argument. onCreate reads the
 * arguments. onCreateView inflates the layout once, then wires the list through initView and
 * starts the first getData. Pull-down resets the page and clears the list; pull-up fetches only
 * when the last reply said more pages exist. getData posts the next page number under the
 * isLoading guard, and configData appends the parsed rows to the shared answers list, which the
 * adapter displays.
 */
package com.zalremex.gui.ui.answer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.adapter.CMCommonAdapter;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.http.CMHttpClient;
import com.zalremex.gui.http.CMHttpResponseHandler;
import com.zalremex.gui.mode.CarDetails;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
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
 * 我得答案 我的提问 我的关注
 *
 */
public class CMAnswerFragment extends BaseFragment implements View.OnClickListener {

	private Context context;
	private int index = 0;//0我的提问;1我的回答; 其他，我关注
	private TextView tvTitleView;
	/**
	 * Last page requested. getData increments it before posting, so after a reset to 0 the request
	 * sends page 1; onFailure decrements it so the same page is asked again.
	 */
	private int indexPage = 0;
	private CMLoginPreference loginPreference;
	private List<CarDetails> answers = null;
	private PullToRefreshListView lvCommon;
	private CMCommonAdapter adapter = null;
	private View view = null;
	private boolean isLoading = false;
	/**
	 * Copied from data.has_next of the last successful reply with code 0; pull-up only calls
	 * getData while it is true.
	 */
	private boolean hasNextHuifu = false;
	/**
	 * Stays null when the argument is absent, which selects the "my" titles and leaves uid out of
	 * the request.
	 */
	private String other;
	/**
	 * getData reads and sets this flag, and the HTTP callbacks clear it, so both accessors share
	 * the fragment's lock.
	 */
	public synchronized void setLoading(boolean isLoading){
		this.isLoading = isLoading;
	}
	
	public synchronized boolean isLoading(){
		return this.isLoading;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		loginPreference = new CMLoginPreference(context);
		Bundle bundle = getArguments();
		// getArguments() must be non-null and carry "index"; there is no fallback.
		index = bundle.getInt("index");
		if(bundle.containsKey("other")){
			other = bundle.getString("other");
		}else {
			other = null;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept in a field, so when the fragment is shown again the existing
		// rows are reused and no new request is made.
		if(view == null){
			view = inflater.inflate(R.layout.cm_common_listview, null);
			initView(view);
			getData();
		}else {
			// A reused view still attached to its previous container must be detached
			// before it is returned, or adding it again fails because it already has a parent.
			ViewGroup vg = (ViewGroup) view.getParent();
			if (vg != null) {
				vg.removeView(view);
			}
		}
		return view;
	}

	@Override
	public void onResume() {
		// Registers this fragment as MainActivity's current content before super.onResume.
		MainActivity.getInstance().hideTableView(true, 0);
		MainActivity.getInstance().mContent = this;
		super.onResume();
		MobclickAgent.onPageStart("Answer");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("Answer");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivABack:
			getFragmentManager().popBackStack();
			break;

		default:
			break;
		}
	}

	public static CMAnswerFragment getInstance(){
		CMAnswerFragment fragment = new CMAnswerFragment();
		return fragment;
	}

	private void initView(View parent) {
		parent.findViewById(R.id.ivABack).setOnClickListener(this);
		parent.findViewById(R.id.adad).setVisibility(View.GONE);
		tvTitleView = (TextView) parent.findViewById(R.id.tvTitle);
		lvCommon = (PullToRefreshListView) parent.findViewById(R.id.lvCommon);

		// Titles are set only for index 0, 1 and 2; any other index keeps the layout's title text,
		// while getData still requests the followed list for it.
		if(index == 0){
			if(Util.isEmpty(other)){
				tvTitleView.setText(getString(R.string.myquestion));
			}else {
				tvTitleView.setText(getString(R.string.taquestion));
			}
		}else if(index == 1){
			if(Util.isEmpty(other)){
				tvTitleView.setText(getString(R.string.myanswer));
			}else {
				tvTitleView.setText(getString(R.string.taanswer));
			}
		}else if(index == 2){
			if(Util.isEmpty(other)){
				tvTitleView.setText(getString(R.string.myguanzhu));
			}else {
				tvTitleView.setText(getString(R.string.tadeguanzhu));
			}
		}
		// BOTH enables pull-down for refresh and pull-up for the next page.
		lvCommon.setMode(PullToRefreshBase.Mode.BOTH);
		lvCommon.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Resetting to 0 means getData's increment requests page 1. Clearing the list and
				// notifying the adapter removes stale rows before the reply arrives.
				indexPage = 0;
				if(answers != null) {
					answers.clear();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				getData();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// With no further page, onRefreshComplete must still be called, or the pull-up
				// indicator keeps spinning. It is posted 200 ms later together with a toast.
				if(hasNextHuifu)
					getData();
				else {
					lvCommon.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							lvCommon.onRefreshComplete();
							showToast(context, "暂无数据");
						}
					},200);
					
				}
			}
		});
	}

	private void getData(){
		if (!AppTools.isNetConnected(context)) {
			Toast.makeText(context,
					getString(R.string.net_no_open_str),
					Toast.LENGTH_SHORT).show();
		}else {
			// A second pull while a request is pending sends nothing, because the flag stays set
			// until the request succeeds or fails.
			if(!isLoading()){
				setLoading(true);
				indexPage++;
				showDialog(context);
				if(answers == null){
					answers = new ArrayList<CarDetails>();
				}
				RequestParams params = new RequestParams();

				String url = null;

				// Index 0 selects "asked", 1 selects "answered", and every other value selects
				// "followed".
				if(index == 0){
					url = "v2/user/asked";
				}else if (index == 1) {
					url = "v2/user/answered";
				}else {
					url = "v2/user/followed";
				}

				params.put("page", indexPage);		
				if(!Util.isEmpty(other)){
					params.put("uid", other);
				}
				CMLog.i("TAG", url+"========"+params.toString());
				CMHttpClient.getInstance().post(url,params, new CMHttpResponseHandler() {


					@Override
					public void onFailure(int httpStatus, Header[] headers, byte[] rawJsonResponse, Throwable e) {
						super.onFailure(httpStatus, headers, rawJsonResponse, e);
						dismissDialog(); 
						// Example: if page 3 fails, indexPage drops back to 2, so the next getData
						// asks for page 3 again.
						if(indexPage > 0) indexPage--;
						setLoading(false);
						lvCommon.onRefreshComplete();
						CMLog.i("TAG", "====onFailure====configData======="+e.getLocalizedMessage());
					}

					@Override
					public void onSuccess(int arg0, Header[] headers, byte[] responseBody) {
						super.onSuccess(arg0, headers, responseBody);
						// The refresh indicator, loading flag and dialog are reset before parsing,
						// so a malformed reply still unblocks later loads; parse errors are only
						// logged.
						try {
							lvCommon.onRefreshComplete();
							setLoading(false);
							dismissDialog();
							configData(new String(responseBody));
						} catch (Exception e) {
							e.printStackTrace();
							CMLog.i("TAG", "===onSuccess=====Exception======="+e.getLocalizedMessage());
						}
					}
				});
			}

		}
	}

	/**
	 * Any missing key makes the JSON getters throw. That exception reaches onSuccess's catch, and
	 * rows added before the failure stay in the list.
	 */
	private void configData(String response) throws Exception {

		CMLog.i("TAG", "========configData======="+response);
		JSONObject root = new JSONObject(response);
		JSONObject errorObject  = root.getJSONObject("error");
		int code = errorObject.getInt("code");
		// For a nonzero code only the server's msg is shown; the list, page and hasNextHuifu are
		// left unchanged.
		if(code == 0){
			JSONObject data = root.getJSONObject("data");
			if(answers == null){
				answers = new ArrayList<CarDetails>();
			}
			hasNextHuifu = root.getJSONObject("data").getBoolean("has_next");
			JSONObject configObject = root.getJSONObject("config");
			// Each version check starts work only when the stored version differs from the one in
			// this reply.
			getConfigData(configObject.getInt("config_version"));
			getOffLineata(configObject.getInt("offline_version"), configObject.getString("resource_url"));
			JSONArray arrays = data.getJSONArray("list");
			JSONObject temp;
			// The CarDetails setters hold other fields than their names: id gets qid, certifacate
			// gets answer_count, name gets is_certified as text, qid gets the author's uid and
			// desc gets the username.
			for (int i = 0; i < arrays.length(); i++) {
				temp = arrays.getJSONObject(i);
				JSONObject userInfo = temp.getJSONObject("user_info");
				CarDetails carDetails = new CarDetails();
				carDetails.setTime(temp.getString("timeline"));
				carDetails.setTitle(temp.getString("content"));
				carDetails.setCertifacate(temp.getInt("answer_count"));
				carDetails.setId(temp.getString("qid"));
				carDetails.setName(userInfo.getInt("is_certified")+"");
				carDetails.setQid(userInfo.getInt("uid") + "");
				carDetails.setDesc(userInfo.getString("username"));
				carDetails.setAvartar(userInfo.getString("avatar"));//avatar
				answers.add(carDetails);

			}

			// The adapter is built once over this same answers list. Later pages append to that
			// list, so notifyDataSetChanged is enough; replacing the list object would disconnect
			// it from the adapter.
			if(adapter == null){
				adapter = new CMCommonAdapter(context, answers);
				lvCommon.setAdapter(adapter);
			}else {
				adapter.notifyDataSetChanged();
			}

			
		}else {
			String mesage = errorObject.getString("msg");
			showToast(context, mesage);
		}
	}

	/**
	 * When the stored offline version differs, the new version and the resource_url are handed to
	 * MainActivity's startOffLineService.
	 */
	private void getOffLineata(final int version,final String url) {
		int config_version = loginPreference.getGloaleOffLineVersion();
		if(config_version != version){
			MainActivity.getInstance().startOffLineService(version,url);
		}
	}


	/**
	 * Requests the system config only on a version mismatch and stores the whole reply with its
	 * version only when the code is 0. Failures are ignored, so the next mismatch triggers the
	 * request again.
	 */
	private void getConfigData(final int version) {
		int config_version = loginPreference.getGloaleConfigVersion();
		if(config_version != version){
			RequestParams params = new RequestParams();
			CMHttpClient.getInstance().post("v2/config/system",params, new CMHttpResponseHandler() {

				@Override
				public void onSuccess(int arg0, Header[] arg1, byte[] responseBody) {
					super.onSuccess(arg0, arg1, responseBody);
					try {
						JSONObject root = new JSONObject(new String(responseBody));
						JSONObject errorObject = root.getJSONObject("error");
						int code = errorObject.getInt("code");
						if(code == 0){
							loginPreference.setGloaleConfig(version, root.toString());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

}
