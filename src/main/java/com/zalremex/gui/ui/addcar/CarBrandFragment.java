/*
 * Shows the car vendors grouped under initial letters, with a letter bar that jumps to a group.
 * The data comes from a cached response string when one is stored, otherwise from a POST to
 * v2/car/vendor. configData parses either source into one flat list, where each title item for an
 * initial is followed by its vendor items, and hands it to the adapter together with the listener
 * set by the parent. Parsing also compares the response's config and offline versions with the
 * locally stored ones, and starts a config fetch or the activity's offline service when they
 * differ. A Handler hides the large centre letter one second after the last letter touch.
 */
package com.zalremex.gui.ui.addcar;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.adapter.CarbrandAdapter;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.cminterface.ChooseBrandIdListener;
import com.zalremex.gui.http.CMHttpClient;
import com.zalremex.gui.http.CMHttpResponseHandler;
import com.zalremex.gui.mode.CarBrandItemData;
import com.zalremex.gui.mode.CarBrandItemTitleData;
import com.zalremex.gui.mode.CarItem;
import com.zalremex.gui.sharedpreference.CMCachePreference;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.utils.AppTools;
import com.zalremex.gui.utils.CMLog;
import com.zalremex.gui.utils.Util;
import com.zalremex.gui.view.CarLetterListView;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择品牌
 * 
 */
public class CarBrandFragment extends BaseFragment implements CarLetterListView.OnTouchingLetterChangedListener {

    private Context context;
    private CMCachePreference cachePreference;
    private ListView brandListView;
    private TextView carbrand_center_tv;
    private List<CarItem> brandItemDatas = null;
    private CarbrandAdapter adapter = null;
    private CarLetterListView car_brand_letter;
    /**
     * Passed to the adapter only when the adapter is first created, so it must be set before the
     * data loads.
     */
    private ChooseBrandIdListener listener;
    /**
     * Created in initView; message 0 hides the centre letter overlay.
     */
    private Handler handler;
    private CMLoginPreference loginPreference;
 

    public void setChooseBrandIdListener(ChooseBrandIdListener listener) {
        this.listener = listener;
    }

    public static CarBrandFragment getInstance() {
        return new CarBrandFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        cachePreference = new CMCachePreference(context);
        
        loginPreference=new CMLoginPreference(context);
 
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cm_car_brand, null);
        initView(view);
        // Data loads right after the views exist, because configData writes into brandListView.
        getData();
        return view;
    }

    @Override
    public void onTouchingLetterChanged(String s) {
        // Letter touches are ignored until both the list and the adapter exist.
        if (haveData()) {
            carbrand_center_tv.setText(s);
            carbrand_center_tv.setVisibility(View.VISIBLE);
            // Removing the pending message first restarts the one-second hide timer on every
            // touch, so the letter stays visible while the finger keeps moving.
            handler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0, 1000);
            // Scans every title item. The loop does not stop at a match, and an empty title ends
            // the scan early.
            for (int i = 0; i < brandItemDatas.size(); i++) {
                CarItem carItem = brandItemDatas.get(i);
                if (carItem instanceof CarBrandItemTitleData) {
                    CarBrandItemTitleData itemTitle = (CarBrandItemTitleData) carItem;
                    String key = itemTitle.getTitleName();
                    CMLog.i("TAG", i + "==========key--------" + key);
                    if (Util.isEmpty(key)) {
                        break;
                    } else {
                        if (key.equalsIgnoreCase(s)) {
                            // A match selects the row just before its title, or row 0 for the
                            // first title. For example, with items [A title, Audi, Acura, B title,
                            // BMW], touching "B" finds index 3 and selects row 2.
                            if (i == 0) {
                                brandListView.setSelection(0);
                            } else {
                                brandListView.setSelection(i - 1);
                            }
                        }
                    }

                }
            }

        }

    }

    private void initView(View view) {
 
        brandListView = (ListView) view.findViewById(R.id.car_brand_list);

        car_brand_letter = (CarLetterListView) view.findViewById(R.id.car_brand_letter);
        car_brand_letter.setOnTouchingLetterChangedListener(this);
        carbrand_center_tv = (TextView) view.findViewById(R.id.carbrand_center_tv);
        initHandler();

    }

    private void initHandler() {

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 0) {
                    carbrand_center_tv.setVisibility(View.GONE);
                }

            }
        };

    }

    /**
     * 是否有数据
     */
    protected boolean haveData() {
        boolean haveData = false;
        if (adapter != null && brandItemDatas != null && brandItemDatas.size() > 0) {
            haveData = true;
        }
        return haveData;
    }

    /**
     * 获取车的品牌
     */
    private void getData() {
        // A non-empty cached response is parsed without any network call; an empty one means a
        // fetch.
        String content = cachePreference.getCarBrandCache();
        if (Util.isEmpty(content)) {
            // Offline with no cache only shows a toast. The list stays empty and no retry is
            // scheduled.
            if (!AppTools.isNetConnected(context)) {
                Toast.makeText(context, getString(R.string.net_no_open_str), Toast.LENGTH_SHORT).show();
            } else {
                showDialog(context);
                CMHttpClient.getInstance().post("v2/car/vendor", null, new CMHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        super.onSuccess(statusCode, headers, responseBody);
                        try {
                            // The dialog is dismissed before parsing, so a parse error leaves no
                            // spinner behind; the exception is only printed.
                            dismissDialog();
                            // Passing false makes configData store this body as the new cache when
                            // its error code is 0.
                            configData(new String(responseBody),false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);
                        dismissDialog();
                    }

                });

            }

        } else {
            // If the cached string cannot be parsed, the cache is emptied and getData runs again.
            // With the cache now empty, that second call goes to the network, so the recursion is
            // only one level deep.
            try {
                configData(content,true);
            } catch (Exception e) {
                e.printStackTrace();
                cachePreference.setCarBrandCache("");
                getData();
            }
        }

  
    }

    /**
     * Expects {error:{code,msg}, config:{config_version, offline_version, resource_url},
     * data:{list:[{initial, vendor_list:[{vendor_name, vendor_id, logo}]}]}}. A non-zero code only
     * shows error.msg, and any missing required key throws to the caller.
     */
    private void configData(String content,boolean isCache) throws Exception {
        CMLog.i("TAG", "========C=C==CC=C=C=CC==C=C=C==" + content);
        // 获取车的所有品牌，cache到本地
        JSONObject jsonObject = new JSONObject(content);
        int code = jsonObject.getJSONObject("error").getInt("code");
        int config_version=0;
        int offline_version=0;
        String resource_url=null;
        if (code == 0) {
            config_version = jsonObject.getJSONObject("config").getInt("config_version");
            // The version checks run on cached content too, so every load compares against the
            // stored versions, and they run before the list is parsed.
            getConfigData( config_version);
            offline_version = jsonObject.getJSONObject("config").getInt("offline_version");
            resource_url = jsonObject.getJSONObject("config").getString("resource_url");
            getOffLineata(offline_version,resource_url); 
            // The list is cleared and refilled in place, and an existing adapter is only notified
            // rather than rebuilt.
            if (brandItemDatas == null) {
                brandItemDatas = new ArrayList<CarItem>();
            } else {
                brandItemDatas.clear();
            }
            // The cache is written before the list is parsed. A network body whose list then fails
            // to parse is still cached, so the next cached load throws and takes the
            // clear-and-refetch path.
            if(!isCache){
                cachePreference.setCarBrandCache(content);
            }
            
            JSONArray datasJsonArray = jsonObject.getJSONObject("data").getJSONArray("list");
            int count = datasJsonArray.length();
            for (int i = 0; i < count; i++) {
                JSONObject json = datasJsonArray.getJSONObject(i);
                CarBrandItemTitleData itemTitle = new CarBrandItemTitleData();
                String titleName = json.getString("initial");
                itemTitle.setTitleName(titleName);
                // Each initial adds one title row ahead of its vendors; these title rows are what
                // onTouchingLetterChanged searches.
                brandItemDatas.add(itemTitle);

                JSONArray carlistArray = json.getJSONArray("vendor_list");
                int len = carlistArray.length();
                for (int j = 0; j < len; j++) {
                    JSONObject brandJsonobj = carlistArray.getJSONObject(j);
                    CarBrandItemData item = new CarBrandItemData();
                    String vendor_name = brandJsonobj.getString("vendor_name");
                    item.setBrand_name(vendor_name);
                    item.setBrand_pinyin(titleName);
                    // Both the brand id and the vendor id take vendor_id, and the pinyin field
                    // holds the group's initial.
                    item.setBrand_id(brandJsonobj.getString("vendor_id"));
                    item.setVendor_id(brandJsonobj.getString("vendor_id"));
                    item.setBrand_url(brandJsonobj.getString("logo"));
                    brandItemDatas.add(item);
                }
            }

            if (adapter == null) {
                adapter = new CarbrandAdapter(context, brandItemDatas, listener);
                brandListView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }

        } else {
            showToast(context, jsonObject.getJSONObject("error").getString("msg"));

        }
    }
    private void getOffLineata(int offline_version,String resource_url ){
        // Any difference, higher or lower, starts the offline service with the server's version
        // and resource URL.
        int localOffline = loginPreference.getGloaleOffLineVersion();
        if(localOffline!=offline_version){
            MainActivity.getInstance().startOffLineService(offline_version, resource_url);
        }
        
    }
    private void getConfigData(final int config_version){
        int localVersion = loginPreference.getGloaleConfigVersion();
        // Only a version mismatch sends the request. The new version is stored with the whole
        // response only when its error code is 0, so a rejected or failed fetch keeps the old
        // version and is tried again on the next load.
        if(localVersion!=config_version){
            RequestParams params = new RequestParams();
            CMHttpClient.getInstance().post("v2/config/system", params, new CMHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    super.onSuccess(statusCode, headers, responseBody);
                        try {
                            JSONObject jsonObject = new JSONObject(new String(responseBody));
                        JSONObject errorObj = jsonObject.getJSONObject("error");
                        int code = errorObj.getInt("code");                   
                        if(code==0){                          
                            loginPreference.setGloaleConfig(config_version, jsonObject.toString());                           
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
