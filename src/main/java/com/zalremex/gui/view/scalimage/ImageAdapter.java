/*
 * Builds one pager page per image URL, each holding a zoomable photo view, a progress bar and a
 * second layout. Every page shares one set of Universal Image Loader display options, built once
 * in the constructor. Loading runs asynchronously, and its callbacks switch the page between a
 * "loading" state (bar shown) and a "done" state (layout shown). Tapping a photo dismisses the
 * owning ImagePagerView, which creates this adapter and passes itself in.
 */
package com.zalremex.gui.view.scalimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zalremex.gui.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public class ImageAdapter extends PagerAdapter{

	private List<String> imageUrlList;
	private Context context;
	private DisplayImageOptions options = null;
	private LayoutInflater inflater;
	private ImagePagerView imagePagerView;
	
	public ImageAdapter(Context context,List<String> imageUrlList,ImagePagerView imagePagerView){
		this.context = context;
		this.imageUrlList = imageUrlList;
		this.imagePagerView = imagePagerView;
		// Built once and reused for every page: an empty URI or a failed load shows
		// border_thumbnail, IN_SAMPLE_INT downsamples by a whole-number factor, and RGB_565 stores
		// 2 bytes per pixel instead of 4. Results are cached both in memory and on disk.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.border_thumbnail)
		.showImageOnFail(R.drawable.border_thumbnail)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return imageUrlList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the inflated page view itself as its key object, so identity
		// with that view is the match.
		return view.equals(object);
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
	    ((ViewPager) container).removeView((View) object);
	}
	
	@Override
	public Object instantiateItem(final ViewGroup container, int position) {
		// Inflated without a parent; the page is attached to the container at the end of this
		// method.
		View view = inflater.inflate(R.layout.cm_show_image, null);
		final PhotoView imageView = (PhotoView)view.findViewById(R.id.imag);
		final ProgressBar bar = (ProgressBar) view.findViewById(R.id.cmBar);
		final View layout = view.findViewById(R.id.cmLinerlayout);
		// While loading, the bar is shown and the layout hidden. Failure, completion and
		// cancellation each reverse that, and failure also shows a short toast.
		ImageLoader.getInstance().displayImage(imageUrlList.get(position), imageView,options,new ImageLoadingListener(){
			@Override
			public void onLoadingStarted(String imageUri, View loadedView) {
				layout.setVisibility(View.GONE);
				bar.setVisibility(View.VISIBLE);
			}
			@Override
			public void onLoadingFailed(String imageUri, View loadedView, FailReason failReason) {
				bar.setVisibility(View.GONE);
				layout.setVisibility(View.VISIBLE);
				Toast.makeText(context, "load failed,please try again", Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onLoadingComplete(String imageUri, View loadedView, Bitmap loadedImage) {
				layout.setVisibility(View.VISIBLE);
				bar.setVisibility(View.GONE);
			}
			@Override
			public void onLoadingCancelled(String imageUri, View loadedView) {
				layout.setVisibility(View.VISIBLE);
				bar.setVisibility(View.GONE);
			}
		});
		imageView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener(){
			@Override
			public void onViewTap(View view, float x, float y) {
				// The constructor accepts any ImagePagerView reference, including null, in which
				// case a tap does nothing.
				if(imagePagerView != null){
					imagePagerView.dismiss();
				}
			}
		});
		((ViewPager) container).addView(view, 0);
		// The returned view is the key that isViewFromObject compares with and that destroyItem
		// later removes.
		return view;
	}

}
