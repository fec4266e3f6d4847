/*
 * Shows one user's profile header and a paged, pull-to-refresh list of that user's questions,
 * switching between an answers feed and a shared feed selected by two header tabs. Each fetch
 * posts the uid, the tab's action and a page number, and configData parses the reply. The header
 * is filled from the first page, list items are appended to the adapter's backing list, and a
 * reply can also trigger a system-config refresh or the offline-resource service when the server's
 * version numbers differ from the stored ones. Tab switches and pull-down reset the page counter
 * and clear the list before fetching again; pull-up fetches only while the server reports more
 * pages.
 */
package com.zalremex.gui.ui.jishi;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.adapter.CMJishiContentAdapter;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.http.CMHttpClient;
import com.zalremex.gui.http.CMHttpResponseHandler;
import com.zalremex.gui.mode.BookInfo;
import com.zalremex.gui.mode.CarDetails;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.ui.book.CMBookingFragment;
import com.zalremex.gui.utils.AppTools;
import com.zalremex.gui.utils.CMLog;
import com.zalremex.gui.utils.Util;
import com.zalremex.gui.view.CircleImageView;
import com.zalremex.gui.view.pulltorefrsh.PullToRefreshBase;
import com.zalremex.gui.view.pulltorefrsh.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * jishi
 */
public class CMJishiFragment extends BaseFragment implements View.OnClickListener {
    private View view = null;
    private Context context;
    private LayoutInflater layoutInflater;
    private PullToRefreshListView lvCommon;
    /**
     * Copied from the last reply's data.has_next; when false, pull-up ends the refresh without a
     * request.
     */
    private boolean has_nextAnswer = false;
    /**
     * Built once in initHeader around the lists instance, so the list is cleared and appended in
     * place to keep the adapter in sync.
     */
    private CMJishiContentAdapter adapter = null;
    private List<CarDetails> lists = null;
    private String uid;
    /**
     * Page number of the most recent request; getData increments it before sending, so resetting
     * it to 0 makes the next request ask for page 1.
     */
    private int indexAnswer = 0;
    private CMLoginPreference loginPreference;
    private CircleImageView ivAvartar;
    private TextView tvName, tvJibie, tvPinpai, tvNianxian, tvHuida, tvFenxiang;
    private DisplayImageOptions options;
    /**
     * Header backgrounds, one picked at random each time the header is built.
     */
    private int[] imageBg = new int[]{
            R.drawable.bg1, R.drawable.bg2, R.drawable.bg3
    };
    private View ivFenxiang, ivHuida;
    private Button btPost;
    /**
     * Stays null until a reply shows that the user accepts appointments; it is handed to the
     * booking screen as is.
     */
    private BookInfo bookInfo = null;
    private String avartar, name;
    /**
     * 0 selects the answers feed and 1 the shared feed in getData; it defaults to 0.
     */
    private int indexChoose;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getActivity();
        this.layoutInflater = LayoutInflater.from(context);
        // The fragment needs arguments holding "uid"; getArguments() returns null when none were
        // set, and the getString call would then throw.
        uid = getArguments().getString("uid");
        loginPreference = new CMLoginPreference(context);
        options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.default_pic)
                .showImageOnFail(R.drawable.default_pic)
                .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view re-creation, so the list and header are built and
        // the first page fetched only once. A kept view still attached to its old parent is
        // detached first, because a View can have only one parent.
        if (view == null) {
            view = inflater.inflate(R.layout.cm_jishi_view, null);
            initView(view);
            getData();
        } else {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        // Hides the main activity's tab bar and registers this fragment as its current content
        // each time it becomes visible.
        MainActivity.getInstance().hideTableView(true,0);
        MainActivity.getInstance().mContent = this;
        super.onResume();
        MobclickAgent.onPageStart("Jishi");

    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("Jishi");

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivABack:
                getFragmentManager().popBackStack();
                break;
            case R.id.btPost:
                // Booking opens only when hosted by MainActivity, which does the fragment switch;
                // bookInfo may still be null if no reply has enabled booking.
                if (context instanceof MainActivity) {
                    MobclickAgent.onEvent(context,"BookJishi");
                    CMBookingFragment fragment = CMBookingFragment.getInstance();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("bookinfo", bookInfo);
                    fragment.setArguments(bundle);
                    ((MainActivity) context).switchContent(fragment, true);
                }
                break;
            // Both tabs follow the same reset: set the feed, move the indicator, empty the list,
            // zero the page counter and fetch page 1 of the chosen feed.
            case R.id.tvHuida:
                indexChoose = 0;
                changeTab(0);
                if (lists == null) {
                    lists = new ArrayList<CarDetails>();
                } else {
                    lists.clear();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                indexAnswer = 0;
                getData();
                break;
            case R.id.tvFenxiang:
                indexChoose = 1;
                changeTab(1);
                if (lists == null) {
                    lists = new ArrayList<CarDetails>();
                } else {
                    lists.clear();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                indexAnswer = 0;
                getData();
                break;
        }

    }

    private void initView(View view) {
        view.findViewById(R.id.ivABack).setOnClickListener(this);
        view.findViewById(R.id.btPost).setOnClickListener(this);
        lvCommon = (PullToRefreshListView) view.findViewById(R.id.lvCommon);
        // BOTH enables pull-down, which reloads from page 1, and pull-up, which loads the next
        // page.
        lvCommon.setMode(PullToRefreshBase.Mode.BOTH);
        lvCommon.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (lists != null) {
                    lists.clear();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                indexAnswer = 0;
                getData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (has_nextAnswer) {
                    getData();
                } else {
                    // With no further pages, the refresh is ended after 200 ms along with a toast,
                    // so the pull-up indicator does not stay spinning.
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
        btPost = (Button) view.findViewById(R.id.btPost);
        initHeader();
    }

    private void initHeader() {
        View view = layoutInflater.inflate(R.layout.cm_jishi_header, null);
        View viewBg = view.findViewById(R.id.dad);
        Random ran = new Random();
        viewBg.setBackgroundResource(imageBg[ran.nextInt(imageBg.length)]);
        ivAvartar = (CircleImageView) view.findViewById(R.id.ivAvartar);
        tvName = (TextView) view.findViewById(R.id.tvName);
        tvJibie = (TextView) view.findViewById(R.id.tvJibie);
        tvPinpai = (TextView) view.findViewById(R.id.tvPinpai);
        tvNianxian = (TextView) view.findViewById(R.id.tvNianxian);
        tvHuida = (TextView) view.findViewById(R.id.tvHuida);
        tvFenxiang = (TextView) view.findViewById(R.id.tvFenxiang);
        tvHuida.setOnClickListener(this);
        tvFenxiang.setOnClickListener(this);
        // The header goes in before setAdapter, an order older Android list views require for
        // header views.
        lvCommon.getRefreshableView().addHeaderView(view);
        lists = new ArrayList<CarDetails>();
        adapter = new CMJishiContentAdapter(context, lists);
        lvCommon.setAdapter(adapter);

        ivHuida = view.findViewById(R.id.ivHuida);
        ivFenxiang = view.findViewById(R.id.ivFenxiang);

        // Placeholder counts until the first reply arrives; the span colours only the count, so
        // for "0" plus newline plus label it covers characters 0 to 1.
        String huidaCount = "0";
        String huida = huidaCount + "\n回答";
        SpannableString spannableString = new SpannableString(huida);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#535353"));
        spannableString.setSpan(colorSpan, 0, huidaCount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvHuida.setText(spannableString);

        String fenxiangCount = "0";
        String fenxaing = fenxiangCount + "\n分享";
        SpannableString spannableStringFenxiang = new SpannableString(fenxaing);
        ForegroundColorSpan colorSpanFenxiang = new ForegroundColorSpan(Color.parseColor("#535353"));
        spannableStringFenxiang.setSpan(colorSpanFenxiang, 0, fenxiangCount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvFenxiang.setText(spannableStringFenxiang);
        // Must run after ivHuida and ivFenxiang are looked up above, or changeTab would
        // dereference null.
        changeTab(0);
    }

    private void changeTab(int index) {
        if (index == 0) {
            ivHuida.setVisibility(View.VISIBLE);
            ivFenxiang.setVisibility(View.GONE);
        } else {
            ivHuida.setVisibility(View.GONE);
            ivFenxiang.setVisibility(View.VISIBLE);
        }
    }

    private void getData() {
        if (!AppTools.isNetConnected(context)) {
            Toast.makeText(context, getString(R.string.net_no_open_str),
                    Toast.LENGTH_SHORT).show();
            // Without a network, the refresh is ended on the list's own queue so a pull gesture in
            // progress is released; indexAnswer is left unchanged.
            lvCommon.post(new Runnable() {
                @Override
                public void run() {
                    lvCommon.onRefreshComplete();
                }
            });
        } else {
            RequestParams params = new RequestParams();
            params.put("uid", uid);
            if (indexChoose == 0) {
                params.put("action", "answer");
            } else {
                params.put("action", "shared");
            }
            // The counter advances before the request goes out, and page keeps this request's
            // number for the failure handler.
            indexAnswer = indexAnswer + 1;
            params.put("page", indexAnswer);
            final int page = indexAnswer;
            showDialog(context);
            CMHttpClient.getInstance().post("v2/expert/info", params, new CMHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        // Any exception from parsing is only printed, so a malformed reply leaves
                        // the items already appended and the page counter advanced.
                        dismissDialog();
                        lvCommon.onRefreshComplete();
                        configData(new String(response));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    super.onFailure(statusCode, headers, responseBody, error);
                    dismissDialog();
                    CMLog.i("TAG", "=====jishi====onFailure===" + error.getLocalizedMessage());
                    // Rolls the counter back only if no later request has moved it, so a retry
                    // asks for the same page; for example, page 3 failing sets indexAnswer to 2
                    // and the next pull-up requests 3 again.
                    if (indexAnswer == page) {
                        indexAnswer = page - 1;
                    }
                    lvCommon.onRefreshComplete();
                }
            });
        }
    }

    /**
     * Parses one page reply. A non-zero error code shows the server's message and changes nothing
     * else. On success it checks the config and offline versions, records has_next, fills the
     * header when the list is empty (on the first page or after a reset), and appends one
     * CarDetails per list entry. A missing key throws JSONException to getData, which ends parsing
     * at that point.
     */
    private void configData(String content) throws Exception {
        CMLog.i("TAG", "=====jishi=======" + content);
        JSONObject jsonObject = new JSONObject(content);
        int code = jsonObject.getJSONObject("error").getInt("code");
        if (code == 0) {
            // These version checks run on every successful page, not only the first, so a version
            // change is noticed on any load.
            getConfigData(jsonObject.getJSONObject("config").getInt("config_version"));
            getOffLineata(jsonObject.getJSONObject("config").getInt("offline_version"),
                    jsonObject.getJSONObject("config").getString("resource_url"));
            has_nextAnswer = jsonObject.getJSONObject("data").getBoolean("has_next");
            if (lists.size() == 0) {
                JSONObject object = jsonObject.getJSONObject("data").getJSONObject("user_info");
                avartar = object.getString("avatar");
                ImageLoader.getInstance().displayImage(avartar, ivAvartar, options);
                name = object.getString("username");
                tvName.setText(name);
                JSONObject objectCert = object.getJSONObject("cert");
                int accept_appointment = objectCert.getInt("accept_appointment");
                // Only a value of 1 shows the booking button and builds bookInfo; any other value
                // hides it and leaves bookInfo as it was.
                if (accept_appointment == 1) {
                    btPost.setVisibility(View.VISIBLE);
                    bookInfo = new BookInfo();
                    bookInfo.setCompany(objectCert.getString("company"));
                    bookInfo.setCompanyId(objectCert.getString("partner_id"));
                    bookInfo.setCompany_province_name(objectCert.getString("company_province_name"));
                    // The technician id comes from user_info's uid, not from the cert object that
                    // supplies the other booking fields.
                    bookInfo.setTecinfo_id(object.getString("uid"));
                    bookInfo.setTecinfo_name(name);
                } else {
                    btPost.setVisibility(View.GONE);
                }
                String brandList = objectCert.getString("brand_list");
                if (Util.isEmpty(brandList)) {
                    tvPinpai.setText("擅长: 暂未填写");
                } else {
                    tvPinpai.setText("擅长: " + brandList);
                }

                String dsd = objectCert.getString("experience");
                if (Util.isEmpty(dsd)) {
                    tvNianxian.setText("工作年限: 暂未填写");
                } else {
                    // Experience is shown as given, followed by a years suffix.
                    tvNianxian.setText("工作年限: " + dsd + "年");
                }
                String company = objectCert.getString("company");
                String title = objectCert.getString("title");
                // Four cases: neither company nor title clears the line, one alone is shown by
                // itself, and both are joined by a space.
                if (Util.isEmpty(company) && Util.isEmpty(title)) {
                    tvJibie.setText("");
                } else if (Util.isEmpty(company)) {
                    tvJibie.setText("车秘认证 : " + title);
                } else if (Util.isEmpty(title)) {
                    tvJibie.setText("车秘认证 : " + company);
                }else {
                    tvJibie.setText("车秘认证 : " + company + " " + title);
                }
                // Counts are taken as strings and only the count part of each label is coloured,
                // as in initHeader.
                String huidaCount = object.getJSONObject("counter").getString("answer");
                String huida = huidaCount + "\n回答";
                SpannableString spannableString = new SpannableString(huida);
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#535353"));
                spannableString.setSpan(colorSpan, 0, huidaCount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvHuida.setText(spannableString);

                String fenxiangCount = object.getJSONObject("counter").getString("shared");
                String fenxaing = fenxiangCount + "\n分享";
                SpannableString spannableStringFenxiang = new SpannableString(fenxaing);
                ForegroundColorSpan colorSpanFenxiang = new ForegroundColorSpan(Color.parseColor("#535353"));
                spannableStringFenxiang.setSpan(colorSpanFenxiang, 0, fenxiangCount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvFenxiang.setText(spannableStringFenxiang);

            }

            JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("list");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                JSONObject objectUser = object.getJSONObject("user_info");
                CarDetails carDetails = new CarDetails();
                carDetails.setId(object.getString("question_id"));
                carDetails.setAvartar(objectUser.getString("avatar"));
                carDetails.setTitle(object.getString("title"));
                // The certification flag is stored as its integer text, for example "1", in the
                // category field.
                carDetails.setCategory(objectUser.getInt("is_certified") + "");
                carDetails.setName(objectUser.getString("username"));
                carDetails.setQid(objectUser.getString("uid"));
                carDetails.setTime(object.getString("last_answered_time"));
                // The number of answers is stored through setCertifacate.
                carDetails.setCertifacate(object.getInt("answered_num"));
                lists.add(carDetails);

            }
            // A single notify after all entries are appended refreshes the list once per page.
            adapter.notifyDataSetChanged();

        } else {
            String mesage = jsonObject.getJSONObject("error").getString("msg");
            showToast(context, mesage);
        }
    }

    /**
     * Starts the offline-resource service whenever the stored offline version differs from the
     * server's, in either direction.
     */
    private void getOffLineata(int offlineVersion, String url) {
        int version = loginPreference.getGloaleOffLineVersion();
        if (version != offlineVersion) {
            MainActivity.getInstance().startOffLineService(offlineVersion, url);
        }
    }

    /**
     * Fetches and stores the system config when the stored version differs from the reply's
     * config_version. The version and JSON are saved together only on error code 0. With no
     * failure override and parse errors only printed, a failed fetch leaves the old version, so
     * the next page load tries again.
     */
    protected void getConfigData(final int configVersion) {
        int version = loginPreference.getGloaleConfigVersion();
        if (version != configVersion) {
            RequestParams params = new RequestParams();
            CMHttpClient.getInstance().post("v2/config/system", params, new CMHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        JSONObject jsonObject = new JSONObject(new String(response));
                        int code = jsonObject.getJSONObject("error").getInt("code");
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

    /**
     * Returns a new instance each call; the caller must set arguments containing "uid" before the
     * fragment is created.
     */
    public static CMJishiFragment getInstance() {
        return new CMJishiFragment();
    }

}
