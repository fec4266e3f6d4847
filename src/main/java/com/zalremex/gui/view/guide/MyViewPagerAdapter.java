/*
 * Adds the list's view at a position to the container when the pager creates that page and removes
 * it again when the page is destroyed. Each view can therefore have only the pager as parent while
 * its page exists.
 */
package com.zalremex.gui.view.guide;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * One page per view of the given list. The list is kept, not copied, so pages added to it later
 * appear after notifyDataSetChanged().
 */
public class MyViewPagerAdapter extends PagerAdapter {
	private final List<View> views;

	public MyViewPagerAdapter(List<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page object is the view itself, so identity comparison finds it.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
