/*
 * populate instantiates every page of the adapter as a child, and onLayout places child i at i *
 * height, so the visible page is chosen purely by scrollY. Touches flow through
 * onInterceptTouchEvent and onTouchEvent: a mostly vertical move beyond the touch slop starts a
 * drag, later moves follow the finger clamped to the page range, and release picks a target page.
 * settleTo then animates to that page with the Scroller, stepping once per animation frame through
 * settleStep. The listener hears onPageScrolled for each new scroll position, onPageSelected when
 * currentItem changes, and each change between idle, dragging and settling.
 */
package com.zalremex.gui.view.guide;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pager whose pages are stacked vertically, each the size of the pager. A vertical drag moves the
 * pages; on release they settle on the next or previous page when the drag went past a quarter
 * page or was a fling, else back on the current one. All pages of the adapter are kept as children.
 */
public class VerticalViewPager extends ViewGroup {

	public interface OnPageChangeListener {
		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		void onPageSelected(int position);

		void onPageScrollStateChanged(int state);
	}

	/**
	 * Scroll states passed to onPageScrollStateChanged.
	 */
	private static final int SCROLL_STATE_IDLE = 0;
	private static final int SCROLL_STATE_DRAGGING = 1;
	private static final int SCROLL_STATE_SETTLING = 2;
	/**
	 * Length in milliseconds of the settle animation after release.
	 */
	private static final int SETTLE_DURATION = 300;

	private final Scroller scroller;
	private final int touchSlop;
	private final int minFlingVelocity;
	/**
	 * Any adapter change rebuilds all children and clamps currentItem into the new range.
	 */
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			populate();
		}
	};
	/**
	 * Each frame advances the scroller, scrolls to its y and reports it, then re-posts itself
	 * until the scroller finishes and the state returns to idle.
	 */
	private final Runnable settleStep = new Runnable() {
		@Override
		public void run() {
			if (scroller.computeScrollOffset()) {
				scrollTo(0, scroller.getCurrY());
				dispatchScrolled();
				if (!scroller.isFinished()) {
					ViewCompat.postOnAnimation(VerticalViewPager.this, this);
					return;
				}
			}
			setScrollState(SCROLL_STATE_IDLE);
		}
	};
	private PagerAdapter adapter;
	private OnPageChangeListener listener;
	private VelocityTracker velocityTracker;
	private int currentItem;
	private int scrollState = SCROLL_STATE_IDLE;
	/** Scroll position last passed to onPageScrolled, so each position is reported once. */
	private int reportedScrollY = -1;
	private boolean dragging;
	private float downX;
	private float downY;
	private float lastY;

	public VerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		// Four times the system minimum, so only a fast fling turns a page without passing the
		// quarter-page distance.
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
	}

	public void setAdapter(PagerAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		// A new adapter always starts on the first page.
		currentItem = 0;
		populate();
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		this.listener = listener;
	}

	private void populate() {
		// All children are removed and every page is instantiated again without destroyItem; pages
		// are added in order so child index equals position.
		removeAllViews();
		int count = getPageCount();
		if (count > 0) {
			adapter.startUpdate(this);
			for (int i = 0; i < count; i++) {
				adapter.instantiateItem(this, i);
			}
			adapter.finishUpdate(this);
		}
		// Clamps into the page range; with 0 pages, min(currentItem, -1) gives -1 and max gives 0.
		currentItem = Math.max(0, Math.min(currentItem, count - 1));
		// Before layout the height is 0, so this scrolls to 0; onSizeChanged reapplies currentItem
		// * height once the size is known.
		scrollTo(0, currentItem * getHeight());
	}

	private int getPageCount() {
		return adapter == null ? 0 : adapter.getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the size the parent offers and forces every page to exactly that size.
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidth, childHeight);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int height = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(0, i * height, r - l, (i + 1) * height);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A running settle aimed at the old height is dropped, and the scroll snaps to the current
		// page at the new height.
		scroller.forceFinished(true);
		scrollTo(0, currentItem * h);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			onDown(ev);
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging) {
			startDragIfMoved(ev);
		}
		// Intercepts only once a drag has started, so taps and horizontal moves still reach the
		// pages.
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			onDown(ev);
			// Claims the gesture only when there are pages to drag.
			return getPageCount() > 0;
		case MotionEvent.ACTION_MOVE:
			if (!dragging) {
				startDragIfMoved(ev);
			} else {
				dragTo(ev);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int target = currentItem;
			if (dragging && ev.getActionMasked() == MotionEvent.ACTION_UP) {
				dragTo(ev);
				velocityTracker.computeCurrentVelocity(1000);
				float velocity = velocityTracker.getYVelocity();
				// Distance past the current page's top: with height 800 on page 2, scrollY 1800
				// gives offset 200, exactly a quarter and not enough; 201, or an upward fling
				// faster than minFlingVelocity, targets page 3.
				int offset = getScrollY() - currentItem * getHeight();
				if (offset > getHeight() / 4 || velocity < -minFlingVelocity) {
					target++;
				} else if (offset < -getHeight() / 4 || velocity > minFlingVelocity) {
					target--;
				}
			}
			// The tracker is recycled at the end of every gesture and obtained again on the next
			// event.
			velocityTracker.recycle();
			velocityTracker = null;
			// A cancel leaves target as currentItem, so the drag settles back on the current page.
			if (dragging) {
				dragging = false;
				settleTo(target);
			}
			return true;
		default:
			return true;
		}
	}

	private void onDown(MotionEvent ev) {
		downX = ev.getX();
		downY = ev.getY();
		lastY = downY;
		dragging = false;
	}

	private void startDragIfMoved(MotionEvent ev) {
		float dy = ev.getY() - downY;
		// The move must pass the slop and be larger vertically than horizontally, so mostly
		// sideways swipes are left to the pages.
		if (getPageCount() > 0 && Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(ev.getX() - downX)) {
			dragging = true;
			scroller.forceFinished(true);
			removeCallbacks(settleStep);
			// Measuring from the down point makes the first drag step cover the whole movement
			// since touch down, slop included.
			lastY = downY;
			setScrollState(SCROLL_STATE_DRAGGING);
			if (getParent() != null) {
				// Stops parents such as scroll views from taking the rest of the gesture.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			dragTo(ev);
		}
	}

	private void dragTo(MotionEvent ev) {
		int max = (getPageCount() - 1) * getHeight();
		// Moving the finger up scrolls down; the result is clamped to 0 .. (count - 1) * height,
		// for example 0..1600 for 3 pages of 800.
		int y = (int) Math.max(0, Math.min(max, getScrollY() + lastY - ev.getY()));
		lastY = ev.getY();
		scrollTo(0, y);
		dispatchScrolled();
	}

	private void settleTo(int item) {
		// Clamping makes a flick past the first or last page settle on that page.
		item = Math.max(0, Math.min(item, getPageCount() - 1));
		if (item != currentItem) {
			currentItem = item;
			if (listener != null) {
				listener.onPageSelected(item);
			}
		}
		int dy = item * getHeight() - getScrollY();
		// Already in place: report the position and go idle directly, with no animation.
		if (dy == 0) {
			dispatchScrolled();
			setScrollState(SCROLL_STATE_IDLE);
			return;
		}
		setScrollState(SCROLL_STATE_SETTLING);
		scroller.startScroll(0, getScrollY(), 0, dy, SETTLE_DURATION);
		ViewCompat.postOnAnimation(this, settleStep);
	}

	private void dispatchScrolled() {
		int height = getHeight();
		// Skips a repeat of the last reported scrollY and a zero height, which would divide by
		// zero below.
		if (listener == null || height == 0 || getScrollY() == reportedScrollY) {
			return;
		}
		reportedScrollY = getScrollY();
		// scrollY 1000 with height 800 gives position 1, pixels 200 and offset 0.25.
		int position = getScrollY() / height;
		int pixels = getScrollY() - position * height;
		listener.onPageScrolled(position, (float) pixels / height, pixels);
	}

	private void setScrollState(int state) {
		// The listener hears only real state changes.
		if (scrollState != state) {
			scrollState = state;
			if (listener != null) {
				listener.onPageScrollStateChanged(state);
			}
		}
	}
}
