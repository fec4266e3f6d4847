package com.zalremex.gui.view.pulltorefrsh;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Setters for the text, drawable and typeface of a pull-to-refresh loading layout. Labels take any
 * CharSequence, so styled text can be passed.
 */
public interface ILoadingLayout {

	/**
	 * Text shown while a refresh is in progress.
	 */
	public void setRefreshingLabel(CharSequence refreshingLabel);

	/**
	 * Set the Drawable which is shown. Only shown whilst refreshing.
	 * 
	 * @param drawable
	 *            - Drawable to show
	 */
	public void setLoadingDrawable(Drawable drawable);

	/**
	 * Set the text to be shown when the Layout can be released to refresh.
	 * 
	 * @param releaseLabel
	 *            - Label to set
	 */
	public void setReleaseLabel(CharSequence releaseLabel);

	/**
	 * Set the text to be shown when the Layout is in Pull-to-Refresh mode.
	 * 
	 * @param pullLabel
	 *            - Label to set
	 */
	public void setPullLabel(CharSequence pullLabel);
	
	/**
	 * Set the typeface which is used to draw the Text.
	 * 
	 * @param tf
	 *            - Typeface
	 */
	public void setTextTypeface(Typeface tf);
	
	/**
	 * Label for the last-updated line of the layout.
	 */
	public void setLastUpdatedLabel(CharSequence label);
}
