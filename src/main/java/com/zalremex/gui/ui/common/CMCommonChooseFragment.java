/*
 * Shows a pick list whose kind is chosen by the "index" argument: 0 for cities, 1 for service
 * partners, 2 for plate prefixes. The rows are CarDetails objects held in choices, and
 * CMCommonChooseAdapter reads that same list, so every source only appends rows and then calls
 * notifyDataSetChanged. Cities passed in through getInstance and plate prefixes from preferences
 * are filled at once. Otherwise a POST fetches the rows, and configData appends them when the
 * response arrives. The calling fragment is handed to the adapter for the selection callback.
 */
package com.zalremex.gui.ui.common;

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
import com.zalremex.gui.adapter.CMCommonChooseAdapter;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.common.Gloable;
import com.zalremex.gui.http.CMHttpClient;
import com.zalremex.gui.http.CMHttpResponseHandler;
import com.zalremex.gui.mode.CarDetails;
import com.zalremex.gui.mode.CityInfo;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.ui.login.CMLoginFragment;
import com.zalremex.gui.utils.AppTools;
import com.zalremex.gui.utils.CMLog;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择列表, 参数 "index": 0 城市 (调用方给的列表, 没有时取 allowedAppointmentCity; id 为 "省id-城市id"),
 * 1 服务商 (getPartnerList: partner_id, brand_id, area), 2 车牌省份简称 (CMLoginPreference.getConfigCarPlate).
 * "partner_id" 是当前选中项的 id. 选中后由 CMCommonChooseAdapter 出栈并回调调用方的 onCMBack.
 */
public class CMCommonChooseFragment extends BaseFragment {

	/**
	 * Caller that receives the selection; it is set only through getInstance and passed to the
	 * adapter unchanged.
	 */
	private BaseFragment fragment;
	/**
	 * Cities supplied by the caller; null or an empty list makes index 0 fall back to the network
	 * request.
	 */
	private List<CityInfo> cityInfos;
	private Context context;
	/**
	 * Kept across view recreation, so the list and its rows are built only once per fragment
	 * instance.
	 */
	private View view;
	private int index;
	/**
	 * The adapter reads this same list object, so it must be changed in place and never replaced.
	 */
	private final List<CarDetails> choices = new ArrayList<CarDetails>();
	private CMCommonChooseAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The first call builds everything. Later calls reuse the cached view and only detach it
		// from its old parent, because a view that still has a parent cannot be returned again.
		if (view == null) {
			context = getActivity();
			Bundle args = getArguments();
			index = args.getInt("index");
			view = inflater.inflate(R.layout.cm_common_choose, null);
			// Looked up by index, so only 0, 1 and 2 are valid; any other value throws here.
			int[] titles = {R.string.pleasecity, R.string.pleasefuwushang, R.string.xuanzechepaihao};
			((TextView) view.findViewById(R.id.tvTitle)).setText(titles[index]);
			view.findViewById(R.id.ivABack).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getFragmentManager().popBackStack();
				}
			});
			// The adapter must exist before loadChoices, because every loading path ends in
			// adapter.notifyDataSetChanged.
			adapter = new CMCommonChooseAdapter(this, choices, index, fragment, args.getString("partner_id"));
			((ListView) view.findViewById(R.id.lvChoose)).setAdapter(adapter);
			loadChoices(args);
		} else {
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
		}
		return view;
	}

	@Override
	public void onResume() {
		MainActivity.getInstance().mContent = this;
		MainActivity.getInstance().hideTableView(true, 0);
		MobclickAgent.onPageStart("CommonChoose");
		super.onResume();
	}

	@Override
	public void onPause() {
		MobclickAgent.onPageEnd("CommonChoose");
		super.onPause();
	}

	private void loadChoices(Bundle args) {
		if (index == 0 && cityInfos != null && !cityInfos.isEmpty()) {
			for (CityInfo city : cityInfos) {
				addChoice(city.getProvinceId() + "-" + city.getCityId(), city.getCityName());
			}
		} else if (index == 0) {
			// Passes null params, so the request carries no fields.
			post(Gloable.YUYUECITYURL, null);
		} else if (index == 1) {
			RequestParams params = new RequestParams();
			params.put("partner_id", args.getString("partner_id"));
			params.put("brand_id", args.getString("brand_id"));
			params.put("area", args.getString("area"));
			post(Gloable.YUYUEFUWUURL, params);
		} else {
			// "11=京,12=津,..."
			for (String plate : new CMLoginPreference(context).getConfigCarPlate().split(",")) {
				// Each entry splits on "=", so "11=京" gives id "11" and title "京".
				String[] pair = plate.split("=");
				addChoice(pair[0], pair[1]);
			}
		}
		// For network sources this runs before any rows arrive; configData notifies again when
		// they do.
		adapter.notifyDataSetChanged();
	}

	private void addChoice(String id, String title) {
		CarDetails choice = new CarDetails();
		choice.setId(id);
		choice.setTitle(title);
		choices.add(choice);
	}

	private void post(String path, RequestParams params) {
		// Without a connection only a toast is shown: no dialog opens, no request is sent and the
		// list stays empty.
		if (!AppTools.isNetConnected(context)) {
			Toast.makeText(context, getString(R.string.net_no_open_str), Toast.LENGTH_SHORT).show();
			return;
		}
		showDialog(context);
		CMHttpClient.getInstance().post(path, params, new CMHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				super.onSuccess(statusCode, headers, responseBody);
				dismissDialog();
				try {
					// Parse and field errors are only logged, so a malformed response keeps
					// whatever rows were added before the error.
					configData(new String(responseBody));
				} catch (Exception e) {
					CMLog.i("TAG", "=====CMCommonChooseFragment====" + e.getLocalizedMessage());
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				// A failure only closes the dialog; the list is left as it was.
				dismissDialog();
			}
		});
	}

	/**
	 * 城市: data.list[{province_id, city:[{city_id, city_name}]}]; 服务商: data.list[{partner_id, name}].
	 */
	private void configData(String result) throws Exception {
		JSONObject root = new JSONObject(result);
		// The error object must be present even on success; code 0 means success.
		JSONObject error = root.getJSONObject("error");
		int code = error.getInt("code");
		if (code != 0) {
			showToast(context, error.getString("msg"));
			// Any non-zero code shows the server message. Code 9930101 also opens CMLoginFragment
			// when the context is MainActivity.
			if (code == 9930101 && context instanceof MainActivity) {
				((MainActivity) context).switchContent(CMLoginFragment.getInstance(this), true);
			}
			return;
		}
		JSONArray list = root.getJSONObject("data").getJSONArray("list");
		for (int i = 0; i < list.length(); i++) {
			JSONObject item = list.getJSONObject(i);
			if (index == 0) {
				JSONArray cities = item.getJSONArray("city");
				for (int j = 0; j < cities.length(); j++) {
					JSONObject city = cities.getJSONObject(j);
					// Ids join province and city, e.g. province_id "3" and city_id "12" give
					// "3-12", the same form as the ids built from cityInfos.
					addChoice(item.getString("province_id") + "-" + city.getString("city_id"), city.getString("city_name"));
				}
			} else {
				// Any index other than 0 is read as a partner row; only index 1 reaches this
				// request.
				addChoice(item.getString("partner_id"), item.getString("name"));
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Without cities, index 0 always loads from the network.
	 */
	public static CMCommonChooseFragment getInstance(BaseFragment fragment) {
		return getInstance(fragment, null);
	}

	public static CMCommonChooseFragment getInstance(BaseFragment fragment, List<CityInfo> cityInfos) {
		CMCommonChooseFragment chooseFragment = new CMCommonChooseFragment();
		chooseFragment.fragment = fragment;
		chooseFragment.cityInfos = cityInfos;
		return chooseFragment;
	}
}
