/*
 * Stacks a full-size content group with a bottom panel whose height comes from its own child, and
 * in the draggable mode lets the panel be dragged vertically and snapped shown or hidden. The
 * panel's vertical scroll holds its state: 0 shows it in place, and -slideViewHeight shifts its
 * content fully out of sight below. Slide_Type, set by addSlideView, picks the behaviour:
 * Slide_bottom shrinks the content by the panel height in onMeasure, Slide_flowUpMove enables
 * dragging in onMyScroll, tap-to-restore and snapping in onEndDrag, and other types leave drags
 * without effect. Each snap sets the final scroll and animates a translation to hide the jump.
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

public class SlideViewGroup extends CMBaseView {

	/**
	 * Values for Slide_Type: 10 overlays the panel on full-height content, 20 makes it draggable,
	 * 30 places it below shortened content.
	 */
	public final static int Slide_flowUp = 10;
	public final static int Slide_flowUpMove = 20;
	public final static int Slide_bottom = 30;


	private Activity activity;
	private ViewGroup contentViewGroup;
	private View content;
	private ViewGroup slideGroupBottom;
	private View slideviewBottom;
	/**
	 * The panel's measured height, refreshed in each onMeasure; it bounds the drag range and sets
	 * the panel's layout position.
	 */
	private int slideViewHeight;

	private int Slide_Type = 10;

	public SlideViewGroup(Context context) {
		super(context);
		// The context must be an Activity, since inflation goes through it; any other context
		// throws ClassCastException here.
		activity = (Activity) context;
		initView();
	}

	public SlideViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (Activity) context;
		initView();
	}

	private void initView() {
		// Sizes itself to exactly the last child's measured height at the given width, or falls
		// back to the default measure with no child; addView replaces the earlier child.
		slideGroupBottom = new ViewGroup(getContext()) {
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				int childCont = this.getChildCount();

				if (childCont < 1) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					int height = 0;
					for (int i = 0; i < childCont; i++) {
						final View view = this.getChildAt(i);
						view.measure(widthMeasureSpec, heightMeasureSpec);
						height = view.getMeasuredHeight();
					}

					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				}

			}

			protected void onLayout(boolean changed, int l, int t, int r, int b) {
				int childCont = this.getChildCount();
				if (childCont >= 1) {
					for (int i = 0; i < childCont; i++) {
						final View view = this.getChildAt(i);
						view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
					}
				}
			}

			public void addView(View child) {
				slideGroupBottom.removeAllViews();
				super.addView(child);
				slideviewBottom = child;
			}
		};

		contentViewGroup = new ViewGroup(activity) {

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
						view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
					}
				}
			}

			// Unlike the panel, content additions are appended, not replaced, and the latest child
			// becomes content.
			public void addView(View child) {
				super.addView(child);
				content = child;
			}
		};

		contentViewGroup.setBackgroundResource(android.R.color.white);
		removeAllViews();
		addView(contentViewGroup);
		addView(slideGroupBottom);
		contentViewGroup.setId(android.R.id.text1);
		slideGroupBottom.setId(android.R.id.text2);

	}

	public int getContentGroupID() {
		return android.R.id.text1;
	}

	public ViewGroup getContentGroupView() {
		return contentViewGroup;
	}

	public View getContentView() {
		return content;
	}


	public int getSlideGroupID() {
		return android.R.id.text2;
	}

	public View getSlideViewContent() {
		return slideviewBottom;
	}

	public void addContent(View content) {
		contentViewGroup.addView(content);
		this.content = content;
	}

	public void addContent(int layout_ContentId) {
		View content = activity.getLayoutInflater().inflate(layout_ContentId, contentViewGroup, false);
		addContent(content);
	}

	public void addSlideView(View slideview, int slideType) {
		// Resets any drag offset before the panel is swapped, so the new one appears in place.
		slideGroupBottom.scrollTo(0, 0);
		Slide_Type = slideType;
		slideviewBottom = slideview;
		slideGroupBottom.removeAllViews();
		slideGroupBottom.addView(slideview);
	}

	public void addSlideView(int layout_slideId, int slideType) {
		View slide = activity.getLayoutInflater().inflate(layout_slideId, slideGroupBottom, false);
		if (slideType == SlideViewGroup.Slide_bottom) {
			slide.setBackgroundResource(android.R.color.transparent);
		}
		addSlideView(slide, slideType);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The panel is measured with an unspecified, zero-size height spec, so its child picks its
		// own height.
		slideGroupBottom.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, 0));
		slideViewHeight = slideGroupBottom.getMeasuredHeight();

		contentViewGroup.measure(widthMeasureSpec, heightMeasureSpec);

		// Slide_bottom shrinks the content by the panel height while keeping the parent's mode,
		// e.g. 800 minus a 200 panel gives 600, so the panel sits below the content instead of
		// over it.
		if (Slide_Type == Slide_bottom) {
			contentViewGroup.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec) - slideViewHeight, MeasureSpec.getMode(heightMeasureSpec)));
		} else {
			contentViewGroup.measure(widthMeasureSpec, heightMeasureSpec);
		}


	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		contentViewGroup.layout(0, 0, contentViewGroup.getMeasuredWidth(), contentViewGroup.getMeasuredHeight());
		// The panel is bottom-aligned: in an 800-high view, a 200 panel spans 600 to 800.
		slideGroupBottom.layout(0, getMeasuredHeight() - slideViewHeight, slideGroupBottom.getMeasuredWidth(), getMeasuredHeight());

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean result = super.dispatchTouchEvent(ev);

		return result;
	}

	@Override
	public boolean onMyDown(MotionEvent e) {
        return super.onMyDown(e);
    }

	@Override
	public boolean onMyScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        if (Slide_Type == Slide_flowUpMove) {

            setScrollingCacheEnabled(true);
            // The base is captured once per drag; each step offsets it by the finger's total
            // vertical travel since e1.
            if (!mIsDragging) {
                mCurrentOffset = slideGroupBottom.getScrollY();
                mIsDragging = true;
            }
            float currentScrollDelta = e2.getY() - e1.getY();
            float fscrollOffset = currentScrollDelta;
            int scrollOffset = Math.round(mCurrentOffset + fscrollOffset);
            // The result is clamped to [-slideViewHeight, 0]: with height 200 and base -200, a
            // finger 80 px lower gives -120, while 80 px higher would give -280 and stops at -200.
            if (scrollOffset > 0) {
                scrollOffset = 0;
            } else if (scrollOffset < -slideViewHeight) {
                scrollOffset = -slideViewHeight;
            }
            slideGroupBottom.scrollTo(0, scrollOffset);

            return super.onMyScroll(e1, e2, distanceX, distanceY);
        } else {
            return true;
        }
    }

	@Override
	public boolean onMySingleTapUp(MotionEvent e) {
		// A tap on a displaced draggable panel animates it back to 0.
		if (Slide_Type == Slide_flowUpMove && !mIsDragging) {
			int curr = slideGroupBottom.getScrollY();
			if (curr != 0) {
				moveAnimation(true);
			}
            return super.onMySingleTapUp(e);
        } else {
            return true;
        }
    }

	@Override
	protected void onEndDrag(MotionEvent ev) {
		super.onEndDrag(ev);
		if (mIsDragging) {
			mIsDragging = false;

			int curr = slideGroupBottom.getScrollY();
			// Only a partly moved panel is snapped, to the nearer end: with height 200 the half is
			// -100, so -60 goes back to 0 and -140 goes to -200.
			if (curr != 0 && curr != -slideViewHeight) {
				int half = -slideViewHeight / 2;
				boolean needup = (curr > half) ? true : false;
				moveAnimation(needup);
			}
		}
	}

	private void moveAnimation(final boolean needup) {
		// Both directions reset the scroll to 0 first and let the translation carry the panel:
		// from is the current offset, e.g. 140, and to is 0 to show it or the full height to hide
		// it.
		final int from = -slideGroupBottom.getScrollY(), to;

		if (needup) {
			to = 0;
			slideGroupBottom.scrollTo(0, 0);
		} else {
			to = slideViewHeight;
			slideGroupBottom.scrollTo(0, 0);
		}

		// Cancels any running panel animation so the new one starts from the current offset.
		slideGroupBottom.clearAnimation();
		Animation anim = new TranslateAnimation(0.0f, 0.0f, from, to);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The translation is dropped when it ends, so a hidden panel needs its scroll set
				// to -slideViewHeight here to stay out of sight.
				if (!needup) {
					slideGroupBottom.scrollTo(0, -slideViewHeight);
				}
			}
		});
		anim.setDuration(200);
		anim.setFillAfter(false);
		anim.setInterpolator(new DecelerateInterpolator());
		slideGroupBottom.startAnimation(anim);
	}


}
