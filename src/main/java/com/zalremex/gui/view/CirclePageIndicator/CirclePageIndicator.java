/*
 * Registers itself as the bound ViewPager's page change listener, tracks the selected page from
 * onPageSelected or setCurrentItem, and redraws; all three page callbacks are also forwarded to
 * the optional listener. onMeasure sizes the view for count dots of diameter 2 * radius with one
 * radius of gap between them, and onDraw places the dots on the same 3 * radius step. The dot
 * count is always read live from the pager's adapter.
 */
package com.zalremex.gui.view.CirclePageIndicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page of the bound ViewPager, the current page's dot filled. In loop mode
 * the pager position is taken modulo the adapter's count.
 */
public class CirclePageIndicator extends View implements PageIndicator {
	private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Dot radius of 3 dp in pixels, for example 6 px at density 2.
	 */
	private final float radius;
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private int currentPage;
	private boolean centered = true;
	private boolean inLoop;

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		radius = 3 * getResources().getDisplayMetrics().density;
		pagePaint.setColor(0x88FFFFFF);
		fillPaint.setColor(0xFFFFFFFF);
	}

	public void setCentered(boolean centered) {
		this.centered = centered;
		invalidate();
	}

	public void setInLoop(boolean inLoop) {
		this.inLoop = inLoop;
		invalidate();
	}

	private int getCount() {
		return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
	}

	@Override
	public void setViewPager(ViewPager view) {
		if (viewPager != null) {
			// Unregistering from the previous pager stops it from driving this indicator.
			viewPager.removeOnPageChangeListener(this);
		}
		viewPager = view;
		viewPager.addOnPageChangeListener(this);
		currentPage = view.getCurrentItem();
		requestLayout();
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		// Moves the pager and sets currentPage at once, without waiting for onPageSelected.
		viewPager.setCurrentItem(item);
		currentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		requestLayout();
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		invalidate();
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getCount();
		// Example with 4 dots of radius 6 and no padding: 4 * 12 for the dots plus 3 * 6 for the
		// gaps gives 66, plus 1 to cover truncation of the float sum.
		int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + Math.max(0, count - 1) * radius) + 1;
		int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius) + 1;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		if (count == 0) {
			return;
		}
		float step = 3 * radius;
		float left = getPaddingLeft() + radius;
		if (centered) {
			// Shifts the first centre by half the spare width; the dots span count * step -
			// radius, for example 4 * 18 - 6 = 66.
			left += (getWidth() - getPaddingLeft() - getPaddingRight() - (count * step - radius)) / 2;
		}
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		// In loop mode a position beyond the dot count wraps, so position 7 with 3 dots selects
		// dot 1; otherwise a page outside 0..count - 1 selects no dot.
		int selected = inLoop ? currentPage % count : currentPage;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(left + i * step, cy, radius, i == selected ? fillPaint : pagePaint);
		}
	}
}
