/*
 * Builds banner pages from a list of CarBrandItem. Each page shows the image at getBrandUrl and,
 * for types 1, 2 and 10, an optional title taken from getCarId. The type given to the constructor
 * also picks where a click goes. Types 1 and 2 open a hot-content fragment with a CMHotItem built
 * from the item, and type 0 does the same only when the link contains "http:". Type 10 opens a
 * topic-details fragment with the brand name as the id. Any click on an item with an empty brand
 * name is ignored.
 */
package com.zalremex.gui.adapter.circle_adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.mode.CMHotItem;
import com.zalremex.gui.mode.CarBrandItem;
import com.zalremex.gui.ui.faxian.CMZhuantiDeatailsFragment;
import com.zalremex.gui.ui.hot.CMHotContentFragment;
import com.zalremex.gui.utils.Util;
import com.zalremex.gui.view.AutoScrollViewPager.RecyclingPagerAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ImagePagerAdapter extends RecyclingPagerAdapter {
	private LayoutInflater layoutInflater;
	private List<CarBrandItem> bannerBeans;
	private Context context;
	/**
	 * Selects both title visibility and click target; values other than 0, 1, 2 and 10 show no
	 * title and ignore clicks.
	 */
	private int type;

	public ImagePagerAdapter(Context context, List<CarBrandItem> bannerBeans,
			int type) {
		this.context = context;
		this.type = type;
		this.bannerBeans = bannerBeans;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup container) {

		ViewHolder holder;
		// A null convertView means the layout is inflated and its views are stored in a ViewHolder
		// tag; otherwise the holder is read back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.home_images, null);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.home_imageView);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Declared final so the click listener can read the item for this page.
		final CarBrandItem brandItem = bannerBeans.get(getRealPosition(position));
		
		// For types 1, 2 and 10, the title shows only when carId is non-empty. Other types always
		// hide it, which also resets the visibility a reused page may carry.
		if (type == 1 || type == 2||type==10) {
			String title = brandItem.getCarId();
			if (Util.isEmpty(title)) {
				holder.tvTitle.setVisibility(View.GONE);
			} else {
				holder.tvTitle.setVisibility(View.VISIBLE);
				holder.tvTitle.setText(title);
			}
		} else {
			holder.tvTitle.setVisibility(View.GONE);
		}
		
		// The brand name serves as the click target's link or id.
		final String link = brandItem.getBrandName();
		ImageLoader.getInstance().displayImage(brandItem.getBrandUrl(), holder.imageView);
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (Util.isEmpty(link)) {
					return;
				}
				// The CMHotItem gets the link as id, the banner image URL as url, a single space
				// as name, and carId as title.
				final CMHotItem cmHotItem = new CMHotItem();
				cmHotItem.setId(link);
				cmHotItem.setUrl(brandItem.getBrandUrl());
				cmHotItem.setName(" ");
				cmHotItem.setTitle(brandItem.getCarId());
				switch (type) {
				case 0:
					// Type 0 navigates only for links containing "http:".
					if (link.contains("http:")) {
						CMHotContentFragment fragment = CMHotContentFragment.getInstance();
						Bundle bundle = new Bundle();
						bundle.putSerializable("url", cmHotItem);
						fragment.setArguments(bundle);
						((MainActivity) context).switchContent(fragment, true);
					}
					break;
				case 1:
					if (!Util.isEmpty(link)&&context instanceof MainActivity) {
						final CMHotContentFragment fragment=CMHotContentFragment.getInstance();
						Bundle bundle = new Bundle();
						bundle.putSerializable("url", cmHotItem);
						fragment.setArguments(bundle);
						((MainActivity)context).switchContent(fragment, true);
					}
					break;
				case 2:
					if (!Util.isEmpty(link)&&context instanceof MainActivity) {
						final CMHotContentFragment fragment=CMHotContentFragment.getInstance();
						Bundle bundle = new Bundle();
						bundle.putSerializable("url", cmHotItem);
						fragment.setArguments(bundle);
						((MainActivity)context).switchContent(fragment, true);
					}
					break;
				// Type 10 passes the link as a plain string under "id" and does not use the
				// CMHotItem.
				case 10:
					if (context instanceof MainActivity) {
						final CMZhuantiDeatailsFragment fragment=CMZhuantiDeatailsFragment.getInstance();
						Bundle bundle=new Bundle();
						bundle.putString("id", link);
						fragment.setArguments(bundle);
						((MainActivity)context).switchContent(fragment, true);
					}
					break;
				default:
					break;
				}
			}
		});
		return convertView;
	}

	@Override
	public int getCount() {
		return bannerBeans.size();
	}

	/**
	 * Wraps the pager position onto the list, so with 4 items, position 9 reads item 1.
	 */
	protected int getRealPosition(int position) {
		return position % bannerBeans.size();
	}

	private static class ViewHolder {
		ImageView imageView;
		TextView tvTitle;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return null;
	}

	@Override
	public void startUpdate(View container) {

	}

	@Override
	public void finishUpdate(View container) {

	}

	/**
	 * No state is saved or restored, so pages are always rebuilt from the list.
	 */
	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {

	}

}
