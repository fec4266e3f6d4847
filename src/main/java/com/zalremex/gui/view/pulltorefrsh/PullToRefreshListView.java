/*
 * Supplies a ListView as the pullable content and tells the base class when that list sits at its
 * top or bottom edge. The list receives the wrapper's AttributeSet and carries the
 * android.R.id.list id. setAdapter and setOnScrollListener just forward to it. Its setEmptyView
 * also places a detached empty view beside the list inside this layout.
 */
package com.zalremex.gui.view.pulltorefrsh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * Pull-to-refresh around a ListView; XML attributes of the tag also style the inner list.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView listView = new InternalListView(context, attrs);
		// The fixed id lets lookups of android.R.id.list inside this layout find the inner list.
		listView.setId(android.R.id.list);
		return listView;
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		getRefreshableView().setOnScrollListener(listener);
	}

	@Override
	protected boolean isReadyForPullStart() {
		ListView listView = getRefreshableView();
		// An empty list, or one with no laid-out rows yet, counts as being at both edges, so a
		// pull can always start.
		if (listView.getCount() == 0 || listView.getChildCount() == 0) {
			return true;
		}
		// At the top only when row 0 is shown and not scrolled under the top padding; a first row
		// with top -5 and padding 0 is partly scrolled, so no pull starts.
		return listView.getFirstVisiblePosition() == 0
				&& listView.getChildAt(0).getTop() >= listView.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullEnd() {
		ListView listView = getRefreshableView();
		int childCount = listView.getChildCount();
		if (listView.getCount() == 0 || childCount == 0) {
			return true;
		}
		// At the end only when the last item is visible and its bottom does not reach into the
		// bottom padding.
		return listView.getLastVisiblePosition() == listView.getCount() - 1
				&& listView.getChildAt(childCount - 1).getBottom() <= listView.getHeight() - listView.getPaddingBottom();
	}

	private class InternalListView extends ListView implements EmptyViewMethodAccessor {

		InternalListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		/** Puts a parentless empty view in the list's place, then lets the list toggle it. */
		@Override
		public void setEmptyView(View emptyView) {
			// Only a parentless view is added; one already in a layout is used where it is. It
			// goes right after the list with the same weight, so the list's own visibility
			// toggling decides which of the two fills the space.
			if (emptyView != null && emptyView.getParent() == null) {
				PullToRefreshListView.this.addView(emptyView, PullToRefreshListView.this.indexOfChild(this) + 1,
						new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
			}
			setEmptyViewInternal(emptyView);
		}

		/**
		 * Skips the placement step and hands the view straight to ListView.
		 */
		@Override
		public void setEmptyViewInternal(View emptyView) {
			super.setEmptyView(emptyView);
		}
	}
}
