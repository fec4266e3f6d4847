/*
 * Lists CarDetails as rows with an image, a title and an optional summary, and opens a content
 * screen for the tapped row. getView reuses rows through a holder tag and takes the image URL from
 * getTime. It sets the summary's line count after layout, so the count can depend on how many
 * lines the title wraps to.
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
import com.zalremex.gui.mode.CMHotItem;
import com.zalremex.gui.mode.CarDetails;
import com.zalremex.gui.ui.hot.CMHotContentFragment;
import com.zalremex.gui.utils.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CMZixunAdapter extends BaseAdapter {

	private Context context;
	private List<CarDetails> carHuifu;
	private LayoutInflater layoutInflater;
	/**
	 * Shared by every row: loadpic is shown while loading, for an empty URI and on failure, and
	 * bitmaps are cached in memory and on disk as RGB_565.
	 */
	private DisplayImageOptions optionsImage;
	
	public CMZixunAdapter(Context context, List<CarDetails> carHuifu) {
		this.context = context;
		this.carHuifu = carHuifu;
		layoutInflater = LayoutInflater.from(context);
		optionsImage = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.loadpic)
		.showImageOnLoading(R.drawable.loadpic)
		.showImageOnFail(R.drawable.loadpic)
		.cacheOnDisk(true)
		.cacheInMemory(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	}

	@Override
	public int getCount() {
		return carHuifu.size();
	}

	@Override
	public Object getItem(int position) {
		return carHuifu.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder viewHolder = null;

		if (convertView == null) {

			viewHolder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.cm_zixun_item, null);
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.ivImageView);
			viewHolder.textViewTitle = (TextView) convertView.findViewById(R.id.tvTitle);
			viewHolder.textViewContent = (TextView) convertView.findViewById(R.id.tvContent);
			convertView.setTag(viewHolder);
		} else {

			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Final so that the click listener below can read it; the posted runnable likewise
		// captures titleView, contentView and desc.
		final CarDetails carDetails = (CarDetails) getItem(position);
		ImageLoader.getInstance().displayImage( carDetails.getTime(), viewHolder.imageView, optionsImage);
		viewHolder.textViewTitle.setText(carDetails.getTitle());
		final TextView titleView = viewHolder.textViewTitle;
		final TextView contentView = viewHolder.textViewContent;
		final String desc = carDetails.getDesc();
		// An empty desc hides the content view instead of leaving a blank gap; any other desc sets
		// it visible again, because a recycled row may have been hidden.
		if (Util.isEmpty(desc)) {
			viewHolder.textViewContent.setVisibility(View.GONE);
		} else {
			viewHolder.textViewContent.setVisibility(View.VISIBLE);
			// Posting defers the work until after the pending layout pass, when getLineCount
			// reflects the wrapped title; before layout it returns 0, which would always give two
			// lines.
			viewHolder.textViewContent.post(new Runnable() {
				
				@Override
				public void run() {
					
					// The content gets one line when the title already wraps to two
					int totalLine = titleView.getLineCount();
					if (totalLine == 2) {
						contentView.setLines(1);
					} else {
						contentView.setLines(2);
					}
					
					contentView.setText(desc);
				}
			});
		}
		
		
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// CMHotItem takes its id from getCategory and its url from getTime, the same value
				// used above as the image URL. The item is passed whole as a Serializable under
				// the "url" key, and only a MainActivity host can switch screens.
				if (context instanceof MainActivity) {
					CMHotItem hotItem = new CMHotItem();
					hotItem.setId(carDetails.getCategory());
					hotItem.setTitle(carDetails.getTitle());
					hotItem.setUrl(carDetails.getTime());
					CMHotContentFragment hotContentFragment = CMHotContentFragment.getInstance();
					Bundle bundle = new Bundle();
					bundle.putSerializable("url", hotItem);
					hotContentFragment.setArguments(bundle);
                    ((MainActivity) context).switchContent(hotContentFragment, true);
                }
			}
		});
		
		return convertView;
	}

	private static class ViewHolder {
		TextView textViewTitle;
		ImageView imageView;
		TextView textViewContent;
	}
	
	
}
