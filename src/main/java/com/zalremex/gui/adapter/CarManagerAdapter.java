/*
 * Shows the user's saved cars as a flat list; each row has a logo loaded through ImageLoader, the
 * car's name and a right arrow. A tap stamps the row's CarBrandItemData with indexChoose and url,
 * then opens CarDetailsFragment through MainActivity, passing this list fragment to it. A long
 * press opens a CMAlertDialog for that row's position. delMessage relays a position to the list
 * fragment's deleMsg.
 */
package com.zalremex.gui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.mode.CarBrandItemData;
import com.zalremex.gui.mode.CarTip;
import com.zalremex.gui.ui.carlist.CarDetailsFragment;
import com.zalremex.gui.ui.carlist.CarManagerListFragment;
import com.zalremex.gui.view.CMAlertDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * box盒子界面：车辆维护的Adapter
 */
public class CarManagerAdapter extends BaseAdapter {

    private List<CarBrandItemData> lists;
    private LayoutInflater layoutInflater;
    private CarManagerListFragment cmCarListFragment;
    /**
     * Holds only the most recent dialog; each long press replaces the reference.
     */
    private CMAlertDialog alertDialog = null;
    private int indexChoose; // box盒子中标识进行车辆维护的索引

    private Context context;
    private DisplayImageOptions options;
    /**
     * This logo URL is written into every item that gets opened, whatever the item's own logo is.
     */
    private String url;
    public CarManagerAdapter(CarManagerListFragment fragment, List<CarBrandItemData> lists, int indexChoose, String url) {
        this.lists = lists;
        this.url  = url;
        this.indexChoose = indexChoose;
        // context is the fragment's activity at construction time; a tap only navigates when it is
        // a MainActivity.
        this.context = fragment.getActivity();
        this.cmCarListFragment = fragment;
        this.layoutInflater = LayoutInflater.from(fragment.getActivity());

        options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.default_pic)
                .showImageOnFail(R.drawable.default_pic).cacheOnDisk(true).cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    public int getCount() {
        return lists.size();
    }

    @Override
    public Object getItem(int position) {
        return lists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private static class ViewHoder {
        private ImageView carLogo;
        private ImageView imageView;
        private TextView textViewName;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHoder holder;
        if(convertView == null){
            holder  = new ViewHoder();
            convertView  = layoutInflater.inflate(R.layout.cm_car_list, null);
            holder.carLogo = (ImageView) convertView.findViewById(R.id.ivCarLogo);
            holder.imageView = (ImageView) convertView.findViewById(R.id.ivCarChoose);
            holder.textViewName = (TextView) convertView.findViewById(R.id.tvContent);
            convertView.setTag(holder);
        }else {
            holder = (ViewHoder) convertView.getTag();
        }
        // The item is captured as a final so the click listener can stamp and forward this exact
        // object.
        final CarBrandItemData brandItemData = lists.get(position);
        holder.textViewName.setText(brandItemData.getBrand_name());

        holder.imageView.setVisibility(View.VISIBLE);
        holder.imageView.setBackgroundResource(R.drawable.cm_right);
        ImageLoader.getInstance().displayImage(brandItemData.getBrand_url(), holder.carLogo, options);
        holder.textViewName.setText(brandItemData.getBrand_name());
//进入车辆详情界面
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the activity is not a MainActivity, a tap does nothing.
                if(context instanceof  MainActivity){
                    Bundle bundle = new Bundle();
                    // The item inside lists is changed in place, so the stamps stay on it after
                    // returning; an indexChoose of 3 is stored as "3".
                    brandItemData.setIs_new(indexChoose + "");
                    brandItemData.setLogoUrl(url);
                    bundle.putSerializable("carDetails", brandItemData);
                    // The details fragment is built with the list fragment, and then the stamped
                    // item is attached as its "carDetails" argument.
                    CarDetailsFragment fragment = CarDetailsFragment.getInstance(cmCarListFragment);
                    fragment.setArguments(bundle);
                    ((MainActivity) context).switchContent(fragment, true);
                }
            }
        });
//        用户删除车辆：
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // position is the value bound to this row when getView last ran for it.
                showDeleteDialog(position);
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });

        return convertView;
    }
    private void showDeleteDialog(int position) {
        if (alertDialog != null) alertDialog = null;
        CarTip carTip = new CarTip();
        // The dialog receives this adapter, the row position and a CarTip of type 10.
        carTip.setType(10);
        alertDialog = new CMAlertDialog(context, this, position,carTip);
        alertDialog.show();
    }
    public void delMessage(int position) {
        // The second argument is fixed at 1 for deletions started from this list.
        cmCarListFragment.deleMsg(position,1);
    }
}
