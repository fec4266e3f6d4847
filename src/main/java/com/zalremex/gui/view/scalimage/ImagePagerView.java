/*
 * Shows a list of image URLs as a swipeable pager inside a dialog using the image_dialog style.
 * The dialog passes itself to the adapter so that tapping an image closes it.
 */
package com.zalremex.gui.view.scalimage;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.view.ViewPager;

import com.zalremex.gui.R;

import java.util.List;

public class ImagePagerView extends Dialog{

	private List<String> imageUrlList;
	private Context context;
	
	public ImagePagerView(Context context,List<String> imageUrlList) {
		super(context,R.style.image_dialog);
		this.context = context;
		this.imageUrlList = imageUrlList;
		setContentView(R.layout.cm_imageviewpager);
		init();
	}
	
	private void init(){
		// This must run after setContentView, because findViewById only sees the inflated content.
		ViewPager viewPager = (ViewPager)findViewById(R.id.imageDialog);
		ImageAdapter adapter = new ImageAdapter(context,imageUrlList,this);
		viewPager.setAdapter(adapter);
	}
}
