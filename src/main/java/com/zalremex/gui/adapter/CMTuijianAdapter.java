/*
 * Renders CMSearchItem entries as question cards for a CMAnswerquestionFragment, with an avatar
 * loaded through Universal Image Loader, title, name, reply text, an optional time line and a row
 * of tag labels. The is_verifed flag drives both the layout and the navigation. A value of 1 shows
 * a verified icon plus gender and category text, and tapping that text opens CMRenzhengFragment
 * with the item's car icon URL. Tapping the avatar opens CMJishiFragment for verified users and
 * CMOtherFragment otherwise, but only for a non-empty, non-zero user id. Tapping elsewhere on the
 * card opens CMShareFragment with the item id under "url". Every switch goes through
 * MainActivity.switchContent and is skipped for any other activity type.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.mode.CMSearchItem;
import com.zalremex.gui.ui.answerquestion.CMAnswerquestionFragment;
import com.zalremex.gui.ui.jishi.CMJishiFragment;
import com.zalremex.gui.ui.other.CMOtherFragment;
import com.zalremex.gui.ui.renzheng.CMRenzhengFragment;
import com.zalremex.gui.ui.share.CMShareFragment;
import com.zalremex.gui.utils.Util;
import com.zalremex.gui.view.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CMTuijianAdapter extends BaseAdapter {

	private List<CMSearchItem> carTuijian;
	private Context context;
	private LayoutInflater layoutInflater;
	private DisplayImageOptions options;

	public CMTuijianAdapter(CMAnswerquestionFragment cmAnswerquestionFragment, List<CMSearchItem> carTuijian) {

		// The activity is read once at construction, so the fragment must already be attached.
		context = cmAnswerquestionFragment.getActivity();
		this.carTuijian = carTuijian;
		layoutInflater = LayoutInflater.from(context);

		// default_user stands in while the avatar loads, when its URL is empty and when loading
		// fails.
		options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.default_user).
				showImageOnLoading(R.drawable.default_user)
				.showImageOnFail(R.drawable.default_user)
				.cacheOnDisk(true).
				cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	public int getCount() {

		return carTuijian.size();
	}

	public Object getItem(int position) {

		return carTuijian.get(position);
	}

	public long getItemId(int position) {

		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		if (convertView == null) {
			
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.cm_tuijian_item,
					null);
			holder.avartarView = (CircleImageView) convertView.findViewById(R.id.avartarView);
			holder.vIconView = (ImageView) convertView.findViewById(R.id.ivImageV);
			holder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
			holder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
			holder.titleNameTextView = (TextView) convertView.findViewById(R.id.titleNameTextView);
			holder.huifuTextView = (TextView) convertView.findViewById(R.id.huifuTextView);
			holder.netTextView = (TextView) convertView.findViewById(R.id.netTextView);
			holder.contentTextView = (TextView) convertView.findViewById(R.id.tvContent);
			holder.llTag = (LinearLayout) convertView.findViewById(R.id.llTags);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final CMSearchItem item = (CMSearchItem) getItem(position);
		final String id = item.getId();
		ImageLoader.getInstance().displayImage(item.getAvartar(),
				holder.avartarView, options);

		final String dd = item.getIs_verifed();
		// Each branch resets everything the others set (icon visibility, texts, listener), because
		// a recycled card keeps its previous values.
		if (Util.isEmpty(dd)) {
			
			holder.vIconView.setVisibility(View.GONE);
			
			holder.titleNameTextView.setText("");
			holder.netTextView.setText("");
			holder.netTextView.setOnClickListener(null);
			holder.netTextView.setClickable(false);
		}else if(Integer.parseInt(dd) == 1){
			
			holder.vIconView.setVisibility(View.VISIBLE);
			holder.titleNameTextView.setText(item.getUserGender());
			holder.netTextView.setText(item.getFenlei());
			// Captured per bind so the listener opens the link of this card's item.
			final String renzhengUrl = item.getCarIcon();
			holder.netTextView.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {

					if(context instanceof MainActivity){
						CMRenzhengFragment fragment = CMRenzhengFragment.getInstance();
						Bundle bundle = new Bundle();
						bundle.putString("url", renzhengUrl);
						fragment.setArguments(bundle);
						((MainActivity)context).switchContent(fragment, true);
					}
					
				}
			});
		}else{
			// Any numeric value other than 1, e.g. "0" or "2", is treated like an empty flag.
			holder.titleNameTextView.setText("");
			holder.netTextView.setText("");
			holder.netTextView.setOnClickListener(null);
			holder.netTextView.setClickable(false);
			
			holder.vIconView.setVisibility(View.GONE);
		}
		
		// The tag row is rebuilt on every bind.
		setTags(holder.llTag, item.getTags());
		holder.titleTextView.setText(item.getTitle());
		holder.nameTextView.setText(item.getName());
		
		// The time text goes into the content view, which is hidden when that text is empty and
		// shown again otherwise, since recycling may have hidden it.
		String content = item.getTime();
		if(Util.isEmpty(content)){
			
			holder.contentTextView.setVisibility(View.GONE);
		}else{
			
			holder.contentTextView.setVisibility(View.VISIBLE);
			holder.contentTextView.setText(content);
		}
		
		holder.huifuTextView.setText(item.getHuifu());

		final String uid = item.getUserId();
		
		holder.avartarView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				// Example: uid "0" or an empty uid does nothing; uid "15" with flag "1" opens
				// CMJishiFragment, and with any other flag opens CMOtherFragment.
				if (!Util.isEmpty(uid) && !(Integer.parseInt(uid)==0)) {
					
				// Recomputed from the captured flag, with an empty flag counting as 0, i.e.
				// unverified.
				int cccc;
				if (Util.isEmpty(dd)) {
					cccc = 0;
				}else {
					cccc = Integer.parseInt(dd);
				}
				if (context instanceof MainActivity) {
					BaseFragment baseFragment;
					if (cccc == 1) {
						baseFragment = CMJishiFragment.getInstance();
					} else {
						baseFragment = CMOtherFragment.getInstance();
					}
					
					Bundle bundle = new Bundle();
					bundle.putString("uid", uid);
					baseFragment.setArguments(bundle);
					((MainActivity) context).switchContent(baseFragment, true);
				}
				}

			}
		});

		// The whole card opens the share page, passing the item id under the key "url".
		convertView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (context instanceof MainActivity) {
					CMShareFragment fragment = CMShareFragment.getInstance();
					Bundle bundle = new Bundle();
					bundle.putString("url", id);
					fragment.setArguments(bundle);
					((MainActivity) context).switchContent(fragment, true);
				}

			}
		});

		return convertView;
	}

	/**
	 * Removes the previous tags first because the layout belongs to a recycled card. It then
	 * inflates one ll_tag_text view per string in order, so an empty list leaves the row blank.
	 * The tags list must not be null.
	 */
	private void setTags(LinearLayout llTag, List<String> tags) {

		llTag.removeAllViews();
		for (int i = 0; i < tags.size(); i++) {
			View view = layoutInflater.inflate(R.layout.ll_tag_text, null);
			TextView textView = (TextView) view.findViewById(R.id.tvTags);
			textView.setText(tags.get(i));
			llTag.addView(view);
		}
	}

	private static class ViewHolder {

		CircleImageView avartarView;
		ImageView vIconView;
		TextView titleTextView;
		TextView nameTextView;
		TextView titleNameTextView;
		TextView huifuTextView;
		TextView netTextView;
		TextView contentTextView;
		LinearLayout llTag;
	}
}
