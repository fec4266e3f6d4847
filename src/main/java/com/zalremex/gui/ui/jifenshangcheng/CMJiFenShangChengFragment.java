/*
 * A points-mall screen that shows a six-tile grid, loads the signed-in user's info from
 * "v2/user/info" and routes taps on each tile to another fragment through
 * MainActivity.switchContent. On first creation, onCreateView inflates the layout and then runs
 * initView, setListener and getData in that order, since setListener needs the gridView found in
 * initView. configData writes the coupon count, credit balance, two tile URLs and two rule URLs
 * into shared fields, which the click listener reads later. The grid gets its adapter only after
 * the first successful response, so a failed or skipped request leaves it empty.
 */
package com.zalremex.gui.ui.jifenshangcheng;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.adapter.CMJiFenShangChengAdapter;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.http.CMHttpClient;
import com.zalremex.gui.http.CMHttpResponseHandler;
import com.zalremex.gui.mode.CMAnswer;
import com.zalremex.gui.mode.CMCaina;
import com.zalremex.gui.mode.CarItem;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.ui.login.CMLoginFragment;
import com.zalremex.gui.ui.tuiguang.CMTuiguangFragement;
import com.zalremex.gui.ui.youhui.CMJifenFragment;
import com.zalremex.gui.ui.youhui.CMYouhuiFragment;
import com.zalremex.gui.ui.youhui.CMYouhuiQuanFragment;
import com.zalremex.gui.utils.AppTools;
import com.zalremex.gui.utils.Util;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 积分商城
 */
public class CMJiFenShangChengFragment extends BaseFragment {

    private View view = null;
    private Context context;
    private GridView gridView;
    /**
     * Icons for the first five tiles. Each index also fixes the tile's type and its tap action, so
     * this order must match the switch in setListener and the positions that configData casts.
     */
    private int[] imgs = new int[]{R.drawable.zhuanxiang, R.drawable.wodeyouhui, R.drawable.huanli, R.drawable.duihuan, R.drawable.jifen};
    private CMJiFenShangChengAdapter adapter;
    /**
     * Positions 1 and 4 hold CMCaina and the others hold CMAnswer; configData and the click
     * handler cast by position, so reordering tiles would throw ClassCastException.
     */
    private List<CarItem> carTips;
    private CMLoginPreference loginPreference;
    /**
     * Stays null until configData succeeds, so tapping tile 3 or 4 before then passes a null rule
     * URL in the bundle.
     */
    private String change_rule_url;
    private String credit_rule_url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this.getActivity();
        loginPreference = new CMLoginPreference(context);

    }

    /**
     * The list is cleared rather than replaced when it already exists. Trace: i=0 CMAnswer, 1
     * CMCaina, 2 CMAnswer, 3 CMAnswer, 4 CMCaina, then the add-service tile lands at index 5.
     */
    private void initView() {
        if (carTips == null) {
            carTips = new ArrayList<CarItem>();
        } else {
            carTips.clear();
        }
        for (int i = 0; i < imgs.length; i++) {

            // Items 1 and 4 show a counter (coupons, credits)
            if (i == 1 || i == 4) {
                CMCaina answer = new CMCaina();
                answer.setCertificate(imgs[i]);
                carTips.add(answer);
            } else{
                CMAnswer answer = new CMAnswer();
                answer.setClose(imgs[i]);
                carTips.add(answer);
            }
        }

        // This sixth tile has no action; case 5 in the click handler just breaks.
        CMAnswer answer = new CMAnswer();
        answer.setClose(R.drawable.addservice);
        carTips.add(answer);


        // view is already inflated here because onCreateView calls initView only right after
        // inflating.
        gridView = (GridView) view.findViewById(R.id.gvJiFenShangCheng);

        view.findViewById(R.id.ivABack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();

            }
        });


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached on the fragment. When it is reused, it is detached from its
        // old parent first, because a View can have only one parent. The reuse path skips getData,
        // so counts are not refreshed on return.
        if (view == null) {
            view = inflater.inflate(R.layout.cm_youhui_jifenshangcheng, null);
            initView();
            setListener();
            getData();
        } else {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
        return view;
    }

    private void getData() {

        // With no stored uid, the login fragment is opened with this fragment passed in, and no
        // request is sent.
        if (Util.isEmpty(loginPreference.getLoginUid())) {
            if (context instanceof MainActivity) {
                CMLoginFragment fragment = CMLoginFragment.getInstance(this);
                ((MainActivity) context).switchContent(fragment, true);
            }
            return;
        }
        // When offline, only a toast appears; no dialog is shown and the grid keeps its previous
        // state.
        if (!AppTools.isNetConnected(context)) {
            Toast.makeText(context, getString(R.string.net_no_open_str), Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams();

        // The dialog is shown before the post and is dismissed by both callbacks. On success it is
        // dismissed before parsing, so a parse error cannot leave it open.
        showDialog(context);
        CMHttpClient.getInstance().post("v2/user/info", params, new CMHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                super.onSuccess(i, headers, bytes);
                try {
                    dismissDialog();
                    // Any JSON error from configData is caught and printed; tiles may already be
                    // partly updated when it is thrown.
                    configData(new String(bytes));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                super.onFailure(i, headers, bytes, throwable);
                dismissDialog();
            }

        });


    }

    /**
     * getJSONObject, getString and getInt throw on a missing key, so a response without any
     * expected field ends the update partway through.
     */
    private void configData(String content) throws Exception {

        JSONObject jsonObject = new JSONObject(content);
        int errCode = jsonObject.getJSONObject("error").getInt("code");
        if (errCode == 0) {
            JSONObject object = jsonObject.getJSONObject("data").getJSONObject("user_info");

            change_rule_url = object.getString("exchange_rule_url");
            credit_rule_url = object.getString("credit_rule_url");
            // The credit balance goes to tile 4 and coupon_count to tile 1 as text; for example, a
            // count of 3 becomes "3".
            String earn = object.getJSONObject("credit").getString("earn");
            ((CMCaina) carTips.get(4)).setCaiNaCount(earn);

            int couponCount = object.getJSONObject("counter").getInt("coupon_count");
            ((CMCaina) carTips.get(1)).setCaiNaCount(couponCount + "");
            ((CMAnswer) carTips.get(2)).setCarUrl(jsonObject.getJSONObject("data").getString("mall_url"));
            ((CMAnswer) carTips.get(0)).setCarUrl(jsonObject.getJSONObject("data").getString("events_url"));
            // The first success creates and sets the adapter over carTips; later successes only
            // notify it, which works because initView keeps the same list object.
            if (adapter == null) {
                adapter = new CMJiFenShangChengAdapter(context, carTips);
                gridView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        } else {
            String mesage = jsonObject.getJSONObject("error").getString("msg");
            showToast(context, mesage);
            // Code 9930101 also sends the user to login after the toast; any other nonzero code
            // only shows the message.
            if (errCode == 9930101) {
                if (context instanceof MainActivity) {
                    CMLoginFragment fragment = CMLoginFragment.getInstance(this);
                    ((MainActivity) context).switchContent(fragment, true);
                }
            }
        }

    }


    private void setListener() {

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                switch (i) {
                    case 0:
                        // Tile 0 opens only when its URL is non-empty; an empty URL is ignored
                        // with no feedback, unlike tile 2.
                        String url_0 = ((CMAnswer) carTips.get(i)).getCarUrl();
                        if (!Util.isEmpty(url_0)) {
                            if (context instanceof MainActivity) {
                                CMYouhuiFragment fragment = CMYouhuiFragment.getInstance();
                                Bundle bundle = new Bundle();
                                // Bundle key used as the page title for CMYouhuiFragment.
                                bundle.putString("tttttttt", "车秘专享");
                                bundle.putString("url", url_0);
                                fragment.setArguments(bundle);
                                ((MainActivity) context).switchContent(fragment, true);
                            }
                        }
                        break;
                    case 1:
                        if (context instanceof MainActivity) {
                            CMYouhuiQuanFragment fragment = CMYouhuiQuanFragment.getInstance();
                            ((MainActivity) context).switchContent(fragment, true);
                        }

                        break;
                    case 2:
                        String url2 = ((CMAnswer) carTips.get(i)).getCarUrl();
                        // An empty mall URL shows a "coming soon" toast instead of opening a page.
                        if (Util.isEmpty(url2)) {
                            showToast(context, "敬请期待");
                        } else {
                            if (context instanceof MainActivity) {
                                CMYouhuiFragment fragment = CMYouhuiFragment.getInstance();
                                Bundle bundle = new Bundle();
                                bundle.putString("tttttttt", "积分换礼");
                                bundle.putString("url", url2);
                                fragment.setArguments(bundle);
                                ((MainActivity) context).switchContent(fragment, true);
                            }
                        }

                        break;
                    case 3:
                        if (context instanceof MainActivity) {
                            //积分兑换
                            CMTuiguangFragement fragement = CMTuiguangFragement.getInstance(CMJiFenShangChengFragment.this);
                            Bundle bundle = new Bundle();
                            // Flags the promotion fragment to open in exchange mode, with the
                            // exchange rule URL from the last response.
                            bundle.putBoolean("isDuihuan", true);
                            bundle.putString("duihuanguize", change_rule_url);
                            fragement.setArguments(bundle);
                            ((MainActivity) context).switchContent(fragement, true);

                        }
                        break;
                    case 4:
                        if (context instanceof MainActivity) {
                            //我的积分
                            CMJifenFragment fragment = CMJifenFragment.getInstance();
                            Bundle bundle = new Bundle();
                            // Passes the credit rule URL read in configData; null if no response
                            // has succeeded yet.
                            bundle.putString("credit_rule_url", credit_rule_url);
                            fragment.setArguments(bundle);
                            ((MainActivity) context).switchContent(fragment, true);
                        }
                        break;
                    // Index 5 is the add-service tile appended in initView; it does nothing.
                    case 5:
                        break;

                }
            }
        });
    }


    @Override
    public void onResume() {
        // Each resume marks this fragment as MainActivity's current content and hides the tab bar.
        MainActivity.getInstance().mContent = this;
        MainActivity.getInstance().hideTableView(true, 0);
        // Page tracking starts here and ends in onPause under the same name "Youhui", so the two
        // calls stay paired.
        MobclickAgent.onPageStart("Youhui");
        super.onResume();
    }

    @Override
    public void onPause() {
        MobclickAgent.onPageEnd("Youhui");
        super.onPause();
    }

    /**
     * Plain factory that sets no arguments; all data comes from the network request in getData.
     */
    public static CMJiFenShangChengFragment getInstance() {
        CMJiFenShangChengFragment listFragment = new CMJiFenShangChengFragment();
        return listFragment;
    }
}
