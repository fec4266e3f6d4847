/*
 * Drives the image matrix of an ImageView from touch gestures. Events go to a ScaleGestureDetector
 * for pinches and to a GestureDetector for taps, double taps and drags. Each handler edits
 * suppMatrix; applyMatrix then multiplies baseMatrix by it, shifts the result so the picture stays
 * centred or edge-filling, and hands it to the view. update() recomputes baseMatrix from the
 * drawable and view sizes and clears suppMatrix, so it must run again whenever either size
 * changes. Zoom stays between 1 and MAX_SCALE relative to the fitted size.
 */
package com.zalremex.gui.view.scalimage;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;

/**
 * Gestures of PhotoView. The image matrix is the fit-centre base matrix followed by the user's
 * zoom and pan; after every change the picture is kept centred, or edge to edge once it is larger
 * than the view. While zoomed, horizontal drags stay with the picture until it reaches its edge,
 * then the parent (a ViewPager) may take them.
 */
public class PhotoViewAttacher implements View.OnTouchListener {

	public interface OnViewTapListener {
		void onViewTap(View view, float x, float y);
	}

	/**
	 * Zoom levels relative to the fitted picture: a double tap goes to MID_SCALE, and pinches stop
	 * at MAX_SCALE.
	 */
	private static final float MID_SCALE = 2f;
	private static final float MAX_SCALE = 3f;
	/**
	 * Length of the double-tap zoom animation in milliseconds.
	 */
	private static final int ZOOM_DURATION = 200;

	private final ImageView imageView;
	/**
	 * baseMatrix fits the drawable into the view, suppMatrix holds the user's zoom and pan, and
	 * drawMatrix is their product as handed to the view.
	 */
	private final Matrix baseMatrix = new Matrix();
	private final Matrix suppMatrix = new Matrix();
	private final Matrix drawMatrix = new Matrix();
	/**
	 * rect and values are scratch buffers reused on every call; they carry no state from one call
	 * to the next.
	 */
	private final RectF rect = new RectF();
	private final float[] values = new float[9];
	private final Interpolator interpolator = new AccelerateDecelerateInterpolator();
	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleDetector;
	private OnViewTapListener viewTapListener;

	public PhotoViewAttacher(ImageView view) {
		imageView = view;
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		imageView.setOnTouchListener(this);
		scaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (viewTapListener != null) {
					viewTapListener.onViewTap(imageView, e.getX(), e.getY());
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Zooms to MID_SCALE from any scale below it and otherwise back to the fitted
				// size, so a double tap at scale 2.5 returns to 1.
				animateZoom(getScale() < MID_SCALE ? MID_SCALE : 1f, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Drags are ignored while a pinch is running, so the two gestures never move the
				// picture at the same time.
				if (scaleDetector.isInProgress()) {
					return false;
				}
				// The detector reports the previous point minus the current one, hence the negated
				// translation.
				suppMatrix.postTranslate(-distanceX, -distanceY);
				boolean atEdge = applyMatrix();
				ViewParent parent = imageView.getParent();
				// Once the picture cannot move further sideways, the parent may intercept again,
				// so a pager can take the swipe.
				if (atEdge && parent != null) {
					parent.requestDisallowInterceptTouchEvent(false);
				}
				return true;
			}
		});
	}

	public void setOnViewTapListener(OnViewTapListener listener) {
		viewTapListener = listener;
	}

	/** Fits the current drawable to the view again and drops any zoom. */
	public void update() {
		Drawable d = imageView.getDrawable();
		int width = imageView.getWidth();
		int height = imageView.getHeight();
		// Returns before the view is laid out or while the drawable has no intrinsic size; in that
		// case the current zoom is kept.
		if (d == null || width == 0 || height == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		// CENTER scales uniformly to fit and centres the result; for example a 200x100 image in a
		// 400x400 view is scaled by 2 to 400x200 and moved down 100.
		baseMatrix.setRectToRect(rect, new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
		suppMatrix.reset();
		applyMatrix();
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		ViewParent parent = v.getParent();
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && parent != null) {
			// At the start of every gesture the parent is blocked from intercepting only while
			// zoomed in, so an unzoomed picture leaves swipes to the parent.
			parent.requestDisallowInterceptTouchEvent(getScale() > 1f);
		}
		scaleDetector.onTouchEvent(ev);
		gestureDetector.onTouchEvent(ev);
		// Always consumes the event so both detectors see the whole gesture.
		return true;
	}

	/**
	 * The x scale of suppMatrix equals the zoom over the fitted size, because only uniform scales
	 * are ever applied to it.
	 */
	private float getScale() {
		suppMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	private void zoomBy(float factor, float focusX, float focusY) {
		float scale = getScale();
		// Clamps the factor so the resulting scale stays within 1..MAX_SCALE; at scale 2.5 a
		// factor of 1.5 becomes 1.2, which gives exactly 3.
		factor = Math.max(1f / scale, Math.min(MAX_SCALE / scale, factor));
		suppMatrix.postScale(factor, factor, focusX, focusY);
		applyMatrix();
	}

	/**
	 * Each frame computes the eased scale for the elapsed time and applies it as a ratio of the
	 * current scale, so late frames still land on the target; the last frame runs with t exactly 1
	 * and posts nothing more.
	 */
	private void animateZoom(final float target, final float focusX, final float focusY) {
		final float start = getScale();
		final long startTime = SystemClock.uptimeMillis();
		postOnAnimation(new Runnable() {
			@Override
			public void run() {
				float t = Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) ZOOM_DURATION);
				float scale = start + (target - start) * interpolator.getInterpolation(t);
				zoomBy(scale / getScale(), focusX, focusY);
				if (t < 1f) {
					postOnAnimation(this);
				}
			}
		});
	}

	/**
	 * SDK16 is used from API 16 on; older platforms post with a 16 ms delay instead.
	 */
	private void postOnAnimation(Runnable r) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			SDK16.postOnAnimation(imageView, r);
		} else {
			imageView.postDelayed(r, 16);
		}
	}

	/**
	 * Keeps the picture in place and sets the image matrix; returns whether a horizontal move was
	 * stopped by the picture's edge (or the picture is not wider than the view).
	 */
	private boolean applyMatrix() {
		Drawable d = imageView.getDrawable();
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(suppMatrix);
		boolean atEdge = true;
		if (d != null) {
			rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			drawMatrix.mapRect(rect);
			// keepInside returns the shift needed to pull the mapped picture back into bounds; it
			// is added to both matrices, so the correction carries into later gestures.
			float dx = keepInside(rect.left, rect.right, imageView.getWidth());
			float dy = keepInside(rect.top, rect.bottom, imageView.getHeight());
			// True when a sideways correction was needed, meaning the drag hit an edge, or when
			// the picture is no wider than the view and is therefore always recentred.
			atEdge = dx != 0 || rect.width() <= imageView.getWidth();
			suppMatrix.postTranslate(dx, dy);
			drawMatrix.postTranslate(dx, dy);
		}
		imageView.setImageMatrix(drawMatrix);
		return atEdge;
	}

	/**
	 * Shift along one axis: a picture no larger than the view is centred, and a larger one is
	 * moved so no gap shows at either end. With size 100, span 20..80 returns (100-60)/2-20 = 0,
	 * span 10..250 returns -10, and span -200..50 returns 50.
	 */
	private static float keepInside(float start, float end, int size) {
		if (end - start <= size) {
			return (size - (end - start)) / 2 - start;
		}
		if (start > 0) {
			return -start;
		}
		return end < size ? size - end : 0;
	}
}
