/*
 * Passes false so the index bar shows only the 26 letters, without the extra first entry.
 */
package com.zalremex.gui.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A to Z index bar of the emergency brand list.
 */
public class RecuLetterView extends LetterListView {

	public RecuLetterView(Context context, AttributeSet attrs) {
		super(context, attrs, false);
	}
}
