/*
 * Shows the user's list of 4S partner shops in a pull-to-refresh list, loaded from the
 * "v2/user/getUserPartners" endpoint, and lets the adapter delete an entry through
 * "v2/user/delUserPartner". The list and its adapter share one mutable answers list, built in
 * addHeader when the view is first inflated and later cleared and refilled by configData or
 * trimmed by configDelData. getData is the single entry point for loading: onResume, pull-down,
 * pull-up and onCMBack each reset or keep indexPage and then call it. Both successful responses
 * also compare server config and offline versions against stored ones and refresh them when they
 * differ.
 */
package com.zalremex.gui.ui.wo;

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
import com.zalremex.gui.adapter.CMSSSSAdapter;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.cminterface.OnCmbackListener;
import com.zalremex.gui.http.CMHttpClient;
import com.zalremex.gui.http.CMHttpResponseHandler;
import com.zalremex.gui.mode.CarDetails;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.ui.book.CMBookingFragment;
import com.zalremex.gui.ui.login.CMLoginFragment;
import com.zalremex.gui.ui.service.CMSSSSListFragment;
import com.zalremex.gui.ui.service.CMServiceFragment;
import com.zalremex.gui.utils.AppTools;
import com.zalremex.gui.utils.CMLog;
import com.zalremex.gui.view.pulltorefrsh.PullToRefreshBase;
import com.zalremex.gui.view.pulltorefrsh.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的4s店
 *
 */

public class CMSSFragment extends BaseFragment implements View.OnClickListener,OnCmbackListener{

	/**
	 * Inflated once and reused across onCreateView calls, so list state survives the fragment
	 * being re-shown.
	 */
	private View view = null;
	private Context context;
	private TextView tvTitleView;
	private PullToRefreshListView lvCommon;
	private CMSSSSAdapter adapter = null;
	// 初始化数据页数
	private int indexPage = 0;
	/**
	 * Set while a getUserPartners request is in flight, so a second getData call returns early
	 * instead of sending a duplicate request.
	 */
	private boolean isLoading = false;
	/**
	 * Pull-up only requests another page when this is true, and configData resets it to false on
	 * each successful load.
	 */
	private boolean hasNextHuifu = false;
	private List<CarDetails> answers = null;
	/**
	 * Optional caller that is told through onCMBack(null) when the back button closes this
	 * fragment.
	 */
	private CMServiceFragment cmServiceFragment = null;
	private CMLoginPreference loginPreference;
	
	public synchronized void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}

	public synchronized boolean isLoading() {
		return isLoading;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registers this fragment as the activity's current content before reloading.
		MainActivity.getInstance().mContent = this;
		MainActivity.getInstance().hideTableView(true, 0);

		// Every resume reloads from page 1, so returning from the login or list screens shows
		// fresh data.
		indexPage = 0;
		getData();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		loginPreference = new CMLoginPreference(context);
	}

	public CMSSFragment() {
	}

	public CMSSFragment(CMServiceFragment cmServiceFragment) {
		this.cmServiceFragment = cmServiceFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A View can have only one parent, so a cached view is detached from its old container
		// before being returned again.
		if (view == null) {
			view = inflater.inflate(R.layout.cm_ssss, null);
			initView();
			return view;
		} else {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
			return view;
		}
	}

	/**
	 * Request flow: no network shows a toast and leaves the page unchanged; an in-flight request
	 * makes this a no-op. Otherwise the page advances (0 becomes 1), a progress dialog opens, and
	 * the callbacks clear the loading flag, close the dialog and stop the refresh spinner on both
	 * success and failure.
	 */
	private void getData() {
		if (!AppTools.isNetConnected(context)) {
			Toast.makeText(context, getString(R.string.net_no_open_str),
					Toast.LENGTH_SHORT).show();
			return;
		}
		if(isLoading()){
			return;
		}
		setLoading(true);
		indexPage = indexPage + 1;
		showDialog(context);
		if (answers == null) {
			answers = new ArrayList<CarDetails>();
		}
		// 发送请求
		RequestParams params = new RequestParams();
		params.put("page", indexPage);
		CMLog.i("TAG", "========" + params.toString());
		CMHttpClient.getInstance().post("v2/user/getUserPartners",
				params, new CMHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] data,
							Throwable throwable) {
						super.onFailure(statusCode, headers, data, throwable);
						dismissDialog();
						setLoading(false);
						lvCommon.onRefreshComplete();
						CMLog.i("TAG",
								"====onFailure====configData======="
										+ throwable.getLocalizedMessage());
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] data) {
						super.onSuccess(statusCode, headers, data);
						try {
							lvCommon.onRefreshComplete();
							setLoading(false);
							dismissDialog();
							// Parse errors are caught and logged here, so a malformed body leaves
							// the list as it was.
							configData(new String(data));
						} catch (Exception e) {
							e.printStackTrace();
							CMLog.i("TAG",
									"===onSuccess=====Exception======="
											+ e.getLocalizedMessage());
						}

					}
				});
	}

	/**
	 * On error code 0 the list is cleared before the new items are added, so each loaded page
	 * replaces what was shown rather than appending to it. Any other code shows the server
	 * message, and code 9930101 additionally switches to the login fragment with this fragment as
	 * its callback target.
	 */
	private void configData(String jsonString) throws Exception {
		CMLog.i("TAG", "========configData=======" + jsonString);
		JSONObject jsonResult = new JSONObject(jsonString);
		int errorCode = jsonResult.getJSONObject("error").getInt("code");
		if (errorCode == 0) {
			JSONObject dataObject = jsonResult.getJSONObject("data");
			if (answers == null) {
				answers = new ArrayList<CarDetails>();
			} else {
				answers.clear();
			}
			hasNextHuifu = false;

			// The "config" block is read for every successful response; a missing key throws and
			// is caught by the caller, after the list was already cleared.
			JSONObject configObect = jsonResult.getJSONObject("config");
			int config_version = configObect.getInt("config_version");
			getConfigData(config_version);

			int offline_version = jsonResult.getJSONObject("config")
					.getInt("offline_version");
			String resource_url = jsonResult.getJSONObject("config").getString(
					"resource_url");
			getOffLineata(offline_version, resource_url);

			JSONArray jsonArray = dataObject.getJSONArray("list");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject order = jsonArray.getJSONObject(i);
				CarDetails answer = new CarDetails();
				// Server fields are stored into the shared CarDetails model: phone goes into time,
				// address into desc, logo into avatar and name into title.
				answer.setTime(order.getString("phone"));
				answer.setCertifacate(order.getInt("is_certified"));
				answer.setId(order.getString("partner_id"));
				answer.setDesc(order.getString("address"));
				answer.setAvartar(order.getString("logo"));
				answer.setTitle(order.getString("name"));
				answers.add(answer);
			}
			// addHeader normally creates the adapter first, so this branch usually only notifies
			// it of the refilled list.
			if (adapter == null) {
				adapter = new CMSSSSAdapter(this, answers);
				lvCommon.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
		} else {
			String mesage = jsonResult.getJSONObject("error").getString("msg");
			showToast(context, mesage);
			if (errorCode == 9930101) {
				if (context instanceof MainActivity) {
					CMLoginFragment cmFragment = CMLoginFragment
							.getInstance(this);
					((MainActivity) context).switchContent(cmFragment, true);
				}
			}
		}
	}

	/**
	 * Any difference from the stored offline version, higher or lower, starts the activity's
	 * offline download with the new version and resource URL.
	 */
	private void getOffLineata(int offline_version, String resource_url) {
		int local = loginPreference.getGloaleOffLineVersion();
		if (local != offline_version) {
			MainActivity.getInstance().startOffLineService(offline_version,
					resource_url);
		}
	}

	/**
	 * Equal versions skip the request. Otherwise the whole "v2/config/system" response is stored
	 * under the new version only when its error code is 0, so a failed fetch is retried on the
	 * next response that reports the same newer version.
	 */
	private void getConfigData(final int version) {
		int local = loginPreference.getGloaleConfigVersion();
		if (local == version) {
			return;
		}
		RequestParams params = new RequestParams();
		CMHttpClient.getInstance().post("v2/config/system", params,
				new CMHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] data) {
						super.onSuccess(statusCode, headers, data);
						try {
							JSONObject jsonResult = new JSONObject(new String(
									data));
							int errorCode = jsonResult.getJSONObject("error")
									.getInt("code");
							if (errorCode == 0) {
								loginPreference.setGloaleConfig(version,
										jsonResult.toString());
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	private void initView() {
		view.findViewById(R.id.ivABack).setOnClickListener(this);
		tvTitleView = (TextView) view.findViewById(R.id.tvTitle);
		tvTitleView.setText("我的4S店");
		lvCommon = (PullToRefreshListView) view.findViewById(R.id.lvCommon);
		// BOTH enables pull-down (reload from page 1) and pull-up (next page).
		lvCommon.setMode(PullToRefreshBase.Mode.BOTH);
		lvCommon.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The list is emptied and redrawn immediately, and getData then advances indexPage
				// from 0 to 1.
				indexPage = 0;
				if (answers != null) {
					answers.clear();
					adapter.notifyDataSetChanged();
				}
				getData();
							}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (hasNextHuifu) {
					getData();
				} else {
					// With no further page, the spinner is stopped after 200 ms and an empty-data
					// toast is shown instead of a request.
					lvCommon.postDelayed(new Runnable() {
						@Override
						public void run() {
							lvCommon.onRefreshComplete();
							showToast(context, "暂无数据");
						}
					}, 200);
				}
			}
		});
		// Runs after the refresh listener is set, so the adapter exists before any pull can call
		// notifyDataSetChanged on it.
		addHeader();
	}

	/**
	 * Creates the shared answers list and its adapter, then attaches the cm_ssss_header layout
	 * below the items as a list footer. Clicking it opens CMSSSSListFragment with this fragment as
	 * the callback.
	 */
	private void addHeader() {
		answers = new ArrayList<CarDetails>();
		adapter = new CMSSSSAdapter(this, answers);
		lvCommon.setAdapter(adapter);

		View intorduceView = LayoutInflater.from(context).inflate(
				R.layout.cm_ssss_header, null);
		intorduceView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (context instanceof MainActivity) {
					CMSSSSListFragment cmFragment = CMSSSSListFragment.getInstance(CMSSFragment.this);
					((MainActivity) context).switchContent(cmFragment, true);
				}
			}
		});
		lvCommon.getRefreshableView().addFooterView(intorduceView);
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
		// Opens the booking screen when the clicked view is the booking button.
		case R.id.btYuyue:// 预约
			if (context instanceof MainActivity) {
				CMBookingFragment cmFragment = CMBookingFragment.getInstance();
				((MainActivity) context).switchContent(cmFragment, true);
			}
			break;
		case R.id.ivABack:
			// Pops this fragment first, then lets the parent service fragment react to the return.
			getFragmentManager().popBackStack();
			if(cmServiceFragment!=null){
				cmServiceFragment.onCMBack(null);
			}
			break;
		}
	}

	/**
	 * Called with an index into answers; the partner id is read before the request, and the same
	 * index is removed from the list once the server reports success. Unlike getData it has no
	 * loading guard, so several deletes can be in flight at once.
	 */
	public void deleMsg(final int position) {
		if (!AppTools.isNetConnected(context)) {
			Toast.makeText(context, getString(R.string.net_no_open_str),
					Toast.LENGTH_SHORT).show();
			return;
		}
		showDialog(context);

		// 发送请求
		RequestParams params = new RequestParams();
		params.put("partner_id", answers.get(position).getId());
		CMLog.i("TAG", "========" + params.toString());
		CMHttpClient.getInstance().post("v2/user/delUserPartner", params,
				new CMHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] data,
							Throwable throwable) {
						super.onFailure(statusCode, headers, data, throwable);
						dismissDialog();
						CMLog.i("TAG",
								"====onFailure====configData======="
										+ throwable.getLocalizedMessage());
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] data) {
						super.onSuccess(statusCode, headers, data);
						try {
							dismissDialog();
							configDelData(new String(data), position);
						} catch (Exception e) {
							e.printStackTrace();
							CMLog.i("TAG",
									"===onSuccess=====Exception======="
											+ e.getLocalizedMessage());
						}

					}
				});
	}

	public static CMSSFragment getInstance(CMServiceFragment cmServiceFragment) {
		return new CMSSFragment(cmServiceFragment);
	}

	/**
	 * The server message is toasted for every result. Error code 0 refreshes the config and
	 * offline versions and then removes the row, while code 9930101 opens the login screen and
	 * leaves the list unchanged.
	 */
	private void configDelData(String jsonString, int position)
			throws Exception {
		JSONObject jsonResult = new JSONObject(jsonString);
		int errorCode = jsonResult.getJSONObject("error").getInt("code");
		showToast(context, jsonResult.getJSONObject("error").getString("msg"));
		if (errorCode == 0) {
			int config_version = jsonResult.getJSONObject("config").getInt(
					"config_version");
			getConfigData(config_version);

			int offline_version = jsonResult.getJSONObject("config").getInt(
					"offline_version");
			String resource_url = jsonResult.getJSONObject("config").getString(
					"resource_url");
			getOffLineata(offline_version, resource_url);

			answers.remove(position);
			adapter.notifyDataSetChanged();
		} else if (errorCode == 9930101) {
			if (context instanceof MainActivity) {
				CMLoginFragment cmFragment = CMLoginFragment.getInstance(this);
				((MainActivity) context).switchContent(cmFragment, true);
			}
		}
	}

	@Override
	public void onCMBack(Bundle bundle) {
		if (answers == null) {
			answers = new ArrayList<CarDetails>();
		} else {
			answers.clear();
		}
		indexPage=0;
		getData();
	}

	public static CMSSFragment getInstance() {
		return new CMSSFragment();
	}
}
