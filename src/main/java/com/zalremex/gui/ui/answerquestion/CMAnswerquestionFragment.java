/*
 * Q&A tab with three question lists (recommended, my car, all cars) shown in one pull-to-refresh
 * list, plus buttons to ask a question and to choose a car. showTab resets the list and loads page
 * 1. Pull-up loads the next page while the server reports has_next. Responses are matched to the
 * newest request by a sequence number, so stale ones are dropped. Choosing a car runs through the
 * login or car-list page, which reports back in onCMBack. onCMBack saves the car locally and on
 * the server, then switches to the my-car tab.
 */
package com.zalremex.gui.ui.answerquestion;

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
import com.zalremex.gui.adapter.CMTuijianAdapter;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.cminterface.OnCmbackListener;
import com.zalremex.gui.common.Gloable;
import com.zalremex.gui.http.CMHttpClient;
import com.zalremex.gui.http.CMHttpResponseHandler;
import com.zalremex.gui.mode.CMSearchItem;
import com.zalremex.gui.sharedpreference.CMCachePreference;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.sharedpreference.CMPreference;
import com.zalremex.gui.ui.addcar.CMAddcarFragment;
import com.zalremex.gui.ui.addquestion.CMAddquestionFragment;
import com.zalremex.gui.ui.carlist.CMCarListFragment;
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
 * 问答 (第二个标签页): 推荐 (new_recommend), 我的车型 (timeline + series_id), 全部车型 (timeline) 三个问题列表,
 * 以及提问入口.
 */
public class CMAnswerquestionFragment extends BaseFragment implements View.OnClickListener, OnCmbackListener {

	/**
	 * These numbers are indexes into tabViews, so their order must match the order the views are
	 * listed in initView.
	 */
	private static final int TAB_TUIJIAN = 0;
	private static final int TAB_MYCAR = 1;
	private static final int TAB_ALLCAR = 2;

	private Context context;
	private View view;
	private CMPreference preference;
	private CMCachePreference cachePreference;
	private CMLoginPreference loginPreference;
	private TextView[] tabViews;
	private View llCar;
	private TextView tvCarName;
	private PullToRefreshListView lvAnswer;
	private final List<CMSearchItem> questions = new ArrayList<CMSearchItem>();
	private CMTuijianAdapter adapter;
	/**
	 * This decides which URL getData posts to and whether series_id is sent.
	 */
	private int tab = TAB_TUIJIAN;
	/** 已加载到的页 (从 1 开始), 0 表示重新加载. */
	private int page = 0;
	/**
	 * This starts false and is replaced from has_next after every successful load.
	 */
	private boolean hasNext = false;
	/** 只处理最后一次请求的结果 (切换标签或刷新后, 旧请求的结果丢弃). */
	private int requestSeq = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		preference = new CMPreference(context);
		cachePreference = new CMCachePreference(context);
		loginPreference = new CMLoginPreference(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept across onCreateView calls, so returning to this page keeps its
		// list and tab. Only the first call builds it and loads data.
		if (view == null) {
			view = inflater.inflate(R.layout.cm_answerquestion, null);
			initView();
			showTab(TAB_TUIJIAN);
		} else {
			// The cached view must leave its old parent before it can be returned again.
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		MainActivity.getInstance().hideTableView(false, 1);
		MainActivity.getInstance().mContent = this;
		MobclickAgent.onPageStart("Wenda");
		// The chosen car may have changed while another page was on top.
		showCarName();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("Wenda");
	}

	private void initView() {
		tabViews = new TextView[] {(TextView) view.findViewById(R.id.tvTuijian),
				(TextView) view.findViewById(R.id.tvMyCar), (TextView) view.findViewById(R.id.tvAllCar)};
		for (TextView tabView : tabViews) {
			tabView.setOnClickListener(this);
		}
		view.findViewById(R.id.tvAsk).setOnClickListener(this);
		llCar = view.findViewById(R.id.llCar);
		llCar.setOnClickListener(this);
		tvCarName = (TextView) view.findViewById(R.id.tvCarName);
		lvAnswer = (PullToRefreshListView) view.findViewById(R.id.lvAnswer);
		lvAnswer.setMode(PullToRefreshBase.Mode.BOTH);
		lvAnswer.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Setting page to 0 makes getData request page 1. The old rows stay visible until
				// the reply replaces them.
				page = 0;
				getData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (hasNext) {
					getData();
				} else {
					// With no further page, the refresh indicator is closed after 200 ms and a "no
					// more" toast is shown, without sending a request.
					lvAnswer.postDelayed(new Runnable() {
						@Override
						public void run() {
							lvAnswer.onRefreshComplete();
							showToast(context, getString(R.string.sc_no_more));
						}
					}, 200);
				}
			}
		});
		// The adapter works directly on the questions list, so every change to it must be followed
		// by notifyDataSetChanged.
		adapter = new CMTuijianAdapter(this, questions);
		lvAnswer.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvTuijian:
			MobclickAgent.onEvent(context, Gloable.ONCLICKTUIJIAN);
			showTab(TAB_TUIJIAN);
			break;
		case R.id.tvMyCar:
			MobclickAgent.onEvent(context, Gloable.ONCLICKMYCAR);
			// 还没选车时先选车, 选好后 onCMBack 再显示
			if (Util.isEmpty(getSeriesId())) {
				// Nothing is shown yet. The tab opens from onCMBack once a car comes back.
				chooseCar();
			} else {
				showTab(TAB_MYCAR);
			}
			break;
		case R.id.tvAllCar:
			MobclickAgent.onEvent(context, Gloable.ONCLICKMYCARAll);
			showTab(TAB_ALLCAR);
			break;
		case R.id.llCar:
			chooseCar();
			break;
		case R.id.tvAsk:
			if (context instanceof MainActivity) {
				BaseFragment fragment;
				// A user who is not logged in goes to the login page, with this fragment as the
				// callback, instead of the question form.
				if (Util.isEmpty(loginPreference.getLoginUid())) {
					fragment = CMLoginFragment.getInstance(this);
				} else {
					fragment = CMAddquestionFragment.getInstance();
				}
				((MainActivity) context).switchContent(fragment, true);
			}
			break;
		}
	}

	private void chooseCar() {
		if (context instanceof MainActivity) {
			BaseFragment fragment;
			// A user who is not logged in picks a model through CMAddcarFragment, and a logged-in
			// user picks from the car list. Both report to onCMBack.
			if (Util.isEmpty(loginPreference.getLoginUid())) {
				fragment = CMAddcarFragment.getInstance(this);
			} else {
				fragment = CMCarListFragment.getInstance(this);
			}
			((MainActivity) context).switchContent(fragment, true);
		}
	}

	/**
	 * 选中的车系: 各选车回调存的 CMPreference, 没有时用本次会话选的 (CMCachePreference).
	 * (CMContentFragment 在没有服务器车辆 id 时只读后者, 未登录时选的车会读不到.)
	 */
	private String getSeriesId() {
		String seriesId = preference.getChooseCarSeriesId();
		// An empty value in the first store falls back to the second, and an empty string can come
		// back when neither store has a value.
		return Util.isEmpty(seriesId) ? cachePreference.getChooseCarSeriesId() : seriesId;
	}

	private void showCarName() {
		String name = preference.getChooseCarName();
		tvCarName.setText(Util.isEmpty(name) ? getString(R.string.xuanzechexing) : name);
	}

	private void showTab(int index) {
		tab = index;
		// The selected tab turns common_blue and the other two turn gray.
		for (int i = 0; i < tabViews.length; i++) {
			tabViews[i].setTextColor(i == index ? getResources().getColor(R.color.common_blue) : Color.GRAY);
		}
		// The car selector is shown only on the my-car tab.
		llCar.setVisibility(index == TAB_MYCAR ? View.VISIBLE : View.GONE);
		showCarName();
		// The list is cleared right away, so the previous tab's questions never appear under the
		// new tab while loading.
		questions.clear();
		adapter.notifyDataSetChanged();
		page = 0;
		getData();
	}

	private void getData() {
		// Without a network, no request is sent and requestSeq is left unchanged, so a request
		// already in flight still counts.
		if (!AppTools.isNetConnected(context)) {
			Toast.makeText(context, getString(R.string.net_no_open_str), Toast.LENGTH_SHORT).show();
			lvAnswer.onRefreshComplete();
			return;
		}
		// For example, switching to tab A sends seq 5 and then tab B sends seq 6. When A's reply
		// arrives, 5 is not 6, so A's result is ignored.
		final int seq = ++requestSeq;
		// page moves forward only in configData after a successful parse, so a failed load retries
		// the same page.
		final int requestPage = page + 1;
		RequestParams params = new RequestParams();
		params.put("page", requestPage);
		if (tab == TAB_MYCAR) {
			params.put("series_id", getSeriesId());
		}
		showDialog(context);
		// The recommended tab has its own URL. The my-car and all-car tabs share one, and differ
		// only by the series_id parameter.
		String url = tab == TAB_TUIJIAN ? Gloable.WENDACARURL : Gloable.WENDAALLCARURL;
		CMHttpClient.getInstance().post(url, params, new CMHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				super.onSuccess(statusCode, headers, responseBody);
				// A stale reply leaves the dialog and the refresh state to the newer request.
				if (seq != requestSeq) {
					return;
				}
				dismissDialog();
				lvAnswer.onRefreshComplete();
				try {
					// A malformed reply is only logged, and the list stays as it was.
					configData(new String(responseBody), requestPage);
				} catch (JSONException e) {
					CMLog.i("TAG", "=====CMAnswerquestionFragment====" + e.getLocalizedMessage());
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				// Only the newest request may close the dialog and the refresh indicator.
				if (seq == requestSeq) {
					dismissDialog();
					lvAnswer.onRefreshComplete();
				}
			}
		});
	}

	private void configData(String result, int requestPage) throws JSONException {
		JSONObject root = new JSONObject(result);
		// A missing "error" object throws JSONException, which getData's handler catches and logs.
		JSONObject error = root.getJSONObject("error");
		int code = error.getInt("code");
		if (code != 0) {
			showToast(context, error.getString("msg"));
			// This one error code, on top of the toast, also opens the login page with this
			// fragment as its callback.
			if (code == 9930101 && context instanceof MainActivity) {
				((MainActivity) context).switchContent(CMLoginFragment.getInstance(this), true);
			}
			return;
		}
		JSONObject data = root.getJSONObject("data");
		JSONArray list = data.getJSONArray("list");
		// Items are parsed into a separate list first, so a JSONException part-way through leaves
		// the displayed list untouched.
		List<CMSearchItem> parsed = new ArrayList<CMSearchItem>();
		for (int i = 0; i < list.length(); i++) {
			parsed.add(parseQuestion(list.getJSONObject(i)));
		}
		// Page 1 replaces the list, for example after a pull-down. Later pages are appended.
		if (requestPage == 1) {
			questions.clear();
		}
		questions.addAll(parsed);
		page = requestPage;
		// A missing has_next reads as false, which ends paging.
		hasNext = data.optBoolean("has_next");
		adapter.notifyDataSetChanged();
	}

	/**
	 * 问题条目, 字段同首页 v2/index/front 的 recommend (CMContentFragment 的解析); 没有回答的问题只有标题.
	 */
	private CMSearchItem parseQuestion(JSONObject question) throws JSONException {
		CMSearchItem item = new CMSearchItem();
		// Each of these keys is required, and a missing one throws and drops the whole page.
		item.setId(question.getString("qid"));
		item.setTitle(question.getString("title"));
		item.setHuifu(question.getString("answer_count"));
		List<String> tags = new ArrayList<String>();
		JSONArray tagsArray = question.getJSONArray("tags");
		for (int j = 0; j < tagsArray.length(); j++) {
			tags.add(tagsArray.getString(j));
		}
		item.setTags(tags);
		// Questions without an answer keep only id, title, count and tags, and the answer fields
		// stay null.
		JSONObject answer = question.optJSONObject("answer");
		if (answer != null) {
			item.setTime(answer.getString("content"));
			JSONObject user = answer.getJSONObject("user_info");
			item.setAvartar(user.getString("avatar"));
			item.setName(user.getString("username"));
			item.setUserId(user.getString("uid"));
			item.setIs_verifed(user.getInt("is_certified") + "");
			// The cert object is read only for certified answerers.
			if (user.getInt("is_certified") == 1) {
				JSONObject cert = user.getJSONObject("cert");
				item.setFenlei(cert.getString("company"));
				item.setCarIcon(cert.getString("website"));
				item.setUserGender(cert.getString("title"));
			}
		}
		return item;
	}

	/**
	 * 选车结果 (CMCarListFragment / CMCarListAdapter / CMAddcarFragment 的车型列表): 带 model_id 即选了车,
	 * 存下 (同 CMContentFragment.onCMBack) 并显示我的车型; 不带 (index 1001, 没选就返回) 则保持原样.
	 */
	@Override
	public void onCMBack(final Bundle bundle) {
		// A bundle without model_id means the user came back without choosing, so the stored car
		// and the tab stay as they were.
		if (bundle == null || !bundle.containsKey("model_id")) {
			return;
		}
		String carBrand = bundle.getString("carBrand");
		String carUrl = bundle.getString("car_url");
		// The choice is saved locally before any server call, so the new car is used even if the
		// request below fails.
		preference.setChooseCarBrandId(bundle.getString("brand_id"));
		preference.setChooseCarSeriesId(bundle.getString("series_id"));
		preference.setChooseCarModeId(bundle.getString("model_id"));
		preference.setChooseBrandName(bundle.getString("vendor_name"));
		preference.setCarUrl(carUrl);
		preference.setChooseCarName(carBrand);
		RequestParams params = new RequestParams();
		String url;
		// An "isChange" bundle updates an existing car by sending a config object, and any other
		// bundle adds a car by model_id alone.
		if (bundle.containsKey("isChange")) {
			url = Gloable.SAVECARURL;
			JSONObject car = new JSONObject();
			try {
				car.put("brand_id", Integer.parseInt(bundle.getString("brand_id")));
				car.put("series_id", Integer.parseInt(bundle.getString("series_id")));
				car.put("model_id", Integer.parseInt(bundle.getString("model_id")));
				// The car name is split on spaces: "A B" gives brand "A" and series "B". An
				// exception here stops filling the object and is logged, and the request still
				// goes out with whatever was already put.
				car.put("brand_name", carBrand.split(" ")[0]);
				car.put("series_name", carBrand.split(" ")[1]);
				car.put("car_id", Integer.parseInt(bundle.getString("id")));
				car.put("brand_logo", carUrl);
			} catch (Exception e) {
				CMLog.i("TAG", "=====onCMBack====" + e.getLocalizedMessage());
			}
			params.put("config", car);
		} else {
			url = Gloable.ADDCHOOSECARURL;
			params.put("model_id", bundle.getString("model_id"));
		}
		CMHttpClient.getInstance().post(url, params, new CMHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				super.onSuccess(statusCode, headers, responseBody);
				try {
					JSONObject root = new JSONObject(new String(responseBody));
					if (root.getJSONObject("error").getInt("code") == 0) {
						// The saved car id is the bundle's id for an update, or the server's
						// data.id for an add. It is stored only when the error code is 0.
						preference.setChooseCarId(bundle.containsKey("isChange")
								? Integer.parseInt(bundle.getString("id"))
								: root.getJSONObject("data").getInt("id"));
					}
				} catch (Exception e) {
					CMLog.i("TAG", "=====onCMBack====" + e.getLocalizedMessage());
				}
			}
		});
		// The my-car tab reloads at once with the newly stored series, without waiting for the
		// save request.
		showTab(TAB_MYCAR);
	}

	/**
	 * Each call returns a new fragment with no arguments.
	 */
	public static CMAnswerquestionFragment getInstance() {
		return new CMAnswerquestionFragment();
	}
}
