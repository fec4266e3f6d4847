/*
 * Shows a paged list of articles for one topic, with a single-image banner above it. onCreate
 * reads the "id" argument, and onCreateView builds the pull-to-refresh list with its header and
 * requests the first page once. getData posts article_id and an incremented page number. On
 * success, configData checks the config and offline versions, builds the banner while the shared
 * carHuifu list is empty, and appends the page's items to that list behind the adapter. Pulling
 * down clears the list and resets the page to 0 before fetching again. Pulling up fetches more
 * only if the last page had items, and the synchronized isLoading flag stops requests from
 * overlapping.
 */
package com.zalremex.gui.ui.faxian;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.adapter.CMZixunAdapter;
import com.zalremex.gui.adapter.circle_adapter.ImagePagerAdapter;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.http.CMHttpClient;
import com.zalremex.gui.http.CMHttpResponseHandler;
import com.zalremex.gui.mode.CarBrandItem;
import com.zalremex.gui.mode.CarDetails;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.utils.AppTools;
import com.zalremex.gui.utils.CMLog;
import com.zalremex.gui.view.AutoScrollViewPager.AutoScrollViewPager;
import com.zalremex.gui.view.CirclePageIndicator.CirclePageIndicator;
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

public class CMZhuantiDeatailsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The inflated root is cached so that a later onCreateView returns the same list, adapter and
     * loaded pages without fetching again.
     */
    private View view = null;
    private Context context;
    private LayoutInflater layoutInflater;
    private PullToRefreshListView listView;
    private CMLoginPreference loginPreference;
    /**
     * Holds the items behind adapterTongzhi. addRenmenHeaderView creates it, configData appends to
     * it and pull-down clears it. While it is empty, configData rebuilds the banner.
     */
    private List<CarDetails> carHuifu = null;
    /**
     * The last page requested. getData raises it before sending, so starting from 0 the first
     * request asks for page 1 and the next for page 2.
     */
    private int indexHuifuPage = 0;
    private CMZixunAdapter adapterTongzhi = null;
    /**
     * Set before a request goes out and cleared in both response callbacks; getData returns at
     * once while it is true.
     */
    private boolean isLoading = false;
    /**
     * True when the last parsed page had at least one item; pull-up loads more only while it
     * holds.
     */
    private boolean hasNextTouxiao = false;
    private AutoScrollViewPager autoScrollViewPager;
    private CirclePageIndicator circlePageIndicator;
    private String id;

    public synchronized boolean isLoading() {
        return isLoading;
    }

    public synchronized void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    @Override
    public void onResume() {
        MainActivity.getInstance().mContent = this;
        MainActivity.getInstance().hideTableView(true, 0);
        MobclickAgent.onPageStart("ZhanTiXiangqingList");
        super.onResume();
    }

    @Override
    public void onPause() {
        MobclickAgent.onPageEnd("ZhanTiXiangqingList");
        super.onPause();
    }

    public static CMZhuantiDeatailsFragment getInstance() {
        return new CMZhuantiDeatailsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with arguments holding an "id" string; with no arguments
        // getArguments() returns null and this line throws.
        id = getArguments().getString("id");
        context = getActivity();
        layoutInflater = LayoutInflater.from(context);
        loginPreference = new CMLoginPreference(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On the first call the layout is built and loaded. On later calls the cached view is
        // detached from its old parent, because a View can have only one parent.
        if (view == null) {
            view = inflater.inflate(R.layout.cm_zhuanti_details, null);
            initView();
            getData();
        } else {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
        return view;
    }

    private void getData() {
        // Both early returns come before the page counter moves, so a skipped call never advances
        // the page.
        if (!AppTools.isNetConnected(context)) {
            Toast.makeText(context, getString(R.string.net_no_open_str), Toast.LENGTH_SHORT).show();
            return;
        }
        if (isLoading()) {
            return;
        }
        setLoading(true);
        RequestParams params = new RequestParams();
        indexHuifuPage++;
        params.put("article_id", id);
        params.put("page", indexHuifuPage);
        showDialog(context);
        CMLog.i("TAG", "========params===========" + params.toString());
        CMHttpClient.getInstance().post("v2/exploration/topic_content", params, new CMHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                try {
                    // The refresh indicator, loading flag and dialog are reset before parsing, so
                    // a parse error leaves the list usable; such errors are only logged.
                    listView.onRefreshComplete();
                    setLoading(false);
                    dismissDialog();
                    configData(new String(responseBody));
                } catch (Exception e) {
                    e.printStackTrace();
                    CMLog.i("TAG", "=====Exception=======" + e.getLocalizedMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                // A failed request only resets the loading state; nothing is appended and no
                // message is shown.
                setLoading(false);
                listView.onRefreshComplete();
                dismissDialog();
            }

        });
    }

    private void configData(String message) throws Exception {
        CMLog.i("TAG", "====message====configData=======" + message);
        JSONObject jsonObject = new JSONObject(message);
        // The response must contain error.code. A code of 0 means success; any other code shows
        // error.msg as a toast.
        int code = jsonObject.getJSONObject("error").getInt("code");
        if (code == 0) {
            // The version checks run on every successful page, before the list data is read.
            getConfigData(jsonObject.getJSONObject("config").getInt(
                    "config_version"));
            getOffLineata(
                    jsonObject.getJSONObject("config").getInt(
                            "offline_version"),
                    jsonObject.getJSONObject("config").getString("resource_url"));
            JSONObject topicData = jsonObject.getJSONObject("data");
            hasNextTouxiao = false;
            if (carHuifu == null)
                carHuifu = new ArrayList<CarDetails>();
            // True on the first page and after a pull-down clear. The banner gets one item from
            // topic_info: its image URL, a blank name, and the title stored through setCarId.
            if (carHuifu.size() == 0) {
                List<CarBrandItem> brandItems = new ArrayList<CarBrandItem>();
                JSONObject object = topicData.getJSONObject("topic_info");
                CarBrandItem brandItem = new CarBrandItem();
                brandItem.setBrandUrl(object.getString("topic_image"));
                brandItem.setBrandName(" ");
                brandItem.setCarId(object.getString("title"));
                brandItems.add(brandItem);
                ImagePagerAdapter imagePagerAdapter = new ImagePagerAdapter(context, brandItems, 1);
                // Banner timing: a 1500 ms interval, scrolling slowed by a factor of 2.0, and
                // scrolling stops while the banner is touched.
                autoScrollViewPager.setInterval(1500L);
                autoScrollViewPager.setAutoScrollDurationFactor(2.0D);
                autoScrollViewPager.setSlideBorderMode(1);
                autoScrollViewPager.setStopScrollWhenTouch(true);
                autoScrollViewPager.setAdapter(imagePagerAdapter);
                circlePageIndicator.setCentered(false);
                circlePageIndicator.setInLoop(true);
                circlePageIndicator.setViewPager(autoScrollViewPager);
                autoScrollViewPager.startAutoScroll();
            }
            JSONArray jsonArray = topicData.getJSONArray("list");
            int size = jsonArray.length();
            // For example, a page of 10 items sets this to true, while an empty page sets it to
            // false, after which pull-up only shows a toast.
            hasNextTouxiao = size > 0;
            for (int i = 0; i < size; i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                CarDetails answer = new CarDetails();
                // Fields map as stored: redirect_url to category, summary to desc, and
                // thumb_img_url to time.
                answer.setCategory(object.getString("redirect_url"));
                answer.setTitle(object.getString("title"));
                answer.setDesc(object.getString("summary"));
                answer.setTime(object.getString("thumb_img_url"));
                carHuifu.add(answer);
            }

            // addRenmenHeaderView has already created the adapter, so this normally takes the
            // notify branch.
            if (adapterTongzhi == null) {
                adapterTongzhi = new CMZixunAdapter(context, carHuifu);
                listView.setAdapter(adapterTongzhi);
            } else {
                adapterTongzhi.notifyDataSetChanged();
            }
        } else {
            String message2 = jsonObject.getJSONObject("error").getString("msg");
            showToast(context, message2);
        }
    }

    /**
     * Any difference from the stored offline version, higher or lower, starts the activity's
     * offline service with the server's version and URL.
     */
    private void getOffLineata(int version, String url) {
        int version2 = loginPreference.getGloaleOffLineVersion();
        if (version2 != version) {
            MainActivity.getInstance().startOffLineService(version, url);
        }
    }

    /**
     * When the stored config version differs, this fetches v2/config/system with empty parameters.
     * The reply is saved only when its error.code is 0, and parse errors are only printed.
     */
    private void getConfigData(int version) {
        int version2 = loginPreference.getGloaleConfigVersion();
        if (version2 != version) {
            RequestParams params = new RequestParams();
            CMHttpClient.getInstance().post("v2/config/system", params, new CMHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    super.onSuccess(statusCode, headers, responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(new String(responseBody));
                        int code = jsonObject.getJSONObject("error").getInt("code");
                        if (code == 0) {
                            loginPreference.setGloaleConfig(statusCode, jsonObject.toString());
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
        listView = (PullToRefreshListView) view.findViewById(R.id.lvListRemenzixun);
        // BOTH turns on pull-down to refresh and pull-up to load the next page.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        addRenmenHeaderView();
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The list is cleared in place so the adapter keeps the same reference; being
                // empty, it also makes configData rebuild the banner.
                if (carHuifu != null) {
                    carHuifu.clear();
                    adapterTongzhi.notifyDataSetChanged();
                }
                // Reset to 0 so that getData requests page 1.
                indexHuifuPage = 0;
                getData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (hasNextTouxiao) {
                    getData();
                } else {
                    // When there is nothing more to load, completion is posted 200 ms later
                    // instead of being called inside the refresh callback.
                    listView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listView.onRefreshComplete();
                            showToast(context, "暂无数据");
                        }
                    }, 200);
                }
            }
        });
    }

    private void addRenmenHeaderView() {
        View convertView = layoutInflater.inflate(R.layout.cm_faxian_top, null);
        autoScrollViewPager = (AutoScrollViewPager) convertView.findViewById(R.id.viewPagerImages);
        circlePageIndicator = (CirclePageIndicator) convertView.findViewById(R.id.autoPageIndicator);
        // The header is added before setAdapter, the order that ListView before API 19 requires.
        listView.getRefreshableView().addHeaderView(convertView);
        // The list and adapter start empty here, so the first response builds the banner and goes
        // through notifyDataSetChanged.
        carHuifu = new ArrayList<CarDetails>();
        adapterTongzhi = new CMZixunAdapter(context, carHuifu);
        listView.setAdapter(adapterTongzhi);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivABack:
                // Back returns to the previous fragment on the back stack.
                getFragmentManager().popBackStack();
                break;
        }
    }
}
