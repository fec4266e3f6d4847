/*
 * Lays out a left panel under a content panel that is inset by a fixed left strip, and lets the
 * content be dragged, flung or slid in code fully to the right to uncover the left panel, then
 * slid back. Position lives entirely in the content group's horizontal scroll: 0 means covering,
 * minus its width means pushed out to the right. onInterceptTouchEvent decides per gesture whether
 * to take touches from the children, and the base class hooks onMyScroll, onMyFling and onEndDrag
 * move and snap the content. Each slide sets the final scroll at once, then plays a short
 * translate animation on the content view to cover the jump.
 */
package com.zalremex.gui.view.slideview;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import com.zalremex.gui.R;
import com.zalremex.gui.utils.DisplayUtil;

public class FlipperLayout extends CMBaseView {

	public final String TAG = FlipperLayout.class.getSimpleName();

	private Activity activity;
	private ViewGroup contentViewGroup;

	private View content;
	private View slidLefteview;
	private ViewGroup slideLeftGroup;

	private boolean needScrollRight;
	/**
	 * Starts as 70 in dip and is converted to pixels once in initView; it is both the content
	 * group's left offset and the boundary isMyArea tests touches against.
	 */
	private int LeftWidth = 70;

	private View.OnClickListener nullClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};
	/**
	 * Per-gesture decision read by onInterceptTouchEvent: -1 means undecided and is reset on each
	 * down.
	 */
	private int startScroll = -1;


	public FlipperLayout(Context context) {
		super(context);
		// The context must be an Activity, because inflation goes through it; any other context
		// throws ClassCastException here.
		activity = (Activity) context;
		initView();
	}

	public FlipperLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (Activity) context;
		initView();
	}

	private void initView() {
		LeftWidth = DisplayUtil.dip2px(LeftWidth, getContext());
		// Holds at most one child, since addView replaces the previous one; each child is laid out
		// at the group's origin at its measured size.
		slideLeftGroup = new ViewGroup(getContext()) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				int childCont = this.getChildCount();
				if (childCont >= 1) {
					for (int i = 0; i < childCont; i++) {
						final View view = this.getChildAt(i);
						view.measure(widthMeasureSpec, heightMeasureSpec);
					}
				}
			}

			@Override
			protected void onLayout(boolean changed, int l, int t, int r, int b) {
				int childCont = this.getChildCount();
				if (childCont >= 1) {
					for (int i = 0; i < childCont; i++) {
						final View view = this.getChildAt(i);
						view.layout(0, 0, view.getMeasuredWidth(),
								view.getMeasuredHeight());
					}
				}
			}

			@Override
			public void addView(View child) {
				slideLeftGroup.removeAllViews();
				super.addView(child);
				slidLefteview = child;
			}
		};
		// Also keeps a single child; adding one sets needScrollRight, so the new content starts
		// slid fully to the right after the next layout.
		contentViewGroup = new ViewGroup(getContext()) {

			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

				int childCont = this.getChildCount();
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				if (childCont >= 1) {
					for (int i = 0; i < childCont; i++) {
						final View view = this.getChildAt(i);
						view.measure(widthMeasureSpec, heightMeasureSpec);
					}
				}
			}

			@Override
			protected void onLayout(boolean changed, int l, int t, int r, int b) {

				int childCont = this.getChildCount();
				if (childCont >= 1) {
					for (int i = 0; i < childCont; i++) {
						final View view = this.getChildAt(i);
						view.layout(0, 0, view.getMeasuredWidth(),
								view.getMeasuredHeight());
					}
					// The scroll needs the group's own width, which is only set once layout() has
					// assigned its frame, so it is applied here rather than in addView; clearing
					// the flag lets later layouts keep the user's position.
					if (needScrollRight) {
						contentViewGroup.scrollTo(-contentViewGroup.getWidth(),
								0);
						needScrollRight = false;
					}
				}
			}

			@Override
			public void addView(View child) {
				contentViewGroup.removeAllViews();
				super.addView(child);
				content = child;
				needScrollRight = true;
			}
		};

		removeAllViews();
		// The left group is added first so it is drawn beneath the content group.
		addView(slideLeftGroup);
		addView(contentViewGroup);

		contentViewGroup.setId(R.id.xinwenContentView);
		slideLeftGroup.setId(R.id.xinwenleftView);
	}

	public int getContentGroupID() {
		return R.id.xinwenContentView;
	}

	public ViewGroup getContentGroupView() {
		return contentViewGroup;
	}

	public View getContentView() {
		return content;
	}

	public int getSlideLeftGroupID() {
		return R.id.xinwenleftView;
	}

	public View getSlideLeftViewContent() {
		return slidLefteview;
	}

	public void addContent(int layout_ContentId) {
		View content = activity.getLayoutInflater().inflate(layout_ContentId,
				contentViewGroup, false);
		contentViewGroup.addView(content);
	}

	public void addSlideLeftView(int layout_slideId) {
		View slide = activity.getLayoutInflater().inflate(layout_slideId,
				slideLeftGroup, false);
		slideLeftGroup.addView(slide);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int w = getMeasuredWidth();
		int h = getMeasuredHeight();

		// The left group gets the full parent spec, so it spans the whole width behind the
		// content.
		slideLeftGroup.measure(widthMeasureSpec, heightMeasureSpec);

		// Content pushed right by more than a third of the width is finished off to the
		// fully-right position, e.g. width 600 and scrollX -250: 250 > 200, so slideMoveRight
		// runs.
		int curr = contentViewGroup.getScrollX();
		if (-curr > (w / 3)) {
			slideMoveRight();
		}

		contentViewGroup.measure(MeasureSpec.makeMeasureSpec(w - LeftWidth,
				MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h,
				MeasureSpec.EXACTLY));

	}

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        contentViewGroup.layout(LeftWidth, 0,
                LeftWidth + contentViewGroup.getMeasuredWidth(),
                contentViewGroup.getMeasuredHeight());
        slideLeftGroup.layout(0, 0, slideLeftGroup.getMeasuredWidth(),
                slideLeftGroup.getMeasuredHeight());
    }

    private final int degree = 50;

    private boolean canMove;
    private MotionEvent downEvent;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// Children always receive the event, and returning true keeps the rest of every gesture
		// coming here; a copy of each down is kept for the angle test in onInterceptTouchEvent and
		// the area test in onMyScroll.
		super.dispatchTouchEvent(ev);
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downEvent = MotionEvent.obtain(ev);
		}
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean ret = false;
		int curr = contentViewGroup.getScrollX();
		curr = -curr;
		// Once the content is fully slid right, nothing is intercepted.
		if (curr >= contentViewGroup.getWidth()) {
			canMove = false;
		} else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// Only downs at or to the right of the left strip may start a drag.
			canMove = isMyArea(ev);
			startScroll = -1;
			downEvent = MotionEvent.obtain(ev);
		} else if (canMove) {
			// startScroll: 2 = steep gesture taken over here, 1 = flat gesture left to children
			if (startScroll == 2) {
				ret = true;
			} else if (startScroll == 1) {
				ret = false;
			} else {
				if (ev.getAction() == MotionEvent.ACTION_MOVE) {
					float xDiff = Math.abs(downEvent.getX() - ev.getX());
					float yDiff = Math.abs(downEvent.getY() - ev.getY());
					// On the first move the angle from vertical decides, e.g. xDiff 30 and yDiff
					// 10 give atan(3) ≈ 71°, above 50, so the gesture is taken; a steeper move is
					// left to the children for the rest of the gesture.
					if (getDegree(xDiff, yDiff) > degree) {
						startScroll = 2;
						ret = true;
					} else {
						startScroll = 1;
						canMove = false;
						ret = false;
					}
				} else {
					// Events other than a move, arriving before the decision, are intercepted.
					ret = true;
				}
			}
		}
		return ret;
	}

	@Override
	public boolean onMyDown(MotionEvent e) {

		downEvent = MotionEvent.obtain(e);
		return super.onMyDown(e);
	}

	private boolean isMyArea(MotionEvent ev) {
		boolean ret = false;
		if (ev != null) {
			float x = ev.getX();
			if (x < LeftWidth) {
				ret = false;
			} else {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Whole degrees between the movement and the vertical axis: 0 for straight vertical, 90 for
	 * horizontal; absY of 0 gives atan of infinity, so 90, and both 0 give NaN, which the int cast
	 * turns into 0.
	 */
	private int getDegree(float absX, float absY) {
		int degree = (int) (Math.atan(absX / absY) * 180 / Math.PI);
		return degree;
	}

	@Override
	public boolean onMyScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

        // A gesture that began in the left strip, or with no recorded down, and whose step is at
        // most 50 degrees from vertical slides the content fully right instead of dragging; the
        // distances here are signed, so a mixed-sign step yields a negative angle.
        if ((!isMyArea(downEvent)) && getDegree(distanceX, distanceY) <= degree) {
            slideMoveRight();
            return false;
        } else if (canMove) {
            setScrollingCacheEnabled(true);
            // The scroll at the start of the drag is captured once, so each step offsets that base
            // by the finger's total travel from e1.
            if (!mIsDragging) {
                mCurrentOffset = contentViewGroup.getScrollX();
                mIsDragging = true;
            }
            float currentScrollDelta = e1.getX() - e2.getX();
            float fscrollOffset = currentScrollDelta;
            // E.g. base 0 and a finger 120 px right of e1 give 0 + (-120), so scrollTo(-120);
            // positive results are clamped to 0, so the content never moves left of its resting
            // place.
            int scrollOffset = Math.round(mCurrentOffset + fscrollOffset);
            if (scrollOffset > 0) {
                scrollOffset = 0;
            }
            contentViewGroup.scrollTo(scrollOffset, 0);
            return super.onMyScroll(e1, e2, distanceX, distanceY);
        } else {
            return false;
        }
	}

	@Override
	public boolean onMyFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (!canMove) {
			return false;
		}
		float yoffset = Math.abs(e1.getY() - e2.getY());
		float xoffset = Math.abs(e1.getX() - e2.getX());
		// A fling slides fully right only if it travelled under 250 px vertically, more than 50
		// degrees from vertical and more than 50 px to the right, with horizontal velocity above
		// 100.
		if (yoffset <= 250 && getDegree(xoffset, yoffset) > degree
				&& e2.getX() - e1.getX() > 50 && Math.abs(velocityX) > 100) {
			slideMoveRight();
		}
		return true;
	}

	@Override
	protected void onEndDrag(MotionEvent ev) {
		super.onEndDrag(ev);

		mIsDragging = false;

		int curr = contentViewGroup.getScrollX();
		// Snaps to the nearer end: width 400 gives half -200, so scrollX -150 returns to 0
		// animating from 150, while -250 goes to -400 with from = -(400 - 250) = -150.
		int half = -contentViewGroup.getWidth() / 2;

		boolean needleft = (curr > half) ? true : false;
		int from = -curr, to;

		if (needleft) {
			to = 0;
			contentViewGroup.scrollTo(0, 0);
		} else {
			from = -(contentViewGroup.getWidth() - from);
			to = 0;
			contentViewGroup.scrollTo(-contentViewGroup.getWidth(), 0);
		}
		moveAnimation(from, to);
	}

	private boolean isRight() {
		int curr = contentViewGroup.getScrollX();
		return curr == 0 ? false : true;
	}

	public void slideMoveLeft() {
		int curr = contentViewGroup.getScrollX();
		// Jumps to 0 and animates from the old offset, e.g. scrollX -100 translates the content
		// from 100 to 0.
		if (curr != 0) {
			int from = -curr, to;
			to = 0;
			contentViewGroup.scrollTo(0, 0);
			moveAnimation(from, to);
		}

	}

	public void slideMoveRight() {

		int curr = contentViewGroup.getScrollX();
		int from = -curr, to;
		// Runs only if not already fully right, e.g. width 400 and scrollX -100: the scroll jumps
		// to -400 and the content is translated from -300 to 0, so it visibly travels from 100 to
		// 400.
		if (from < contentViewGroup.getWidth()) {
			to = 0;
			from = -(contentViewGroup.getWidth() - from);
			contentViewGroup.scrollTo(-contentViewGroup.getWidth(), 0);
			moveAnimation(from, to);
		}

	}

    /**
     * Translates the content view from `from` to `to` over 100 ms with deceleration, relative to
     * the scroll already set, and drops the translation at the end; nothing happens while no
     * content view exists. Clearing canMove stops the current gesture from dragging further.
     */
    private void moveAnimation(int from, int to) {
        if (content != null) {
            content.clearAnimation();
            Animation anim = new TranslateAnimation(from, to, 0.0f, 0.0f);
            anim.setDuration(100);
            anim.setFillAfter(false);
            anim.setInterpolator(new DecelerateInterpolator());
            content.startAnimation(anim);
            contentViewGroup.getScrollX();
            canMove = false;
        }
    }


}
