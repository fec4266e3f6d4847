/*
 * Fills a grid of service tiles from CarDetails entries. Positions 0 and 1 are fixed tiles with
 * bundled drawables that open CMEmergencyFragment with their position as index. Later positions
 * load an icon from the item's avatar URL through Universal Image Loader and, on tap, route by the
 * item's certificate value. A value of 1 opens the parking fragment when the description mentions
 * "4S" and a web-config fragment otherwise. A value of 3 opens CMBaiduFragment, and any other
 * value opens the item's title field as a URL in an external viewer. Fragment switches happen only
 * when the fragment's activity is a MainActivity.
 */
package com.zalremex.gui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.mode.CarDetails;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.ui.common.CMCommonWebConfigFragment;
import com.zalremex.gui.ui.emergency.CMEmergencyFragment;
import com.zalremex.gui.ui.parking.CMParkingFragment;
import com.zalremex.gui.ui.service.CMBaiduFragment;
import com.zalremex.gui.ui.service.CMServiceFragment;
import com.zalremex.gui.utils.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class CMServiceAdapter extends BaseAdapter {

	private Context context;
	private List<CarDetails> list;
	private CMLoginPreference preference;
	private LayoutInflater layoutInflater;
	private DisplayImageOptions options;
	private CMServiceFragment fat;
	public CMServiceAdapter(CMServiceFragment servicefragment, List<CarDetails> list) {
		this.fat = servicefragment;
		// The activity is read once at construction, so the service fragment must already be
		// attached when the adapter is built.
		context = servicefragment.getActivity();
		this.list = list;
		preference = new CMLoginPreference(context);
		layoutInflater = LayoutInflater.from(context);
		
		// One placeholder drawable covers loading, empty URI and failure; RGB_565 stores two bytes
		// per pixel instead of four for ARGB_8888.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.addservice)
		.showImageForEmptyUri(R.drawable.addservice)
		.showImageOnFail(R.drawable.addservice).cacheOnDisk(true)
		.cacheInMemory(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	}

	public int getCount() {

		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);

	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.grid_item, null);
			holder.imageView = (ImageView) convertView.findViewById(R.id.ivImageView);
			holder.textView = (TextView) convertView.findViewById(R.id.tvTitle);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final CarDetails caina = (CarDetails) getItem(position);
		final int index = caina.getCertifacate();

		
		// For the fixed tiles, any pending load is cancelled first, because a recycled view may
		// still carry a request from a later position that would overwrite the fixed art when it
		// finishes.
		if(position == 0){
			
			ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
			holder.imageView.setImageDrawable(null);
			holder.imageView.setBackgroundResource(R.drawable.yingjizhushou);
			
		}else if(position == 1){
			
			ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
			holder.imageView.setImageDrawable(null);
			holder.imageView.setBackgroundResource(R.drawable.xinshoubibei);
			
		}else{
			
			// The background is cleared because a view recycled from position 0 or 1 would
			// otherwise keep the fixed art behind the loaded icon.
			holder.imageView.setBackgroundResource(0);
			ImageLoader.getInstance().displayImage(caina.getAvartar(), holder.imageView,options);
			
		}
		
		final String title = caina.getDesc();
		final String category = caina.getCategory();
		// The title field supplies the link, while the description supplies the label and the
		// routing text.
		final String url = caina.getTitle();
		// The certificate value as text, e.g. 1 becomes "1", passed on to the parking fragment.
		final String event_type = caina.getCertifacate()+"";
		holder.textView.setText(caina.getDesc());
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				
				// The two fixed tiles log their own analytics event, then open the emergency
				// fragment with index 0 or 1.
				if(position <=1){
					
					if(position == 0){
						
						MobclickAgent.onEvent(context, "ShouyeYingjiZhuShou");
					}else {
						
						MobclickAgent.onEvent(context, "ShouyeXinshouBibei");
					}
					
					if (context instanceof MainActivity) {
						CMEmergencyFragment fragment = CMEmergencyFragment.getInstance();
						Bundle bundle = new Bundle();
						bundle.putInt("index", position);
						fragment.setArguments(bundle);
						((MainActivity) context).switchContent(fragment, true);
					}
					
				}else{
					
					// Example with certificate 1: a description of "4S shop" goes to
					// CMParkingFragment with title, category and event_type "1", while "Car wash"
					// goes to CMCommonWebConfigFragment with the description under "index" and the
					// link under "url".
					if (index == 1) {
						
						if ((!title.contains("4S"))&&(!title.contains("4s"))) {
							
							if (context instanceof MainActivity) {
								CMCommonWebConfigFragment fragment = CMCommonWebConfigFragment.getInstance();
								Bundle bundle = new Bundle();
								bundle.putString("index", title);
								bundle.putString("url", url);
								fragment.setArguments(bundle);
								((MainActivity) context).switchContent(fragment, true);
							}
						}else{
							
							if (context instanceof MainActivity) {
								CMParkingFragment fragment = CMParkingFragment.getInstance();
								Bundle bundle = new Bundle();
								bundle.putString("title", title);
								bundle.putString("category", category);
								bundle.putString("event_type", event_type);
								fragment.setArguments(bundle);
								((MainActivity) context).switchContent(fragment, true);
							}
						}
						
					}else if(index == 3){
						
						if (context instanceof MainActivity) {
							CMBaiduFragment fragment = CMBaiduFragment.getInstance();
							Bundle bundle = new Bundle();
							bundle.putString("title", title);
							bundle.putString("category", category);
							fragment.setArguments(bundle);
							((MainActivity) context).switchContent(fragment, true);
						}
						
					}else {
						
						// With an empty link the tap does nothing; otherwise the system picks an
						// app to view the parsed URI.
						if (!Util.isEmpty(url)) {
							Uri uri = Uri.parse(url);
							Intent it = new Intent(Intent.ACTION_VIEW,uri);
							context.startActivity(it);
						}
					}
				}
			}
		});

		return convertView;
	}
	
	private static class ViewHolder {

		ImageView imageView;
		TextView textView;
	}
}
