package com.zalremex.gui.view.pulltorefrsh;

import android.view.View;

/**
 * Gives access to the setEmptyView methods of a view.
 */
public interface EmptyViewMethodAccessor {

	/**
	 * Counterpart to setEmptyView; implementers keep the two entry points separate.
	 */
	public void setEmptyViewInternal(View emptyView);

	public void setEmptyView(View emptyView);

}
