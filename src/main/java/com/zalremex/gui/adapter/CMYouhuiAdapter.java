/*
 * Binds CMAnswer entries to rows with a title, a short content preview and an image loaded through
 * Universal Image Loader. Tapping a row wraps the answer's URL and name in a CMHotItem and opens
 * CMHotContentFragment through MainActivity. The preview's height is chosen after layout from the
 * title's wrapped line count: a two-line title gets a one-line preview, and any other count gets
 * two lines.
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
import com.zalremex.gui.mode.CMAnswer;
import com.zalremex.gui.mode.CMHotItem;
import com.zalremex.gui.ui.hot.CMHotContentFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CMYouhuiAdapter extends BaseAdapter {
	
	private List<CMAnswer> carItems;
	private Context context;
	private LayoutInflater layoutInflater;
	private DisplayImageOptions optionsImage;
	public CMYouhuiAdapter(Context context,	List<CMAnswer> carItems) {
		this.carItems = carItems;
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
		// loadpic is shown while loading, for an empty URL and on failure.
		optionsImage = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.loadpic)
		.showImageOnLoading(R.drawable.loadpic)
		.showImageOnFail(R.drawable.loadpic).cacheOnDisk(true)
		.cacheInMemory(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	}

	public int getCount() {
		return carItems.size();
	}

	public Object getItem(int position) {

		return carItems.get(position);
	}

	public long getItemId(int position) {

		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolderContent holderContent = null;
		
		if (convertView == null) {
			holderContent = new ViewHolderContent();
			convertView = layoutInflater.inflate(R.layout.cm_shouye_content_item, null);
			holderContent.titleTextView = (TextView) convertView
					.findViewById(R.id.tvTitle);
			holderContent.contentTextView = (TextView) convertView
					.findViewById(R.id.tvContentTextView);
			holderContent.imageView = (ImageView) convertView
					.findViewById(R.id.ivImageView);
			convertView.setTag(holderContent);
		} else {
			holderContent = (ViewHolderContent) convertView.getTag();
		}

		// Final so both the posted runnable and the click listener can read this row's answer.
		final CMAnswer answer = (CMAnswer) getItem(position);
		holderContent.titleTextView.setText(answer.getName());
		// The holder variable is assigned in two places, so anonymous classes cannot capture it;
		// these final copies can.
		final TextView textView = holderContent.titleTextView;
		final TextView textView2 = holderContent.contentTextView;
		// Posted so it runs after the title has been laid out, since getLineCount returns 0 before
		// layout. The preview text is set inside the runnable too, so it appears only after that
		// pass.
		holderContent.titleTextView.post(new Runnable() {
			
			public void run() {
				
				if(textView.getLineCount() ==2){
					textView2.setLines(1);
				}else{
					textView2.setLines(2);
				}
				
				textView2.setText(answer.getContent());
			}
		});
		
		ImageLoader.getInstance().displayImage(answer.getCarUrl(),holderContent.imageView,optionsImage);
		convertView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				
				
				if (context instanceof MainActivity) {
					CMHotContentFragment fragment = CMHotContentFragment.getInstance();
					Bundle bundle = new Bundle();
					// The answer's URL becomes the item id and its name the title; the item is
					// passed as a Serializable under "url".
					CMHotItem item = new CMHotItem();
					item.setId(answer.getUrl());
					item.setTitle(answer.getName());
					bundle.putSerializable("url", item);
					fragment.setArguments(bundle);
					((MainActivity) context).switchContent(fragment,true);
				}
			}
		});
		return convertView;
	}

	private static class ViewHolderContent {

		TextView titleTextView;
		TextView contentTextView;
		ImageView imageView;
	}
}
