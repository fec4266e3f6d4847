/*
 * Shows a list of CarDetails entries as rows with an avatar, title, formatted time, description
 * and a numeric field, and turns taps into fragment switches inside MainActivity. getView binds a
 * recycled or newly inflated row through its ViewHolder and attaches three click listeners. A tap
 * on the row opens CMShareFragment with the entry id. A tap on the avatar or description goes
 * through gotoUser, which picks between two user fragments by the value read from getName.
 * Navigation happens only when the adapter was built with a MainActivity as its context.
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
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.mode.CarDetails;
import com.zalremex.gui.ui.jishi.CMJishiFragment;
import com.zalremex.gui.ui.other.CMOtherFragment;
import com.zalremex.gui.ui.share.CMShareFragment;
import com.zalremex.gui.utils.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CMCommonAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater layoutInflater;
	/**
	 * getCount and getItem index straight into this list, so it has to stay in step with what the
	 * list view was last told.
	 */
	private List<CarDetails> answers;
	private DisplayImageOptions options;

	public CMCommonAdapter(Context context, List<CarDetails> answers) {
		this.context = context;
		this.answers = answers;
		this.layoutInflater = LayoutInflater.from(context);
		// The default_user drawable covers all three cases (empty URI, loading, failure), so a row
		// never shows a blank avatar. RGB_565 stores 2 bytes per pixel instead of the 4 of
		// ARGB_8888, which halves cached bitmap memory but drops alpha.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.default_user)
		.showImageOnLoading(R.drawable.default_user)
		.showImageOnFail(R.drawable.default_user)
		// 设置下载的图片是否缓存在SD卡中
		.cacheOnDisk(true).cacheInMemory(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();// 构建完成
	}

	@Override
	public int getCount() {
		return answers.size();
	}

	@Override
	public Object getItem(int position) {
		return answers.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they are not stable if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A new view is inflated only when there is no recycled one; its child lookups are cached
		// in the tag so that reuse skips findViewById.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = layoutInflater
					.inflate(R.layout.cm_common_view, null);
			viewHolder.titleTextView = (TextView) convertView
					.findViewById(R.id.titleTextView);
			viewHolder.timeTextView = (TextView) convertView
					.findViewById(R.id.timeTextView);
			viewHolder.answerTextView = (TextView) convertView
					.findViewById(R.id.huifuTextView);
			viewHolder.userTextView = (TextView) convertView
					.findViewById(R.id.userTextView);
			viewHolder.imageView = (ImageView) convertView
					.findViewById(R.id.avartarView);
			viewHolder.ivImageV = (ImageView) convertView.findViewById(R.id.ivImageV);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		CarDetails answer = (CarDetails) getItem(position);
		
			ImageLoader.getInstance().displayImage(answer.getAvartar(),viewHolder.imageView, options);

			// The marker shows only when this value is non-empty and parses to 1, for example "1"
			// shows it and "0" hides it. A non-numeric value makes parseInt throw
			// NumberFormatException.
			final String userType = answer.getName();//用户的type
			if(!Util.isEmpty(userType) && Integer.parseInt(userType) == 1){
				// Both branches set visibility explicitly, because a recycled row may still carry
				// the state of an earlier item.
				viewHolder.ivImageV.setVisibility(View.VISIBLE);
			}else{
				viewHolder.ivImageV.setVisibility(View.GONE);
			}
			
		viewHolder.titleTextView.setText(answer.getTitle());
		viewHolder.timeTextView.setText(Util.getFormatString(answer.getTime()));
		viewHolder.userTextView.setText(answer.getDesc());
		// Concatenating with the empty string turns whatever getCertifacate returns into text,
		// which avoids the setText(int) resource-id overload.
		viewHolder.answerTextView.setText(""+answer.getCertifacate());
		
		// Captured as finals for the listeners below; they are reattached on every bind, so a
		// recycled row always acts on its current item.
		final String id = answer.getId();
		final String uid = answer.getQid();
		
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (context instanceof MainActivity) {
					CMShareFragment carDetailsFragment = CMShareFragment
							.getInstance();
					Bundle bundle = new Bundle();
					// The entry id travels under the key "url".
					bundle.putString("url", id);
					carDetailsFragment.setArguments(bundle);
					((MainActivity) context).switchContent(
							carDetailsFragment, true);
				}
			}
		});

		
		// The avatar and the description text lead to the same user page.
		viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				gotoUser(uid,userType);
			}
		});
		viewHolder.userTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				gotoUser(uid,userType);
			}
		});
		return convertView;
	}

	/**
	 * 跳转用户页面(mydo 为 1 时进入技师页面，否则进入其他用户页面)
	 * 
	 * @param uid
	 * @param mydo
	 */
	private void gotoUser(String uid, String mydo) {
		// Does nothing unless uid is non-empty and not numerically zero. An empty mydo counts as
		// 0. For example, uid "15" with mydo "1" opens CMJishiFragment, and with mydo "2" or ""
		// opens CMOtherFragment, each given uid "15".
		if (!Util.isEmpty(uid) && Integer.parseInt(uid) != 0) {
			int chedou_type = 0;
			if (!Util.isEmpty(mydo)) {
				chedou_type = Integer.parseInt(mydo);
			}
			BaseFragment fragment;
			if (context instanceof MainActivity) {
				if (chedou_type == 1) {
					fragment = CMJishiFragment.getInstance();
				} else {
					fragment = CMOtherFragment.getInstance();
				}
				Bundle bundle = new Bundle();
				bundle.putString("uid", uid);
				fragment.setArguments(bundle);
				((MainActivity) context).switchContent(fragment, true);
			}
		}
	}

	private static class ViewHolder {
		TextView titleTextView;
		TextView timeTextView;
		TextView answerTextView;
		TextView userTextView;
		ImageView imageView;
		ImageView ivImageV;
	}

}
