/*
 * Shows a paged, pull-to-refresh list of coupons fetched from the "v2/coupon/couponList" endpoint.
 * getData posts the next page number, and configData parses the reply into the shared carItems
 * list that backs the adapter. Pulling down clears the list and restarts at page 1. Pulling up
 * loads the next page only while the server's has_next flag is true. Each successful reply also
 * compares the server's config and offline versions with the stored ones, then refetches the
 * system config or starts the offline service when they differ.
 */
package com.zalremex.gui.ui.youhui;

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
import com.zalremex.gui.adapter.CMYouhuiMaAdapter;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.http.CMHttpClient;
import com.zalremex.gui.http.CMHttpResponseHandler;
import com.zalremex.gui.mode.CMAnswer;
import com.zalremex.gui.mode.CarBrandItemData;
import com.zalremex.gui.mode.CarBrandItemTitleData;
import com.zalremex.gui.mode.CarItem;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.ui.login.CMLoginFragment;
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

public class CMYouhuiQuanFragment extends BaseFragment implements View.OnClickListener {

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, not only on creation, so MainActivity points at this fragment
		// again after returning to it from another screen.
		MainActivity.getInstance().mContent = this;
		MainActivity.getInstance().hideTableView(true, 0);
	}

	private View view = null;
	/**
	 * Last page number requested. It is 0 before any load, so the first request asks for page 1.
	 */
	private int indexPage = 0;

	private PullToRefreshListView lvCommon;
	private CMYouhuiMaAdapter adapter = null;
	private Context context;

	/**
	 * The same list instance is handed to the adapter, so it must be cleared or appended in place,
	 * never replaced, once the adapter exists.
	 */
	private List<CarItem> carItems = null;

	private CMLoginPreference loginPreference;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		loginPreference = new CMLoginPreference(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept across onCreateView calls, so initView and the first load run
		// only once per fragment instance.
		if (view == null) {
			view = inflater.inflate(R.layout.cm_ssss, null);
			initView();
			getData();
		} else {
			// A reused view is detached from its old parent first, because Android refuses to add
			// a view that already has a parent.
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
		}
		return view;
	}

	private boolean isLoading = false;

	public synchronized void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}

	public synchronized boolean isLoading() {
		return isLoading;
	}

	private boolean hasNextHuifu = false;

	private void getData() {
		// With no network, the refresh indicator is stopped here too; otherwise a pull would stay
		// spinning.
		if (!AppTools.isNetConnected(context)) {
			Toast.makeText(context, getString(R.string.net_no_open_str), Toast.LENGTH_SHORT).show();
			lvCommon.onRefreshComplete();
			return;
		}
		// Drops overlapping calls while a request is in flight, before indexPage is touched, so a
		// second pull cannot skip a page.
		if (isLoading()) {
			return;
		}
		setLoading(true);
		// The page is incremented before the request is sent. For example, after pull-down resets
		// it to 0 this sends page 1, and a later pull-up sends page 2.
		indexPage++;
		showDialog(context);
		if (carItems == null) {
			carItems = new ArrayList<CarItem>();
		}

		RequestParams params = new RequestParams();
		params.put("page", indexPage);
		CMLog.i("TAG", "========" + params.toString());
		CMHttpClient.getInstance().post("v2/coupon/couponList", params, new CMHttpResponseHandler() {
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				super.onFailure(arg0, arg1, arg2, arg3);
				dismissDialog();
				// Undoes the increment so the next attempt asks for the same page again.
				indexPage--;
				setLoading(false);
				lvCommon.onRefreshComplete();
				CMLog.i("TAG", "====onFailure====configData=======" + arg3.getLocalizedMessage());
			}

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				super.onSuccess(arg0, arg1, arg2);
				try {
					lvCommon.onRefreshComplete();
					setLoading(false);
					dismissDialog();
					configData(new String(arg2));
				} catch (Exception e) {
					e.printStackTrace();
					CMLog.i("TAG", "===onSuccess=====Exception=======" + e.getLocalizedMessage());
				}
			}
		});
	}

	private void configData(String message) throws Exception {
		CMLog.i("TAG", "====message====configData=======" + message);
		JSONObject jsonObject = new JSONObject(message);
		// Every reply is read from error.code, and 0 is the only success value.
		int code = jsonObject.getJSONObject("error").getInt("code");
		if (code == 0) {
			// Both version checks run on each successful page load, not only the first one.
			getConfigData(jsonObject.getJSONObject("config").getInt("config_version"));
			getOffLineata(jsonObject.getJSONObject("config").getInt("offline_version"), jsonObject.getJSONObject("config").getString("resource_url"));

			JSONObject object1 = jsonObject.getJSONObject("data");
			hasNextHuifu = object1.getBoolean("has_next");

			if (carItems == null) {
				carItems = new ArrayList<CarItem>();
			}
			JSONArray jsonArray = object1.getJSONArray("list");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject object = jsonArray.getJSONObject(i);
				int status = object.getInt("status");
				int type = object.getInt("type");
				// The status decides which item class is built from the same JSON keys. Statuses
				// other than 1, 2 and 3 are dropped without being shown.
				if (status == 1) {
					CMAnswer answer = new CMAnswer();
					answer.setCarDesc(object.getString("name"));
					answer.setAid(object.getString("discount"));
					answer.setCarUrl("有效期 : " + object.getString("ttl"));
					answer.setCertifiContent(object.getString("business_name"));
					answer.setContent(object.getString("bg_img"));
					answer.setClose(type);
					carItems.add(answer);
				} else if (status == 2) {
					CarBrandItemTitleData titleData = new CarBrandItemTitleData();
					titleData.setCainaName(object.getString("name"));
					titleData.setCaiNaUrl(object.getString("discount"));
					titleData.setCainaTime("有效期 : " + object.getString("ttl"));
					titleData.setTitleName(object.getString("business_name"));
					titleData.setImageUrl(object.getString("bg_img"));
					titleData.setType(type);
					carItems.add(titleData);
				} else if (status == 3) {
					CarBrandItemData data = new CarBrandItemData();
					data.setArea_id(object.getString("name"));
					data.setArea_name(object.getString("discount"));
					data.setBrand_firstChar("有效期 : " + object.getString("ttl"));
					data.setBrand_id(object.getString("business_name"));
					data.setStatus(object.getString("bg_img"));
					data.setBrand_pinyin(type + "");
					carItems.add(data);
				}
			}
			// Checks the whole accumulated list, so the toast appears only when nothing at all has
			// loaded, not when a later page is empty.
			if (carItems.size() == 0) {
				showToast(context, "暂无优惠券");
			}
			// The first successful load creates the adapter over carItems. Later loads only notify
			// it, because items were appended to that same list.
			if (adapter == null) {
				adapter = new CMYouhuiMaAdapter(context, carItems);
				lvCommon.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
		} else {
			String mesage = jsonObject.getJSONObject("error").getString("msg");
			showToast(context, mesage);
			// Besides showing the server message, this one error code also switches the screen to
			// the login fragment, but only when the context is a MainActivity.
			if (code == 9930101) {
				if (context instanceof MainActivity) {
					CMLoginFragment fragment = CMLoginFragment.getInstance(this);
					((MainActivity) context).switchContent(fragment, true);
				}
			}
		}
	}

	private void getOffLineata(int offlineVersion, String url) {
		int version = loginPreference.getGloaleOffLineVersion();
		// Any difference between the stored and the received version triggers the service, whether
		// the received version is higher or lower.
		if (version != offlineVersion) {
			MainActivity.getInstance().startOffLineService(offlineVersion, url);
		}
	}

	private void getConfigData(final int configVersion) {
		int version = loginPreference.getGloaleConfigVersion();
		// The system config is fetched only when the stored version differs from the one in the
		// coupon reply.
		if (version != configVersion) {
			RequestParams params = new RequestParams();
			CMHttpClient.getInstance().post("v2/config/system", params, new CMHttpResponseHandler() {
				@Override
				public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
					super.onSuccess(arg0, arg1, arg2);
					try {
						JSONObject jsonObject = new JSONObject(new String(arg2));
						int code = jsonObject.getJSONObject("error").getInt("code");
						// Storing only on code 0 keeps the old version in preferences, so a failed
						// fetch is retried on the next list load.
						if (code == 0) {
							loginPreference.setGloaleConfig(configVersion, jsonObject.toString());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	private void initView() {
		view.findViewById(R.id.ivABack).setOnClickListener(this);
		((TextView) view.findViewById(R.id.tvTitle)).setText("我的优惠券");
		lvCommon = (PullToRefreshListView) view.findViewById(R.id.lvCommon);
		lvCommon.setMode(PullToRefreshBase.Mode.BOTH);
		lvCommon.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Resets paging and empties the list in place, then notifies the adapter so old
				// rows vanish before page 1 arrives.
				indexPage = 0;
				if (carItems == null) {
					carItems = new ArrayList<CarItem>();
				} else {
					carItems.clear();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}

				getData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// hasNextHuifu comes from the last parsed page and stays false until a page has
				// loaded.
				if (hasNextHuifu) {
					getData();
				} else {
					// With no further page, nothing is requested; the refresh is closed and the
					// toast shown after a 200 ms delay.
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
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ivABack:
			getFragmentManager().popBackStack();
			break;
		}
	}

	public static CMYouhuiQuanFragment getInstance() {
		CMYouhuiQuanFragment fragment = new CMYouhuiQuanFragment();
		return fragment;
	}
}
