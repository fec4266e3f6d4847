/*
 * Replaces the height measure spec in onMeasure so the list measures and shows every row at once.
 */
package com.zalremex.gui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that takes the height of all its rows, for use inside a list or scroll view.
 */
public class CMListView extends ListView {

	public CMListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Integer.MAX_VALUE >> 2 is the largest size that fits a measure spec's size bits; AT_MOST
		// with it lets the list grow to the full height of its rows instead of scrolling.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
