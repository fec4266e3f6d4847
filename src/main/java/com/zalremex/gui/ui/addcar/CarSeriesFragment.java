/*
 * Shows the series and models of one chosen vendor in an expandable list, with a sticky title
 * above it. The parent screen calls chooseBrandid, which stores the vendor id, name, logo and
 * cache flag, then posts vendor_id to v2/car/vendor_tree. configData turns the response into a
 * flat list where each sub-brand banner is followed by its series items, and each series carries
 * its models. The list, the caller fragment, the parent add-car fragment, the vendor id and the
 * cache flag go to CarExpandAdapter. A scroll listener keeps the sticky title set to the name of
 * the group at the top.
 */
package com.zalremex.gui.ui.addcar;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.zalremex.gui.R;
import com.zalremex.gui.adapter.CarExpandAdapter;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.http.CMHttpClient;
import com.zalremex.gui.http.CMHttpResponseHandler;
import com.zalremex.gui.mode.CarBanner;
import com.zalremex.gui.mode.CarBrandItem;
import com.zalremex.gui.mode.CarBrandItemData;
import com.zalremex.gui.mode.CarItem;
import com.zalremex.gui.ui.carlist.CMCarListFragment;
import com.zalremex.gui.utils.CMLog;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择系列
 *
 */
public class CarSeriesFragment extends BaseFragment {
    private ExpandableListView expandableListView;
    private String brand_id;
    private String brandName;
    private String carLogo;
    private CarExpandAdapter adapter;
    private List<CarItem> lists = null;
    private boolean isCache;
    private BaseFragment fragment;
    /**
     * The parent add-car fragment, handed to the adapter.
     */
    private CMAddcarFragment popBackFragment;
    private Context context;
    private TextView tvTitle;
    public CarSeriesFragment() {
    }

    public CarSeriesFragment(BaseFragment fragment, CMAddcarFragment popBackFragment, CMCarListFragment cmCarListFragment) {
        this.fragment=fragment;
        this.popBackFragment = popBackFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    public static CarSeriesFragment getInstance(BaseFragment fragment, CMAddcarFragment popBackFragment, CMCarListFragment cmCarListFragment) {
        return new CarSeriesFragment(fragment, popBackFragment, cmCarListFragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cm_carbrand_details, null);
        initView(view);
        return view;
    }

    private void initView(View view) {
        tvTitle = (TextView)view.findViewById(R.id.tvTitle);
        expandableListView = (ExpandableListView) view.findViewById(R.id.car_sub_barnd_model_expandable);
        expandableListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                if (adapter != null) {
                    // Converts the first visible flat position into its group index, so the title
                    // follows whichever group is at the top.
                    int groupPostion = ExpandableListView.getPackedPositionGroup(expandableListView.getExpandableListPosition(firstVisibleItem)); // 获取当前组的位置
                    int type = adapter.getGroupType(groupPostion);
                    // Adapter type 1 is treated as a series group, whose sub-brand category
                    // becomes the title. Any other type is treated as a banner and shows its own
                    // title, and a null group hides the title.
                    if (type == 1) {
                        CarBrandItem item = (CarBrandItem) adapter.getGroup(groupPostion);
                        if (item != null) {
                            tvTitle.setText(item.getChooseBrandCategory());
                            tvTitle.setVisibility(View.VISIBLE);
                        }else{
                            tvTitle.setVisibility(View.GONE);
                        }
                    } else {
                        CarBanner banner = (CarBanner) adapter.getGroup(groupPostion);
                        if(banner==null){
                            tvTitle.setVisibility(View.GONE);
                        }else{
                            tvTitle.setText(banner.getCarTitle());
                            tvTitle.setVisibility(View.VISIBLE);
                        } 
                    }
                }
            }
        });
    }

    /**
     * Each call replaces the stored vendor and reloads. Logo and name are null when the parent
     * starts with a preset brand, and they are then copied as null into every model item.
     */
    public void chooseBrandid(String brand_id, String logoUrl, String brandName, boolean isCache) {
        this.brand_id = brand_id;
        this.isCache = isCache;
        this.brandName = brandName;
        carLogo = logoUrl;
        getData();
    }

    private void getData() {
        // The list is emptied before the request is sent, and it is refilled only by a successful
        // response.
        if (lists == null) {
            lists = new ArrayList<CarItem>();
        } else {
            lists.clear();
        }
        RequestParams params = new RequestParams();
        params.put("vendor_id", brand_id);
        showDialog(context);
        CMLog.i("TAG", "========CARPPPPPPPP-------" + params.toString());
        CMHttpClient.getInstance().post("v2/car/vendor_tree", params, new CMHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                try {
                    dismissDialog();
                    configData(new String(responseBody));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                // A failure only dismisses the dialog, so the list stays as it was cleared.
                dismissDialog();
            }

        });
    }

    /**
     * Expects {error:{code,msg}, data:{list:[{brand_name, brand_id, series_list:[{series_id,
     * series_name, logo, model_list}]}]}}. A non-zero code only shows error.msg, and a missing
     * required key throws to the response handler, which prints it.
     */
    private void configData(String content) throws Exception {
        CMLog.i("TAG", "========sssssssssss=" + content);
        JSONObject jsonObject = new JSONObject(content);
        int code = jsonObject.getJSONObject("error").getInt("code");
        if (code == 0) {
            JSONArray datalists = jsonObject.getJSONObject("data").getJSONArray("list");
            int count = datalists.length();
            for (int k = 0; k < count; k++) {
                JSONObject brandAndModelArray = datalists.getJSONObject(k);
                CarBanner carBanner = new CarBanner();
                String vendor_name = brandAndModelArray.getString("brand_name");
                // This local brand_id is the sub-brand id from the response and shadows the field.
                // Series items get it, while the adapter below receives the field, which holds the
                // vendor id.
                String brand_id = brandAndModelArray.getString("brand_id");
                carBanner.setCarTitle(vendor_name);
                lists.add(carBanner);
                JSONArray carlistArray = brandAndModelArray.getJSONArray("series_list");
                int len = carlistArray.length();
                for (int j = 0; j < len; j++) {
                    JSONObject carObj = carlistArray.getJSONObject(j);
                    // 车型系列。
                    CarBrandItem carBrandItem = new CarBrandItem();
                    carBrandItem.setCarBrandId(brand_id);
                    carBrandItem.setCarId(carObj.getString("series_id"));
                    carBrandItem.setBrandName(carObj.getString("series_name"));
                    // Each series records its sub-brand name, which the scroll listener shows as
                    // the sticky title.
                    carBrandItem.setChooseBrandCategory(vendor_name);
                    carBrandItem.setBrandUrl(carObj.getString("logo"));
                    carBrandItem.setSeriesName(carObj.getString("series_name"));

                    // 车型
                    if (carObj.has("model_list")) {
                        JSONArray modelsArray = carObj.getJSONArray("model_list");
                        int modelArraylenth = modelsArray.length();
                        List<CarBrandItemData> carModellists = new ArrayList<CarBrandItemData>();
                        for (int z = 0; z < modelArraylenth; z++) {
                            JSONObject modelItemObj = modelsArray.getJSONObject(z);
                            CarBrandItemData carModels = new CarBrandItemData();
                            // Every model carries the vendor name and logo passed to
                            // chooseBrandid, not values from this response.
                            carModels.setBrand_firstChar(brandName);
                            carModels.setLogoUrl(carLogo);
                            carModels.setBrand_name(modelItemObj.getString("model_name"));
                            carModels.setBrand_id(modelItemObj.getString("model_id"));
                            carModellists.add(carModels);
                            carBrandItem.setList(carModellists);
                        }
                    }
                    lists.add(carBrandItem);
                }

            }
            // Index 1 is the first series after the first banner, and its sub-brand name seeds the
            // title before any scroll. With one banner and no series, the size is 1 and the title
            // is hidden.
            if (lists.size() > 1 && lists.get(1) instanceof CarBrandItem) {
                CarBrandItem brandItem = (CarBrandItem)lists.get(1);
                tvTitle.setText(brandItem.getChooseBrandCategory());
                tvTitle.setVisibility(View.VISIBLE);
            } else {
                tvTitle.setVisibility(View.GONE);
            }
            // The adapter is built once. Later loads only pass the new vendor id to updateData,
            // after the same list object has been refilled in place.
            if (adapter == null) {
                adapter = new CarExpandAdapter(expandableListView, context, lists, fragment, popBackFragment, brand_id, isCache);
                expandableListView.setAdapter(adapter);
            } else {
                adapter.updateData(brand_id);
            }

        } else {
            showToast(context, jsonObject.getJSONObject("error").getString("msg"));
        }
    }

}
