/*
 * Shows a list of CarItem entries split into title headers and contact rows. Each contact row
 * shows a CarBrandItemData's brand name, brand id and vendor id. Tapping a contact row treats the
 * vendor id as a phone number and opens a dialog whose positive button places the call and whose
 * negative button just closes it. The single alertDialog field always refers to the most recently
 * built dialog.
 */
package com.zalremex.gui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalremex.gui.R;
import com.zalremex.gui.mode.CarBrandItemData;
import com.zalremex.gui.mode.CarBrandItemTitleData;
import com.zalremex.gui.mode.CarItem;
import com.zalremex.gui.utils.Util;

import java.util.List;

public class CMEmergencyPinPaiAdapter extends BaseAdapter {

    private List<CarItem> brandItemDatas;
    private LayoutInflater layoutInflater;
    private Context context;
    private AlertDialog alertDialog = null;

    /**
     * Matches the two values getItemViewType can return, so each layout gets its own recycle pool.
     */
    private final int TYPE_ALL = 2;
    private final int TYPE_TITLE = 0;
    private final int TYPE_CAR = 1;

    public CMEmergencyPinPaiAdapter(Context context,
                                    List<CarItem> brandItemDatas) {
        this.context = context;
        this.brandItemDatas = brandItemDatas;
        this.layoutInflater = LayoutInflater.from(context);

    }

    @Override
    public int getViewTypeCount() {
        return TYPE_ALL;
    }

    @Override
    public int getItemViewType(int position) {
        // The title flag must agree with the item's concrete class, because getView casts title
        // rows to CarBrandItemTitleData and all others to CarBrandItemData.
        final CarItem carBrandItem = brandItemDatas.get(position);

        return carBrandItem.isCarBrandTitle() ? TYPE_TITLE : TYPE_CAR;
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int key = getItemViewType(position);

        switch (key) {
            case TYPE_TITLE:
                ViewTitleHolder titleHolder;
                if (convertView == null) {
                    titleHolder = new ViewTitleHolder();
                    convertView = layoutInflater.inflate(
                            R.layout.cm_car_title_item, null);

                    titleHolder.carModeTextView = (TextView) convertView
                            .findViewById(R.id.car_model_select_tab);
                    convertView.setTag(titleHolder);
                } else {
                    titleHolder = (ViewTitleHolder) convertView.getTag();
                }

                final CarBrandItemTitleData itemDataTitle = (CarBrandItemTitleData) brandItemDatas
                        .get(position);
                titleHolder.carModeTextView.setText(itemDataTitle.getTitleName());
                break;
            case TYPE_CAR:
                ViewHolder holder;
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = layoutInflater.inflate(
                            R.layout.cm_offline_phone_view, null);
                    holder.tvTitle = (TextView) convertView
                            .findViewById(R.id.tvTitle);
                    holder.tvContent = (TextView) convertView
                            .findViewById(R.id.tvContent);
                    holder.tvPhoen = (TextView) convertView
                            .findViewById(R.id.tvPhoen);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                final CarBrandItemData itemData = (CarBrandItemData) brandItemDatas
                        .get(position);
                final String chooseBrandName = itemData.getBrand_name();
                final String brandId = itemData.getBrand_id();
                // The vendor id serves twice: it is shown in tvPhoen and it is the number passed
                // to showAlertDialog.
                final String vendorId = itemData.getVendor_id();

                holder.tvTitle.setText(chooseBrandName);
                holder.tvContent.setText(brandId);
                holder.tvPhoen.setText(vendorId);

                // The listener is re-set on every bind so a recycled row dials its current entry's
                // number.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        showAlertDialog(vendorId);
                    }
                });

                break;

            default:
                break;
        }
        return convertView;
    }

    /**
     * Builds and shows a call dialog for one number. An empty value returns early and no dialog
     * appears. A comma-separated value keeps only its first piece, for example "12,34" becomes
     * "12".
     */
    private void showAlertDialog(String phone) {

        // Only drops the reference; the field is reassigned below to the new dialog.
        if (alertDialog != null) {
            alertDialog = null;
        }

        if (Util.isEmpty(phone))
            return;

        // only the first of several comma-separated numbers is dialed
        if (phone.contains(",")) {
            String phoneSub = phone.split(",")[0];
            phone = phoneSub;
        }

        // The anonymous listener can only capture an effectively final local, and phone was
        // reassigned above, so a final copy is needed.
        final String pheon = phone;

        // Buttons are added on the created AlertDialog itself through setButton rather than
        // through the Builder.
        alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setMessage(phone);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "呼叫",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // ACTION_CALL places the call directly without the dialer's confirmation
                        // screen and needs the CALL_PHONE permission; without it startActivity
                        // throws SecurityException.
                        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri
                                .parse("tel:" + pheon));
                        context.startActivity(callIntent);
                    }
                });

        // The empty listener is enough, because an AlertDialog dismisses itself after any of its
        // buttons is clicked.
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                    }
                });

        alertDialog.show();

    }

    private static class ViewHolder {
        TextView tvTitle;
        TextView tvContent;
        TextView tvPhoen;
    }

    private static class ViewTitleHolder {
        TextView carModeTextView;

    }

}
