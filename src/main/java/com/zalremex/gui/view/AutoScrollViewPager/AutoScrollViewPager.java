/*
 * Drives auto-advance with a Handler message loop: startAutoScroll sets the flag and queues one
 * delayed message, and each handled message advances one page and queues the next.
 * sendScrollMessage always removes before posting, so at most one message is ever pending. The
 * loop runs only while the view is attached to a window: attaching restarts it and detaching drops
 * the pending message. Auto-advance slows its animation by setting the factor on the swapped-in
 * FactorScroller just around setCurrentItem. dispatchTouchEvent pauses the loop on touch down,
 * resumes it on up or cancel, and applies the slide border mode to swipes at either end.
 */
package com.zalremex.gui.view.AutoScrollViewPager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * ViewPager that moves to the next page every interval (wrapping to the first page), slowed down
 * by the duration factor. Touching it pauses the timer when setStopScrollWhenTouch(true).
 * Slide border mode says what a swipe past the first or last page does: 0 nothing, 1 wrap to the
 * other end, 2 let the parent view take the swipe.
 */
public class AutoScrollViewPager extends ViewPager {
	/**
	 * Compared with slideBorderMode; the default value 0 matches neither constant, so neither
	 * border branch runs.
	 */
	private static final int SLIDE_BORDER_MODE_CYCLE = 1;
	private static final int SLIDE_BORDER_MODE_TO_PARENT = 2;
	private static final int MSG_SCROLL = 0;

	private long interval = 1500;
	private double autoScrollDurationFactor = 1.0;
	private int slideBorderMode;
	private boolean stopScrollWhenTouch = true;
	private boolean autoScroll;
	private boolean stoppedByTouch;
	private float downX;
	private final int touchSlop;
	private FactorScroller scroller;

	/**
	 * Handles every MSG_SCROLL by advancing one page and queuing the next, so the timer repeats
	 * until stopAutoScroll or detaching removes the pending message.
	 */
	private final Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			scrollOnce();
			sendScrollMessage();
			return true;
		}
	});

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Distance a drag must pass before dispatchTouchEvent counts a swipe at the first or last
		// page as past the border.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		try {
			// ViewPager keeps its page-change scroller private; swap in one whose duration can be scaled.
			Field field = ViewPager.class.getDeclaredField("mScroller");
			field.setAccessible(true);
			scroller = new FactorScroller(context);
			field.set(this, scroller);
		} catch (Exception e) {
			// If the field can't be replaced, scroller stays null and setScrollFactor does
			// nothing, so auto-advance animates at the normal speed.
			scroller = null;
		}
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public void setAutoScrollDurationFactor(double factor) {
		this.autoScrollDurationFactor = factor;
	}

	public void setSlideBorderMode(int slideBorderMode) {
		this.slideBorderMode = slideBorderMode;
	}

	public void setStopScrollWhenTouch(boolean stopScrollWhenTouch) {
		this.stopScrollWhenTouch = stopScrollWhenTouch;
	}

	public void startAutoScroll() {
		autoScroll = true;
		sendScrollMessage();
	}

	public void stopAutoScroll() {
		autoScroll = false;
		handler.removeMessages(MSG_SCROLL);
	}

	private void sendScrollMessage() {
		// Removing first keeps a single pending message even when this runs twice in a row, as
		// from both startAutoScroll and onAttachedToWindow.
		handler.removeMessages(MSG_SCROLL);
		// A null window token means the view is not attached; onAttachedToWindow calls this again,
		// so the loop starts then.
		if (autoScroll && getWindowToken() != null) {
			handler.sendEmptyMessageDelayed(MSG_SCROLL, interval);
		}
	}

	private void scrollOnce() {
		PagerAdapter adapter = getAdapter();
		int count = adapter == null ? 0 : adapter.getCount();
		// With 0 or 1 pages there is nothing to advance to; the modulo wraps, so with 4 pages item
		// 3 goes to (3 + 1) % 4 = 0.
		if (count > 1) {
			// The factor is raised only for this setCurrentItem call and put back to 1 right
			// after, so user swipes keep the normal duration.
			setScrollFactor(autoScrollDurationFactor);
			setCurrentItem((getCurrentItem() + 1) % count, true);
			setScrollFactor(1);
		}
	}

	private void setScrollFactor(double factor) {
		if (scroller != null) {
			scroller.factor = factor;
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		sendScrollMessage();
	}

	@Override
	protected void onDetachedFromWindow() {
		// The pending message is dropped before detaching, while autoScroll stays true, so
		// reattaching resumes the loop.
		handler.removeMessages(MSG_SCROLL);
		super.onDetachedFromWindow();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			// stoppedByTouch marks a pause caused by the touch itself; only then does the matching
			// up or cancel restart the timer, and a stop made by the caller stays in force.
			if (stopScrollWhenTouch && autoScroll) {
				stoppedByTouch = true;
				stopAutoScroll();
			}
		}
		PagerAdapter adapter = getAdapter();
		int count = adapter == null ? 0 : adapter.getCount();
		int current = getCurrentItem();
		float dx = ev.getX() - downX;
		// True on the first page for a rightward drag beyond touchSlop, or on the last page for a
		// leftward one; with touchSlop 8 on page 0, dx 12 counts and dx 5 does not. It is
		// recomputed on every event from downX.
		boolean pastBorder = (current == 0 && dx > touchSlop) || (current == count - 1 && dx < -touchSlop);
		ViewParent parent = getParent();
		if (slideBorderMode == SLIDE_BORDER_MODE_TO_PARENT && pastBorder && parent != null) {
			// Letting the parent intercept again hands the rest of the swipe to it instead of the
			// pager.
			parent.requestDisallowInterceptTouchEvent(false);
		}
		boolean handled = super.dispatchTouchEvent(ev);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// Cycle mode jumps on release to the opposite end: from page 0 to count - 1, or from
			// the last page to 0.
			if (action == MotionEvent.ACTION_UP && slideBorderMode == SLIDE_BORDER_MODE_CYCLE && pastBorder && count > 1) {
				setCurrentItem(current == 0 ? count - 1 : 0, true);
			}
			if (stoppedByTouch) {
				stoppedByTouch = false;
				startAutoScroll();
			}
		}
		return handled;
	}

	private static class FactorScroller extends Scroller {
		/**
		 * Quintic ease-out: after shifting t by -1, t = 0 gives 0, t = 0.5 gives 1 - 0.03125 =
		 * 0.96875 and t = 1 gives 1, so most of the motion happens early.
		 */
		private static final Interpolator INTERPOLATOR = new Interpolator() {
			@Override
			public float getInterpolation(float t) {
				t -= 1.0f;
				return t * t * t * t * t + 1.0f;
			}
		};
		/**
		 * Multiplier on every scroll duration; the pager sets it directly through setScrollFactor.
		 */
		double factor = 1;

		FactorScroller(Context context) {
			super(context, INTERPOLATOR);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
			// Every scroll the pager starts passes through here, so a factor of 2.0 turns 300 ms
			// into 600 ms; the cast truncates fractions.
			super.startScroll(startX, startY, dx, dy, (int) (duration * factor));
		}
	}
}
