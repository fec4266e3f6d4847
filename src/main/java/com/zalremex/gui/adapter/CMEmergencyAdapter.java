package com.zalremex.gui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.common.Gloable;
import com.zalremex.gui.mode.CMEmergency;
import com.zalremex.gui.ui.emergency.CMEmergencyTagFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.util.List;

/**
 * 应急助手/新手必备的条目: 离线包里的图标和文字; 点击打开该条目的 CMEmergencyTagFragment.
 */
public class CMEmergencyAdapter extends BaseAdapter {

	private Context context;
	private List<CMEmergency> list;
	private LayoutInflater layoutInflater;

	/**
	 * index 0 应急助手, 1 新手必备: 两者的条目一样.
	 */
	public CMEmergencyAdapter(Context context, List<CMEmergency> list, int index) {
		this.context = context;
		this.list = list;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids are not stable if the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Recycled rows keep their ViewHolder in the view tag, so findViewById runs only once per
		// inflated row.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.cm_emergency_item, null);
			holder.ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		CMEmergency emergency = list.get(position);
		// These are final because the click listener below captures them for this position.
		final String title = emergency.getContent();
		final String path = emergency.getDesc();
		// imageUrl 是离线包目录下的相对路径 <cacheName>/icon/<img2>
		String icon = new File(Gloable.ZIPCACHEFILE, emergency.getImageUrl()).getAbsolutePath();
		// The path is wrapped with the file scheme because ImageLoader expects a URI, not a bare
		// path.
		ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(icon), holder.ivIcon);
		holder.tvTitle.setText(title);
		// The listener is replaced on every bind, so a recycled row never opens the entry it
		// showed before.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any other context makes the tap do nothing.
				if (context instanceof MainActivity) {
					CMEmergencyTagFragment fragment = CMEmergencyTagFragment.getInstance();
					Bundle bundle = new Bundle();
					bundle.putString("path", path);
					bundle.putString("title", title);
					fragment.setArguments(bundle);
					((MainActivity) context).switchContent(fragment, true);
				}
			}
		});
		return convertView;
	}

	private static class ViewHolder {
		ImageView ivIcon;
		TextView tvTitle;
	}
}
