/*
 * A ViewGroup base class that feeds every touch event through a GestureDetector into overridable
 * onMy* hooks and runs programmatic scrolling with a Scroller. smoothScrollTo starts a linear
 * scroll. Each redraw, computeScroll advances the scroll position, and once the scroller finishes,
 * completeScroll snaps to the final X and calls scrollFinish. The static display density is read
 * once per process, from the first instance whose context is an Activity. Subclasses add behaviour
 * through ScrollStart, scrollFinish, onEndDrag and the gesture hooks, and must lay out their own
 * children.
 */
package com.zalremex.gui.view.slideview;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

import com.zalremex.gui.utils.CMLog;
import com.zalremex.gui.utils.DisplayUtil;

/**
 * 带手势识别和平滑滚动的基础视图。
 */
public class CMBaseView extends ViewGroup {
	protected String TAG;
	protected static boolean isLANDSCAPE;

	static DisplayMetrics dm = null;
	/**
	 * Shared by all instances. Zero means "not read yet", so only the first initBaseView call
	 * queries the display.
	 */
	static public float scale = 0;

	/** 记录当前应用的宽度和高度 */
	protected static int displayWidth, displayHeight;

	protected int mChildWidthMeasureSpec;
	protected int mChildHeightMeasureSpec;
	protected GestureDetector mGestureDetector;
	protected MotionEvent firstEvent;
	protected int leftwidht;

	public static int anchorLeft1 = 100;
	public static int anchorLeft2 = 200;
	protected static int anchorTitleHeight = 50;
	protected static int anchorTitleButtonRight = 68;
	protected int duration = 450;
	
	private Animation TranslateAnimation;

	public CMBaseView(Context context) {
		super(context);
		initBaseView();
	}

	public CMBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initBaseView();
	}

	private void initBaseView() {
		// Each detected gesture is routed through FlingGestureDetector to the onMy* hooks.
		mGestureDetector = new GestureDetector(new FlingGestureDetector());

		mBounceInterpolater = new BounceInterpolator();
		mDecelerateInterpolater = new DecelerateInterpolator();
		// A factor of 0.8 makes the speed-up gentler than the default factor of 1.0.
		mAccelerateInterpolator = new AccelerateInterpolator(0.8f);
		mIinearInterpolator = new LinearInterpolator();
		
		mIinearScroller = new Scroller(getContext());
		mAccelerateScroller = new Scroller(getContext(),mAccelerateInterpolator);
		mDeceleraScroller = new Scroller(getContext(),mDecelerateInterpolater);
		
		// The accelerating scroller is the default, but smoothScrollTo replaces it with the linear
		// one.
		mScroller = mAccelerateScroller;

		currentDimensionIndex = DisplayUtil.getPhysicalDimensions(getContext());
		// 初始化显示参数
		if (scale == 0) {
			dm = new DisplayMetrics();
			// The context must be an Activity here; any other context makes this cast throw
			// ClassCastException.
			Activity activity = (Activity) getContext();
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			// Density converts dp to pixels; for example, 1.5 means 1 dp is 1.5 px.
			scale = dm.density;
			int widthPixels = dm.widthPixels;
			int heightPixels = dm.heightPixels;
		}
	}

	protected final int swipe_min_distance = 50;
	protected final int swipe_max_off_path = 250;
	protected final int swipe_threshold_veloicty = 100;
	protected int currentDimensionIndex;

	public static final int PhysicalDimensions_Big = 0;
	public static final int PhysicalDimensions_Middle = 1;
	public static final int PhysicalDimensions_Small = 2;

	protected int galleryShdowWidth = 11;
	protected int galldryTosRadio = 3;
	protected int backgroundTopPadding = 48;

	protected float mLastMotionX;
	protected float mLastMotionY;

	protected int mAnimationDuration = 600;
	float mCurrentOffset;

	protected float mSnapBorderRatio = (float) .5;

	protected boolean mIsDragging = false;

	protected int mViewPaddingWidth = 0;
	public long mScrollTimestamp = 0;
	/**
	 * In int arithmetic, -0 is plain 0.
	 */
	protected static final int NoDirection = -0;
	protected static final int LeftDirection = 1;
	protected static final int RightDirection = -1;
	protected int mFlingDirection = NoDirection;

	// Imp 转到一个View。
	public boolean smoothScrollTo(int x, int y) {
		// With no children there is nothing to scroll, so the method returns false without
		// starting a scroll.
		if (getChildCount() == 0) {
			// Nothing to do.
			setScrollingCacheEnabled(false);
			return false;
		}
		int sx = getScrollX();
		int sy = getScrollY();
		int dx = x - sx;
		int dy = y - sy;
		// This is set before the zero-distance check so that completeScroll, which acts only while
		// mScrolling is true, still runs its cleanup and scrollFinish.
		mScrolling = true;
		if (dx == 0 && dy == 0) {
			completeScroll();
			return false;
		}
		// Now initiate the scroll.
		mScroller = mIinearScroller;
		ScrollStart();
		setScrollingCacheEnabled(true);
		// For example, going from scrollX 0 to x 300 gives dx 300, covered over duration, which is
		// 450 ms by default.
		mScroller.startScroll(sx, sy, dx, dy, duration);
		// The redraw triggers computeScroll, which drives the scroll frame by frame.
		invalidate();
		return true;
	}

	protected void ScrollStart() {
		
	}
	
	protected void scrollFinish(){
		
	}

	public void endScroll() {
		mCurrentOffset = 0.0f;
		mScrollTimestamp = 0;
	}
	
	@Override
	public void computeScroll() {
		CMLog.i(TAG, "computeScroll: finished=" + mScroller.isFinished());
		// Each frame updates the position, calls scrollTo only if the position moved, and posts
		// another redraw. Once the scroller has finished, cleanup runs.
		if (!mScroller.isFinished()) {
			if (mScroller.computeScrollOffset()) {
				CMLog.i(TAG, "computeScroll: still scrolling");
				int oldX = getScrollX();
				int oldY = getScrollY();
				int x = mScroller.getCurrX();
				int y = mScroller.getCurrY();

				if (oldX != x || oldY != y) {
					scrollTo(x, y);
				}
				// Keep on drawing until the animation has finished.
				postInvalidate();
			}
		} else {
			// Done with scroll, clean up state.
			completeScroll();
		}
	}

	public boolean mScrolling;
	public Scroller mScroller;
	protected Interpolator mCycleInterpolator;
	protected boolean mScrollingCacheEnabled;
	protected Interpolator mBounceInterpolater;
	protected Interpolator mDecelerateInterpolater;
	protected Interpolator mAccelerateInterpolator;
	protected Scroller mAccelerateScroller;
	protected Scroller mDeceleraScroller;
	protected Scroller mIinearScroller;
	protected Interpolator mIinearInterpolator;

	/**
	 * The mScrolling guard makes cleanup run once per scroll. abortAnimation jumps the scroller to
	 * its end point, so getCurrX returns the target. Y counts as 0 on both sides, so only an X
	 * change triggers scrollTo, and that call also resets Y to 0.
	 */
	protected void completeScroll() {
		if (mScrolling) {
			mScrolling = false;
			setScrollingCacheEnabled(false);
			mScroller.abortAnimation();
			final int oldX = getScrollX();
			final int oldY = 0;
			final int x = mScroller.getCurrX();
			final int y = 0;
			if (oldX != x || oldY != y) {
				scrollTo(x, y);
			}
			scrollFinish();
			postInvalidate();
		}
	}

	protected void setScrollingCacheEnabled(boolean enabled) {
		if (mScrollingCacheEnabled != enabled) {
			mScrollingCacheEnabled = enabled;
		}
	}

	protected static final boolean USE_CACHE = false;
	protected static int needOFFSETPath = 0;

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		final int action = event.getAction();
		// The detector sees every event that reaches this group before the children do, so the
		// hooks fire even when a child handles the touch. The detector's return value is ignored.
		mGestureDetector.onTouchEvent(event);

		// This runs after the detector has processed the event, so an onMyFling from the same UP
		// event comes before onEndDrag.
		if (action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_CANCEL) {
			onEndDrag(event);
		}
		return super.dispatchTouchEvent(event);
	}

	protected void onEndDrag(MotionEvent event) {
	}

	/** 内部类 继承SimpleOnGestureListener,用来辅助手势识别。 */
	private class FlingGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return CMBaseView.this.onMyDown(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return CMBaseView.this.onMyFling(e1, e2, velocityX, velocityY);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return CMBaseView.this.onMyScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public void onLongPress(MotionEvent e) {
			CMBaseView.this.onMyLongPress(e);
		}

		@Override
		public void onShowPress(MotionEvent e) {
			CMBaseView.this.onMyShowPress(e);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return CMBaseView.this.onMySingleTapUp(e);
		}
	}

	public boolean onMyDown(MotionEvent e) {
		return true;
	}

	public boolean onMyScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return true;
	}

	/**
	 * The default is no fling handling.
	 */
	public boolean onMyFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	public void onMyLongPress(MotionEvent e) {
	}

	public void onMyShowPress(MotionEvent e) {
	}

	public boolean onMySingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * These static fields are shared by every instance and start at 0.
	 */
	protected static int left_space = 0;
	protected static int right_space = 0;
	protected static int mGalleryWidth = 0;

	/**
	 * This class positions no children; each subclass has to lay them out itself.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}
	
}
