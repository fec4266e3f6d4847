/*
 * Backs a two-level car picker list. Each top-level entry of lists is either a section title,
 * drawn from a CarBanner, or a brand, drawn from a CarBrandItem whose child rows are its
 * CarBrandItemData models. getGroupType splits entries by isCarBrandTitle, and getGroupView,
 * getChildrenCount and getChildView all branch on it, so title entries get a plain header and no
 * children. When brand_id is set, the first drawn brand group whose id matches it is expanded
 * once. Tapping a model pops carPopBackFragment off the back stack and hands a Bundle describing
 * the chosen car to the hosting fragment.
 */
package com.zalremex.gui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalremex.gui.R;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.mode.CarBanner;
import com.zalremex.gui.mode.CarBrandItem;
import com.zalremex.gui.mode.CarBrandItemData;
import com.zalremex.gui.mode.CarItem;
import com.zalremex.gui.ui.addcar.CMAddcarFragment;
import com.zalremex.gui.ui.addquestion.CMAddquestionFragment;
import com.zalremex.gui.ui.answerquestion.CMAnswerquestionFragment;
import com.zalremex.gui.ui.book.CMBookingFragment;
import com.zalremex.gui.ui.carlist.CMCarListFragment;
import com.zalremex.gui.ui.carlist.CarManagerListFragment;
import com.zalremex.gui.ui.parking.CMParkingFragment;
import com.zalremex.gui.ui.service.CMSSSSListFragment;
import com.zalremex.gui.ui.service.CMServiceFragment;
import com.zalremex.gui.ui.shouye.CMContentFragment;
import com.zalremex.gui.utils.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 二级目录的适配器
 * */
public class CarExpandAdapter extends BaseExpandableListAdapter {

    /**
     * Mixed list of title and brand entries. Each index is cast to CarBanner or CarBrandItem
     * according to isCarBrandTitle, so an entry of any other class fails at the cast.
     */
    private List<CarItem> lists;
    private LayoutInflater layoutInflater;
    /**
     * Fragment that receives the chosen car; its runtime class decides which callback the child
     * click invokes.
     */
    private BaseFragment fragment;
    /**
     * Fragment whose FragmentManager is popped before the result is delivered.
     */
    private CMAddcarFragment carPopBackFragment;
    /**
     * Brand id whose group should open by itself; null or empty turns auto-expansion off.
     */
    private String brand_id;
    /**
     * One-shot latch: after the first auto-expansion it stays true, and updateData does not clear
     * it.
     */
    private boolean isExpand = false;
    /**
     * Only used for auto-expansion; the shorter constructor leaves it null.
     */
    private ExpandableListView expandableListView;
    /**
     * Image options shared by every brand logo: default_pic for an empty URI or a failed load,
     * caching in memory and on disk, and RGB_565 so each pixel takes two bytes instead of four.
     */
    private DisplayImageOptions options;
    /**
     * Variant with no list view and no brand id, so groups never expand on their own.
     */
    public CarExpandAdapter(Context context, List<CarItem> lists,BaseFragment fragment,CMAddcarFragment carPopBackFragment) {
        this.lists = lists;
        this.brand_id = null;
        this.fragment = fragment;
        this.carPopBackFragment = carPopBackFragment;
        this.layoutInflater = LayoutInflater.from(context);
        options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.default_pic)
                .showImageOnFail(R.drawable.default_pic).cacheOnDisk(true).cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /**
     * Variant that can auto-expand the group matching brandid once that group is drawn.
     */
    public CarExpandAdapter(ExpandableListView expandableListView,Context context, List<CarItem> lists,BaseFragment fragment,CMAddcarFragment carPopBackFragment,String brandid,boolean isCache) {
        this.expandableListView = expandableListView;
        this.lists = lists;
        this.brand_id = brandid;
        this.isCache = isCache;
        this.fragment = fragment;
        this.carPopBackFragment = carPopBackFragment;
        this.layoutInflater = LayoutInflater.from(context);
        options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.default_pic)
                .showImageOnFail(R.drawable.default_pic).cacheOnDisk(true).cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // For a brand group this returns the brand's whole model list, not the single model at
        // childPosition; title groups give null.
        int type = getGroupType(groupPosition);
        List<CarBrandItemData> childs = null;
        if(type == TYPE_1){
            CarBrandItem brandItem = (CarBrandItem) lists.get(groupPosition);
            childs = brandItem.getList();
        }
        return childs;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Two group view types let the list recycle title rows and brand rows separately, so the
     * holder casts in getGroupView only ever see the layout they expect.
     */
    private int TYPEALL = 2;
    private int TYPE_0 = 0;
    private int TYPE_1 = 1;

    @Override
    public int getGroupType(int groupPosition) {
        int groupType = TYPE_1;
        if(groupPosition > lists.size()) return TYPE_0;
        CarItem item = lists.get(groupPosition);
        // Title entries are type 0 and every other entry is type 1.
        if (item.isCarBrandTitle()) {
            groupType = TYPE_0;
        } else {
            groupType = TYPE_1;
        }
        return groupType ;
    }

    @Override
    public int getGroupTypeCount() {
        return TYPEALL;
    }

    private static class ViewChildHolder {
        TextView contentTextView;
    }
    private boolean isCache;
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = null;
        ViewChildHolder holder = null;
        // Title groups report zero children in getChildrenCount, so only brand groups normally
        // reach this point; for any other type the method returns null.
        int type = getGroupType(groupPosition);
        if(type == TYPE_1){
            if (convertView == null) {
                holder = new ViewChildHolder();
                convertView = layoutInflater.inflate(R.layout.car_series_child_item, null);
                holder.contentTextView = (TextView) convertView.findViewById(R.id.contentTextView);
                convertView.setTag(holder);
            } else {
                holder = (ViewChildHolder) convertView.getTag();
            }

            CarBrandItem brandItems = (CarBrandItem) lists.get(groupPosition);
            // These values are captured as finals for the click listener. Because each bind
            // installs a new listener, a recycled row always delivers the data of the row it
            // currently shows.
            final String brand_id = brandItems.getCarBrandId();
            final String series_id = brandItems.getCarId();
            final String ada = brandItems.getBrandUrl();
            CarBrandItemData data = brandItems.getList().get(childPosition);
            // The row label joins the brand name and the model name with two spaces, so brand B
            // and model M show as "B  M".
            final String name = brandItems.getBrandName() + "  " + data.getBrand_name();
            final String model_id = data.getBrand_id();
            final String sername = brandItems.getSeriesName();
            // carBrand puts the chosen brand category directly in front of the brand name, with no
            // separator.
            final String carBrand = brandItems.getChooseBrandCategory() + brandItems.getBrandName();
            final String brandName = data.getBrand_firstChar();
            final  String carLogo  = data.getLogoUrl();
            holder.contentTextView.setText(name);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //直接进行回栈
                    carPopBackFragment.getFragmentManager().popBackStack();

                    // The pop happens before the bundle is delivered, so the picker is already
                    // leaving the stack when the target fragment gets the result.
                    Bundle bundle = new Bundle();
                    bundle.putString("brand_id", brand_id);
                    bundle.putString("series_id", series_id);
                    bundle.putString("model_id", model_id);
                    bundle.putString("sername", sername);  //车系中文名
                    bundle.putString("carBrand", carBrand);//品牌名称
                    bundle.putString("car_url", carLogo);//图片
                    bundle.putString("brandurl", ada );//图片
                    bundle.putString("brandName", brandName );
                    // The default index is 1000; only the answer-question branch overwrites it,
                    // with 1001, before delivery.
                    bundle.putInt("index", 1000); //提问
                    // The checks run in order and the first matching class wins. CMCarListFragment
                    // and CarManagerListFragment receive the bundle through addCar, the others
                    // through onCMBack. A fragment that matches none of them gets no callback,
                    // although the back stack has already been popped.
                    if (fragment instanceof CMAddquestionFragment) {
                        ((CMAddquestionFragment) fragment).onCMBack(bundle);
                    } else if (fragment instanceof CMCarListFragment) {
                        ((CMCarListFragment) fragment).addCar(bundle); //添加车的box
                    } else if(fragment instanceof CMSSSSListFragment){
                        ((CMSSSSListFragment) fragment).onCMBack(bundle);
                    } else if(fragment instanceof CMBookingFragment){
                        ((CMBookingFragment) fragment).onCMBack(bundle);
                    } else if(fragment instanceof CMParkingFragment){
                        ((CMParkingFragment) fragment).onCMBack(bundle);
                    } else if(fragment instanceof CMServiceFragment){
                        ((CMServiceFragment) fragment).onCMBack(bundle);
                    } else if(fragment instanceof CMAnswerquestionFragment){
                        bundle.putInt("index", 1001);  // 回答问题
                        ((CMAnswerquestionFragment) fragment).onCMBack(bundle);
                    } else if (fragment instanceof CarManagerListFragment) {
                        ((CarManagerListFragment) fragment).addCar(bundle);
                    } else if( fragment instanceof  CMContentFragment){    //用于车型回跳
                        ((CMContentFragment) fragment).onCMBack(bundle);
                    }
                }
            });
            // For title groups view stays null.
            view = convertView;
        }
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Title groups, and brands whose model list is null, both count as having zero children.
        int result = 0;
        int type = getGroupType(groupPosition);
        if(type == TYPE_1){
            CarBrandItem brandItem = (CarBrandItem) lists.get(groupPosition);
            List<CarBrandItemData> childs = brandItem.getList();
            if (null == childs) result = 0;
            else result = childs.size();
        }
        return result;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupPosition > lists.size() ? null : lists.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return lists.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and hasStableIds is false, so ids shift whenever the list
        // changes.
        return groupPosition;
    }

    private static class ViewGroupTitleHolder {
        TextView contentTextView;
    }

    private static class ViewGroupHolder {
        TextView titleTextView;
        ImageView titleImageView;
        ImageView ivIndicatorView;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        int type = getGroupType(groupPosition);
        if(type == TYPE_0){
            ViewGroupTitleHolder holder = null;
            if (null == convertView) {
                holder = new ViewGroupTitleHolder();
                convertView = layoutInflater.inflate(R.layout.car_series_child_title_item, null);
                holder.contentTextView = (TextView) convertView.findViewById(R.id.car_title_textView);
                convertView.setTag(holder);
            } else {
                holder = (ViewGroupTitleHolder) convertView.getTag();
            }

            final CarBanner banner = (CarBanner) lists.get(groupPosition);
            holder.contentTextView.setText(banner.getCarTitle());
            return convertView;
        } else {
            ViewGroupHolder holder = null;
            if (null == convertView) {
                holder = new ViewGroupHolder();
                convertView = layoutInflater.inflate(R.layout.car_series_group_item, null);
                holder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
                holder.titleImageView = (ImageView) convertView.findViewById(R.id.titleImageView);
                holder.ivIndicatorView = (ImageView) convertView.findViewById(R.id.ivIndicatorView);
                convertView.setTag(holder);
            } else {
                holder = (ViewGroupHolder) convertView.getTag();
            }

            // The indicator points down while the group is expanded and right while it is
            // collapsed.
            if (isExpanded) {
                holder.ivIndicatorView.setBackgroundResource(R.drawable.cm_bottom);
            } else {
                holder.ivIndicatorView.setBackgroundResource(R.drawable.cm_right);
            }
            CarBrandItem carBrandItem = (CarBrandItem) lists.get(groupPosition);
            // Example: with brand_id "7", the first drawn brand group whose carBrandId is "7" is
            // expanded and isExpand is set. Later redraws of that group or any other skip this
            // call, so a group the user collapses stays collapsed.
            if (!Util.isEmpty(brand_id)) {
                String brandId = carBrandItem.getCarBrandId();
                if (brandId.equals(brand_id)) {
                    if(!isExpand){
                        isExpand = true;
                        if(expandableListView != null) expandableListView.expandGroup(groupPosition);
                    }
                }
            }
            // The logo loads asynchronously through the shared ImageLoader using options.
            ImageLoader.getInstance().displayImage(carBrandItem.getBrandUrl(), holder.titleImageView, options);
            holder.titleTextView.setText(carBrandItem.getBrandName());
            return convertView;
        }
    }
    @Override
    public boolean hasStableIds() { return false; }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) { return true; }

    /**
     * Replaces the target brand and asks the list to rebind. Expansion follows only if isExpand is
     * still false.
     */
    public synchronized void updateData(String brand_id) {
        this.brand_id = brand_id;
        notifyDataSetChanged();
    }
}
