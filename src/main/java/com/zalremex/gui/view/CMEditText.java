/*
 * Adds no behaviour to EditText; it gives layouts an own view type inflated through the
 * two-argument constructor.
 */
package com.zalremex.gui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The app's text input box; behaves as a plain EditText.
 */
public class CMEditText extends EditText {

	public CMEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
