/*
 * Renders a flat brand list in which section titles and selectable brands are interleaved.
 * getItemViewType splits rows by isCarBrandTitle, so each kind inflates and recycles its own
 * layout. Brand rows show a logo through ImageLoader together with the brand name, and a tap
 * reports that brand's id, logo URL and name to the ChooseBrandIdListener. Title rows are display
 * only.
 */
package com.zalremex.gui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalremex.gui.R;
import com.zalremex.gui.cminterface.ChooseBrandIdListener;
import com.zalremex.gui.mode.CarBrandItemData;
import com.zalremex.gui.mode.CarBrandItemTitleData;
import com.zalremex.gui.mode.CarItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CarbrandAdapter extends BaseAdapter {

    /**
     * Title entries must be CarBrandItemTitleData and the others CarBrandItemData, to match the
     * casts in getView.
     */
    private List<CarItem> brandItemDatas;
    private LayoutInflater layoutInflater;
    private ChooseBrandIdListener listener;
    private DisplayImageOptions options;
    /**
     * Because they are final and have constant initialisers, these are compile-time constants,
     * which the switch in getView needs for its case labels.
     */
    final private int TYPEALL = 2;
    final private int TYPE_TITLE = 0;
    final private int TYPE_CAR = 1;

    public CarbrandAdapter(Context context, List<CarItem> brandItemDatas,ChooseBrandIdListener listener ) {
        this.brandItemDatas = brandItemDatas;
        this.listener = listener;
        this.layoutInflater = LayoutInflater.from(context);
        // Brand logos fall back to default_pic for an empty URI or a failed load, are cached in
        // memory and on disk, and are decoded as RGB_565 to halve the per-pixel memory.
        options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.default_pic)
                .showImageOnFail(R.drawable.default_pic).cacheOnDisk(true).cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    public int getViewTypeCount() {
        // Two view types mean a recycled convertView always comes from a row of the same kind, so
        // the holder casts in getView match.
        return TYPEALL;
    }

    @Override
    public int getItemViewType(int position) {
        int type = TYPE_CAR;
        CarItem carItem  = brandItemDatas.get(position);
        if (carItem.isCarBrandTitle()) {
            type = TYPE_TITLE;
        } else {
            type = TYPE_CAR;
        }
        return type;
    }

    @Override
    public int getCount() {
        return brandItemDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return brandItemDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    private static class  ViewTitleHolder{
        private TextView carModeTextView;
    }
    private static class ViewHolder {
        private TextView carTextView;
        private ImageView carImageView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The view type decides which layout and holder are used; the list hands back a
        // convertView of this same type.
        int key = getItemViewType(position);
        switch (key) {
            case TYPE_TITLE:{
                ViewTitleHolder holder = null;
                if(convertView == null){
                    holder = new ViewTitleHolder();
                    convertView = layoutInflater.inflate(R.layout.cm_car_title_item, null);
                    holder.carModeTextView = (TextView) convertView.findViewById(R.id.car_model_select_tab);
                    convertView.setTag(holder);
                }else {
                    holder = (ViewTitleHolder) convertView.getTag();
                }
                // Title rows only set their text and get no click listener.
                CarBrandItemTitleData itemDataTitle= (CarBrandItemTitleData)brandItemDatas.get(position);
                holder.carModeTextView.setText(itemDataTitle.getTitleName());
            }
            break;
            case TYPE_CAR:{
                ViewHolder holder = null;
                if (null == convertView) {
                    holder = new ViewHolder();
                    convertView = layoutInflater.inflate(R.layout.cm_addcar_item, null);
                    holder.carTextView = (TextView) convertView.findViewById(R.id.carTextView);
                    holder.carImageView = (ImageView) convertView.findViewById(R.id.carImageView);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                // The id, name and URL are captured as finals for the click listener.
                final CarBrandItemData itemData = (CarBrandItemData) brandItemDatas.get(position);
                final String brandId = itemData.getBrand_id();
                final String chooseBrandName = itemData.getBrand_name();
                final String url = itemData.getBrand_url();
                ImageLoader.getInstance().displayImage(url, holder.carImageView, options);
                holder.carTextView.setText(chooseBrandName);
                // A new listener is installed on each bind, so a recycled row always reports the
                // brand it currently shows.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The listener is called directly, so if the constructor was given a null
                        // listener, a tap throws NullPointerException.
                        listener.chooseBrandID(brandId,url,chooseBrandName);
                    }
                });
                break;
            }
        }
        return convertView;
    }

}
