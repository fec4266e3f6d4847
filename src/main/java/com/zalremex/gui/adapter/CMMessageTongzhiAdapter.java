/*
 * Lists notification articles, each with an image, a title and a preview of the content. The image
 * URL and the article URL both come from getTime(), and getCategory() serves as the article id.
 * After layout, a posted task measures the title and limits the preview so the two fit the row
 * together. A tap wraps the item in a CMHotItem and opens CMHotContentFragment, and delMessage
 * reports deletions to the owning fragment with list code 1.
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
import com.zalremex.gui.mode.CarTip;
import com.zalremex.gui.ui.hot.CMHotContentFragment;
import com.zalremex.gui.ui.message.CMMessageInfoFragment;
import com.zalremex.gui.view.CMAlertDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CMMessageTongzhiAdapter extends BaseAdapter {
	private Context context;
	private CMMessageInfoFragment fragment;
	private List<CarDetails> carDetails;
	private LayoutInflater layoutInflater;
	private DisplayImageOptions optionsImage;
	private CMAlertDialog alertDialog = null;
	public CMMessageTongzhiAdapter(CMMessageInfoFragment fragment, List<CarDetails> carDetails) {
		this.context = fragment.getActivity();
		this.fragment = fragment;
		this.carDetails = carDetails;
		this.layoutInflater = LayoutInflater.from(context);
		// Uses the loadpic drawable for an empty URL, while loading and on failure, and caches on
		// disk and in memory at two bytes per pixel.
		optionsImage = new DisplayImageOptions.Builder().showImageForEmptyUri(
				R.drawable.loadpic).showImageOnLoading(R.drawable.loadpic)
				.showImageOnFail(R.drawable.loadpic).cacheOnDisk(true)
				.cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	public int getCount() {
		return carDetails.size();
	}

	public Object getItem(int presDento) {
		return carDetails.get(presDento);
	}

	public long getItemId(int presDento) {
		return presDento;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.cm_zixun_item, null);
			holder.imageView = (ImageView) convertView.findViewById(R.id.ivImageView);
			holder.textViewTitle = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.textViewContent = (TextView) convertView.findViewById(R.id.tvContent);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final CarDetails carDetails = (CarDetails) getItem(position);
		// getTime() holds the image URL here and is also used as the article URL on tap.
		ImageLoader.getInstance().displayImage(carDetails.getTime(),holder.imageView, optionsImage);
		holder.textViewTitle.setText(carDetails.getTitle());
		final TextView  titleView =holder.textViewTitle ;
		final TextView  contentView =holder.textViewContent;
		// The line count is only known after the title has been laid out, so the check is posted
		// to run after layout. A title that wraps to exactly two lines leaves one preview line,
		// and a title of one line, or of three or more, leaves two. The preview text is set only
		// inside this task, so a recycled row briefly keeps its old preview.
		titleView.post(new Runnable() {
			@Override
			public void run() {
				int linesciCount = titleView.getLineCount();
				if(linesciCount ==2){
					contentView.setLines(1);
				}else{
					contentView.setLines(2);
				}
				contentView.setText(carDetails.getDesc());
			}
		});
		// Packs category, title and URL into a Serializable CMHotItem under the key "url", which
		// CMHotContentFragment receives as its arguments.
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (context instanceof MainActivity) {
					CMHotItem cmHotItem = new CMHotItem();
					cmHotItem.setId(carDetails.getCategory());
					cmHotItem.setTitle(carDetails.getTitle());
					cmHotItem.setUrl(carDetails.getTime());
					CMHotContentFragment cmHotContentFragment = CMHotContentFragment.getInstance();
					Bundle bundle = new Bundle();
					bundle.putSerializable("url", cmHotItem);
					cmHotContentFragment.setArguments(bundle);
					((MainActivity) context).switchContent(cmHotContentFragment, true);
				}
			}
		});
		
		return convertView;
	}
	
	/**
	 * Builds the same type-11 delete prompt as CMMessageAdapter, with this adapter and the
	 * position passed to the dialog.
	 */
	protected void showDeleteDialog(int position) {
		if(alertDialog!=null){
			alertDialog= null;
		}
		CarTip carTip = new CarTip();
		carTip.setType(11);
		alertDialog = new CMAlertDialog(context,this,position,carTip);
		alertDialog.show();
	}
	
	/**
	 * Passes list code 1 so the shared fragment can tell this list from the one CMMessageAdapter
	 * reports with 0.
	 */
	public void delMessage(int position) {
		this.fragment.delMessage(position, 1);
	}

	private static class ViewHolder {
		ImageView imageView;
		TextView textViewTitle;
		TextView textViewContent;
	}

}
