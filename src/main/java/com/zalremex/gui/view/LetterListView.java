/*
 * Splits a fixed array of entries evenly over the view's height. onDraw centres each label in its
 * slot and highlights the chosen one, and onTouchEvent maps the touch's y to a slot, stores it in
 * chosen and calls the listener only when the slot differs from the previous one. Release or
 * cancel clears the highlight without calling the listener.
 */
package com.zalremex.gui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Side index bar: "热门" then A to Z stacked top to bottom. Touching or sliding over an entry
 * reports it once per change to the listener.
 */
public class LetterListView extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	private static final String HOT = "热门";
	private static final String AZ = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	private final String[] letters;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnTouchingLetterChangedListener listener;
	/**
	 * -1 means no entry is under the finger, so no label is highlighted.
	 */
	private int chosen = -1;

	public LetterListView(Context context, AttributeSet attrs) {
		this(context, attrs, true);
	}

	/**
	 * withHot decides whether the extra first entry comes before the letters, giving 27 or 26
	 * entries; subclasses pass false.
	 */
	protected LetterListView(Context context, AttributeSet attrs, boolean withHot) {
		super(context, attrs);
		int first = withHot ? 1 : 0;
		letters = new String[first + AZ.length()];
		if (withHot) {
			letters[0] = HOT;
		}
		for (int i = 0; i < AZ.length(); i++) {
			letters[first + i] = String.valueOf(AZ.charAt(i));
		}
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float itemHeight = (float) getHeight() / letters.length;
		// Offset that centres text vertically in a slot: ascent is negative, so (height - ascent -
		// descent) / 2 puts the middle of the glyphs at the middle of the slot.
		float baseline = (itemHeight - paint.ascent() - paint.descent()) / 2;
		for (int i = 0; i < letters.length; i++) {
			paint.setColor(i == chosen ? 0xFF3399FF : 0xFF666666);
			canvas.drawText(letters[i], getWidth() / 2f, i * itemHeight + baseline, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Slot from y: with 27 entries and height 540, y 100 gives 100 / 540 * 27 = 5.0, so
			// index 5; the clamp keeps drags above or below the view on the first or last entry.
			int index = (int) (event.getY() / getHeight() * letters.length);
			index = Math.max(0, Math.min(letters.length - 1, index));
			if (index != chosen) {
				chosen = index;
				invalidate();
				if (listener != null) {
					listener.onTouchingLetterChanged(letters[index]);
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			chosen = -1;
			invalidate();
			return true;
		default:
			// Returning true for every action keeps the rest of the gesture coming to this view.
			return true;
		}
	}
}
