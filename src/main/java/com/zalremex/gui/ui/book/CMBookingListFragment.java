/*
 * Shows the user's appointments in a pull-to-refresh list, fetched page by page from
 * "v2/user/appointment_list", and lets a row's status be changed through
 * "v2/user/refreshAppointmentStatus". onCreateView inflates once, initView wires the list, its
 * refresh listener and a footer, and getData posts the next page number. configData parses each
 * page response, appends rows to the shared answers list and redraws the adapter. Both response
 * parsers also compare the server's config and offline versions with stored ones and refresh what
 * differs, and one error code sends the user to the login screen. The isLoading flag keeps getData
 * from starting a page request while another is pending.
 */
package com.zalremex.gui.ui.book;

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
import com.zalremex.gui.adapter.CMBookingsAdapter;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.cminterface.OnCmbackListener;
import com.zalremex.gui.http.CMHttpClient;
import com.zalremex.gui.http.CMHttpResponseHandler;
import com.zalremex.gui.mode.CarDetails;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.ui.login.CMLoginFragment;
import com.zalremex.gui.utils.AppTools;
import com.zalremex.gui.utils.CMLog;
import com.zalremex.gui.view.pulltorefrsh.PullToRefreshBase;
import com.zalremex.gui.view.pulltorefrsh.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CMBookingListFragment extends BaseFragment implements View.OnClickListener, OnCmbackListener {
    private View view = null;
    private TextView tvTitleView; // 标题
    private PullToRefreshListView lvCommon;
    private Context context;
    private CMBookingsAdapter adapter = null;
    /**
     * Last page number requested; 0 means nothing requested yet, and getData increments before
     * sending, so the first request asks for page 1.
     */
    private int indexPage = 0;
    private boolean isLoading = false; // 是否处于正在加载中
    /**
     * Copied from data.has_next of the last successful list response; only pull-up reads it, to
     * decide whether to fetch another page.
     */
    private boolean hasNextHuifu = false; // 检测是否有下一页
    private CMLoginPreference loginPreference; // sharePreference 存储全局信息
    /**
     * Rows shown in the list; reloadData and pull-down clear this same object instead of assigning
     * a new list.
     */
    private List<CarDetails> answers = null;

    /**
     * The loading flag is read and written only through these synchronized accessors, so getData's
     * check and set go through them.
     */
    public synchronized void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    public synchronized boolean isLoading() {
        return isLoading;
    }

    @Override
    public void onResume() {
        super.onResume();
        // mob统计
        MobclickAgent.onPageStart("BookingList");
        // Registers this fragment as the activity's current content each time it becomes visible
        // again.
        MainActivity.getInstance().mContent = this;
        MainActivity.getInstance().hideTableView(true, 0);
    }

    @Override
    public void onPause() {
        MobclickAgent.onPageEnd("BookingList");
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        loginPreference = new CMLoginPreference(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so only the first call inflates, wires the list and
        // fetches; later calls reuse the layout and already loaded rows without a new request.
        if (view == null) {
            view = inflater.inflate(R.layout.cm_common_listview, null);
            initView();
            getData();
        } else {
            // A View can have only one parent, so the cached view is detached from its previous
            // container before it is returned to be attached again.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
        return view;
    }

    /**
     * 重新请求数据
     */
    public void reloadData() {
        // Restarts from the first page: resetting indexPage to 0 makes getData send page=1, and
        // clearing answers drops old rows before that page is appended.
        indexPage = 0;
        if (answers == null) {
            answers = new ArrayList<>();
        } else {
            answers.clear();
        }
        getData();
    }

    /**
     * 请求数据
     */
    private void getData() {
        // Only toasts when offline, and does nothing while a request is pending, so repeated pulls
        // cannot skip pages. Example: with indexPage 1, a pull-up raises it to 2 and posts page=2;
        // if that post fails the handler lowers it back to 1, so the next attempt asks for page 2
        // again.
        if (!AppTools.isNetConnected(context)) {
            Toast.makeText(context, getString(R.string.net_no_open_str), Toast.LENGTH_SHORT).show();
        } else if (!isLoading()) {
            setLoading(true);
            indexPage++;
            showDialog(context);
            if (answers == null) {
                answers = new ArrayList<>();
            }
            RequestParams params = new RequestParams();
            params.put("page", indexPage);
            CMLog.i("TAG", "========" + params.toString());
            CMHttpClient.getInstance().post("v2/user/appointment_list", params, new CMHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, org.apache.http.Header[] headers,
                        byte[] responseBody, Throwable error) {
                    super.onFailure(statusCode, headers, responseBody, error);
                    dismissDialog();
                    indexPage--;
                    setLoading(false);
                    // Ends the pull animation on failure too, so the list does not stay in its
                    // refreshing state.
                    lvCommon.onRefreshComplete();
                    CMLog.i("TAG", "====onFailure====configData=======" + error.getLocalizedMessage());
                }

                @Override
                public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody) {
                    super.onSuccess(statusCode, headers, responseBody);
                    try {
                        // Refresh state, loading flag and dialog are reset before parsing, so an
                        // exception caught below still leaves the list able to request again.
                        lvCommon.onRefreshComplete();
                        setLoading(false);
                        dismissDialog();
                        configData(new String(responseBody));
                    } catch (Exception e) {
                        e.printStackTrace();
                        CMLog.i("TAG", "===onSuccess=====Exception=======" + e.getLocalizedMessage());
                    }
                }
            });
        }
    }

    /**
     * 解析预约列表数据
     */
    private void configData(String stringResult) throws Exception {
        // Expects error.code; on 0 it reads data.has_next, data.list and the config fields with
        // getters that throw if a key is missing, and the exception reaches onSuccess's catch.
        // Rows are appended, so page 2 follows page 1 in the list.
        CMLog.i("TAG", "========configData=======" + stringResult);
        JSONObject jb = new JSONObject(stringResult);
        JSONObject error = jb.getJSONObject("error");
        int code = error.getInt("code");
        if (code == 0) {
            JSONObject dataobject = jb.getJSONObject("data");
            if (answers == null) {
                answers = new ArrayList<>();
            }

            hasNextHuifu = jb.getJSONObject("data").getBoolean("has_next");
            getConfigData(jb.getJSONObject("config").getInt("config_version"));
            getOffLineata(jb.getJSONObject("config").getInt("offline_version"), jb.getJSONObject("config")
                    .getString("resource_url"));
            JSONArray arr = dataobject.getJSONArray("list");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject qidDataObject = arr.getJSONObject(i);
                CarDetails answer = new CarDetails();
                answer.setTitle(qidDataObject.getString("partner_name"));
                answer.setTime(qidDataObject.getString("bespeaktime"));
                // is_certified arrives as a string and is parsed into an int; a non-numeric value
                // throws, leaving rows added earlier in this loop in answers without a redraw.
                answer.setCertifacate(Integer.parseInt(qidDataObject.getJSONObject("partner_info").getString(
                        "is_certified")));
                answer.setId(qidDataObject.getString("id"));
                answer.setDesc(qidDataObject.getString("serveritem"));
                // The row's status is kept in qid and is_comment in avartar; conServicefigData and
                // onCMBack later overwrite these same fields.
                answer.setQid(qidDataObject.getString("status"));
                answer.setAvartar(qidDataObject.getString("is_comment"));
                // A single space stays as the name when the entry has no technician object or that
                // object has no username.
                answer.setName(" ");
                if (qidDataObject.has("technician")) {
                    JSONObject technician = qidDataObject.getJSONObject("technician");
                    if (technician.has("username")) {
                        answer.setName(technician.getString("username"));
                    }
                }
                answers.add(answer);
            }
            // addHeader, run from initView, already creates the adapter, so after onCreateView
            // this normally takes the notify branch.
            if (adapter == null) {
                adapter = new CMBookingsAdapter(this, answers);
                lvCommon.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        } else {
            String mesage = jb.getJSONObject("error").getString("msg");
            showToast(context, mesage);
            // After the message toast, this error code opens the login fragment, passing this
            // fragment to it.
            if (code == 9930101) {
                if (context instanceof MainActivity) {
                    CMLoginFragment fragment = CMLoginFragment.getInstance(this);
                    ((MainActivity) context).switchContent(fragment, true);
                }
            }
        }
    }

    /**
     * 获取离线数据信息
     */
    private void getOffLineata(int currentVersion, String url) {
        // Starts the offline resource service with the server's version and resource_url whenever
        // the stored offline version differs, higher or lower.
        int localVersion = loginPreference.getGloaleOffLineVersion();
        if (localVersion != currentVersion) {
            MainActivity.getInstance().startOffLineService(currentVersion, url);
        }
    }

    /**
     * 获取配置信息
     */
    private void getConfigData(final int version) {
        // Fetches "v2/config/system" only when the stored config version differs from the one in
        // the latest response. Version and full response JSON are stored together only on code 0;
        // a failed or rejected fetch keeps the old version, so the next response triggers another
        // fetch.
        int localVersion = loginPreference.getGloaleConfigVersion();
        if (localVersion != version) {
            RequestParams params = new RequestParams();
            CMHttpClient.getInstance().post("v2/config/system", params, new CMHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody) {
                    super.onSuccess(statusCode, headers, responseBody);
                    try {
                        JSONObject jb = new JSONObject(new String(responseBody));
                        JSONObject error = jb.getJSONObject("error");
                        int code = error.getInt("code");
                        if (code == 0) {
                            loginPreference.setGloaleConfig(version, jb.toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * 初始化视图
     */
    private void initView() {
        view.findViewById(R.id.adad).setVisibility(View.GONE);
        view.findViewById(R.id.ivABack).setOnClickListener(this);
        tvTitleView = (TextView) view.findViewById(R.id.tvTitle);
        tvTitleView.setText("我的预约");
        lvCommon = (PullToRefreshListView) view.findViewById(R.id.lvCommon);
        // BOTH enables pull-down, which restarts from page 1, and pull-up, which loads the next
        // page.
        lvCommon.setMode(PullToRefreshBase.Mode.BOTH);
        lvCommon.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Same reset as reloadData, plus an immediate redraw so the old rows disappear
                // before the new first page arrives.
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
                    // With no next page, no request is made; the pull is ended after 200 ms and a
                    // no-data toast is shown.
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
        addHeader();
    }

    /**
     * 添加底部预约模块
     */
    private void addHeader() {
        // Creates answers and the adapter, so configData and onPullDownToRefresh find both
        // non-null, then adds the yellobg layout as a list footer whose click opens
        // CMBookingFragment with this fragment passed to it.
        answers = new ArrayList<CarDetails>();
        adapter = new CMBookingsAdapter(this, answers);
        lvCommon.setAdapter(adapter);
        View view = LayoutInflater.from(context).inflate(R.layout.yellobg, null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (context instanceof MainActivity) {
                    CMBookingFragment fragment = CMBookingFragment.getInstance(CMBookingListFragment.this);
                    ((MainActivity) context).switchContent(fragment, true);
                }
            }

        });
        lvCommon.getRefreshableView().addFooterView(view);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ivABack:
            // The back button pops the fragment back stack instead of finishing the activity.
            getFragmentManager().popBackStack();
            break;
        default:
            break;
        }
    }

    /**
     * Plain factory; the fragment takes no arguments and loads everything itself once its view is
     * created.
     */
    public static CMBookingListFragment getInstance() {
        CMBookingListFragment fragment = new CMBookingListFragment();
        return fragment;
    }

    /**
     * Parses the status-change response with the same error layout as configData. On code 0 it
     * refreshes config and offline data, updates the row at mposition in place and redraws;
     * mposition must still index answers when the response arrives.
     */
    private void conServicefigData(String stringResult, int mposition, int Status) throws Exception {
        CMLog.i("TAG", "========conServicefigData=======" + stringResult);
        JSONObject jb = new JSONObject(stringResult);
        JSONObject error = jb.getJSONObject("error");
        int code = error.getInt("code");
        if (code == 0) {
            getConfigData(jb.getJSONObject("config").getInt("config_version"));
            getOffLineata(jb.getJSONObject("config").getInt("offline_version"), jb.getJSONObject("config")
                    .getString("resource_url"));
            // Status 1 sets the entry's qid to "3", and any other value sets it to "2".
            // cancelBooking passes 1 for a cancel (status "3") and 2 for a completion.
            if (Status == 1) {
                answers.get(mposition).setQid("3");
            } else {
                answers.get(mposition).setQid("2");
            }
            adapter.notifyDataSetChanged();
        } else {
            String mesage = jb.getJSONObject("error").getString("msg");
            showToast(context, mesage);
            if (code == 9930101) {
                if (context instanceof MainActivity) {
                    CMLoginFragment fragment = CMLoginFragment.getInstance(this);
                    ((MainActivity) context).switchContent(fragment, true);
                }
            }
        }
    }

    /**
     * 取消或者删除订单预约
     */
    public void cancelBooking(final int mposition, String status) {
        // Posts the given status with the row's id. Unlike getData there is no isLoading check, so
        // it can run alongside a page request, and mposition is read both now and in the response.
        if (!AppTools.isNetConnected(context)) {
            Toast.makeText(context, getString(R.string.net_no_open_str), Toast.LENGTH_SHORT).show();
        } else {
            showDialog(context);
            final CarDetails answer = answers.get(mposition);
            RequestParams params = new RequestParams();
            params.put("status", status);
            params.put("id", answer.getId());
            CMLog.i("TAG", "========" + params.toString());
            CMHttpClient.getInstance().post("v2/user/refreshAppointmentStatus", params, new CMHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, org.apache.http.Header[] headers,
                        byte[] responseBody, Throwable error) {
                    super.onFailure(statusCode, headers, responseBody, error);
                    // On failure only the dialog is closed; the row keeps its old status.
                    dismissDialog();
                    CMLog.i("TAG", "====onFailure====configData=======" + error.getLocalizedMessage());
                }

                @Override
                public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody) {
                    super.onSuccess(statusCode, headers, responseBody);
                    try {
                        dismissDialog();
                        // Example: status "3" passes 1 and the row's qid becomes "3"; any other
                        // status, such as "2", passes 2 and the qid becomes "2".
                        conServicefigData(new String(responseBody), mposition, "3".equals(status) ? 1 : 2);
                    } catch (Exception e) {
                        e.printStackTrace();
                        CMLog.i("TAG", "===onSuccess=====Exception=======" + e.getLocalizedMessage());
                    }
                }
            });
        }
    }

    /**
     * Receives a bundle holding "position" and sets that row's avartar, filled from is_comment, to
     * "1" before redrawing; position must be a valid index in answers.
     */
    @Override
    public void onCMBack(Bundle bundle) {
        int position = bundle.getInt("position");
        answers.get(position).setAvartar("1");
        adapter.notifyDataSetChanged();
    }
}
