/*
 * Binds CMSearchItem entries to rows with a round avatar, a car icon and five text fields. Tapping
 * a row opens CMShareFragment through MainActivity with the item's id under "url". The list is
 * read in place, so edits made by its owner only show after notifyDataSetChanged.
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
import com.zalremex.gui.mode.CMSearchItem;
import com.zalremex.gui.ui.share.CMShareFragment;
import com.zalremex.gui.view.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CMSearchAdapter extends BaseAdapter {

	private Context context;
	private List<CMSearchItem> cmSearchItems;
	private LayoutInflater layoutInflater;
	private DisplayImageOptions options;

	public CMSearchAdapter(Context context, List<CMSearchItem> cmSearchItems) {
		this.context = context;
		this.cmSearchItems = cmSearchItems;
		this.layoutInflater = LayoutInflater.from(context);
		// Options for the avatar: default_pic is shown for an empty or failed URI, and no loading
		// image is set.
		options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.default_pic).showImageOnFail(R.drawable.default_pic).cacheOnDisk(true).cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public int getCount() {
		return cmSearchItems.size();
	}

	@Override
	public Object getItem(int position) {
		return cmSearchItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.cm_search_common_view, null);
			holder.avartarView = (CircleImageView) convertView.findViewById(R.id.avartarView);
			holder.carIconView = (ImageView) convertView.findViewById(R.id.carIconView);
			holder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
			holder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
			holder.timeTextView = (TextView) convertView.findViewById(R.id.timeTextView);
			holder.huifuTextView = (TextView) convertView.findViewById(R.id.huifuTextView);
			holder.fenleiTextView = (TextView) convertView.findViewById(R.id.fenleiTextView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Reads the list directly rather than through getItem; both return the same element.
		CMSearchItem cmSearchItem = cmSearchItems.get(position);

		ImageLoader.getInstance().displayImage(cmSearchItem.getAvartar(), holder.avartarView, options);
		// The car icon uses the loader's default display options, not the avatar options set
		// above.
		ImageLoader.getInstance().displayImage(cmSearchItem.getCarIcon(), holder.carIconView);

		holder.timeTextView.setText(cmSearchItem.getTime());
		holder.titleTextView.setText(cmSearchItem.getTitle());
		holder.nameTextView.setText(cmSearchItem.getName());
		holder.huifuTextView.setText(cmSearchItem.getHuifu());
		holder.fenleiTextView.setText(cmSearchItem.getFenlei());

		final String id = cmSearchItem.getId();

		// Replaced on each bind so the captured id always matches the item now in the row; with a
		// context that is not a MainActivity the tap does nothing.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (context instanceof MainActivity) {
					// Arguments are set on the instance returned by getInstance before it is
					// handed to switchContent with true.
					CMShareFragment cmShareFragment = CMShareFragment.getInstance();
					Bundle bundle = new Bundle();
					bundle.putString("url", id);
					cmShareFragment.setArguments(bundle);
					((MainActivity) context).switchContent(cmShareFragment, true);
				}
			}
		});

		return convertView;
	}

	private static class ViewHolder {
		CircleImageView avartarView;
		ImageView carIconView;
		TextView titleTextView, nameTextView, timeTextView, huifuTextView, fenleiTextView;
	}

}
