/*
 * Lets a vertical drag past the start or end of a wrapped view uncover a header or footer and, on
 * release, start a refresh. Touches pass through onInterceptTouchEvent first, which records the
 * down point and takes the gesture only when startDragIfPulled sees a mostly vertical move past
 * the touch slop at an allowed, ready edge. After that, onTouchEvent resizes the active layout
 * through pullTo on each move. On release, pullTo's answer chooses between startRefresh, which
 * holds the layout at full height and calls the listener that is set, and hideActive. The
 * refreshing flag blocks new pulls until onRefreshComplete collapses the layout.
 */
package com.zalremex.gui.view.pulltorefrsh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Column of a header, the refreshable view and a footer. Dragging down while the view is at its
 * start (or up while at its end) uncovers the header (footer); releasing it once it is more than
 * half shown starts a refresh, which lasts until onRefreshComplete().
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/**
	 * Says which edges may be pulled; DISABLED and MANUAL_REFRESH_ONLY allow neither, so in those
	 * modes startDragIfPulled never begins a drag.
	 */
	public static enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH, MANUAL_REFRESH_ONLY;

		boolean allowsStart() {
			return this == PULL_FROM_START || this == BOTH;
		}

		boolean allowsEnd() {
			return this == PULL_FROM_END || this == BOTH;
		}
	}

	public static interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public static interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/** The layout follows the finger at half its speed. */
	private static final float FRICTION = 2f;

	private final T refreshableView;
	private final LoadingLayout header;
	private final LoadingLayout footer;
	/**
	 * Minimum vertical travel in pixels before a move can count as a pull, taken from the
	 * platform's scaled touch slop.
	 */
	private final int touchSlop;
	private Mode mode = Mode.PULL_FROM_START;
	private OnRefreshListener<T> onRefreshListener;
	private OnRefreshListener2<T> onRefreshListener2;
	/** The header or footer being pulled or refreshing; null while idle. */
	private LoadingLayout active;
	/**
	 * True from the move that starts a pull until the up or cancel that ends it; every down also
	 * clears it.
	 */
	private boolean dragging;
	/**
	 * Set by startRefresh and cleared only by onRefreshComplete; while it is true,
	 * startDragIfPulled refuses to begin a pull.
	 */
	private boolean refreshing;
	/**
	 * Coordinates of the last down event; every pull distance is measured from them.
	 */
	private float downX;
	private float downY;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		header = new LoadingLayout(context, true);
		footer = new LoadingLayout(context, false);
		// The abstract factory runs inside this constructor, before the subclass's own field
		// initialisers, so an implementation cannot rely on its subclass fields.
		refreshableView = createRefreshableView(context, attrs);
		// It may get the tag's attributes, but visibility belongs to this view only.
		refreshableView.setVisibility(View.VISIBLE);
		header.setVisibility(View.GONE);
		footer.setVisibility(View.GONE);
		// Header and footer begin at height zero and grow only through setActiveHeight; the
		// wrapped view has weight 1, so it fills whatever height they leave.
		addView(header, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		addView(refreshableView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		addView(footer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullStart();

	protected abstract boolean isReadyForPullEnd();

	public T getRefreshableView() {
		return refreshableView;
	}

	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	/**
	 * Each setter clears the other listener, so startRefresh calls at most one of them.
	 */
	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		onRefreshListener = listener;
		onRefreshListener2 = null;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		onRefreshListener2 = listener;
		onRefreshListener = null;
	}

	/**
	 * Has no effect unless a refresh is running, so repeated calls change nothing.
	 */
	public void onRefreshComplete() {
		if (refreshing) {
			refreshing = false;
			hideActive();
		}
	}

	/**
	 * Returns false until a pull has begun, so children keep receiving taps and ordinary
	 * scrolling; from the first pulling move on, the rest of the gesture comes to onTouchEvent.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			onDown(ev);
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging) {
			startDragIfPulled(ev);
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// No child took the gesture: keep it so that a pull can still start.
			onDown(ev);
			// Claims the down only when some edge can be pulled, because claiming it is what keeps
			// later moves coming to this view.
			return mode.allowsStart() || mode.allowsEnd();
		case MotionEvent.ACTION_MOVE:
			if (!dragging) {
				startDragIfPulled(ev);
			} else {
				pullTo(ev);
			}
			return dragging;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!dragging) {
				return false;
			}
			dragging = false;
			// A cancel never refreshes. An up refreshes only if one final pullTo at the release
			// point finds the layout at least half shown.
			if (ev.getActionMasked() == MotionEvent.ACTION_UP && pullTo(ev)) {
				startRefresh();
			} else {
				hideActive();
			}
			return true;
		default:
			return dragging;
		}
	}

	private void onDown(MotionEvent ev) {
		downX = ev.getX();
		downY = ev.getY();
		dragging = false;
	}

	private void startDragIfPulled(MotionEvent ev) {
		float dy = ev.getY() - downY;
		// No pull starts while refreshing, inside the slop, or when the move is more sideways than
		// vertical; for example dy 30 and dx 40 returns here, assuming the slop is below 30.
		if (refreshing || Math.abs(dy) <= touchSlop || Math.abs(dy) < Math.abs(ev.getX() - downX)) {
			return;
		}
		// If neither branch matches, nothing changes and the next move tries again, so a pull can
		// begin mid-gesture once the list reaches its edge.
		if (dy > 0 && mode.allowsStart() && isReadyForPullStart()) {
			active = header;
		} else if (dy < 0 && mode.allowsEnd() && isReadyForPullEnd()) {
			active = footer;
		} else {
			return;
		}
		dragging = true;
		active.setVisibility(View.VISIBLE);
		pullTo(ev);
	}

	/** Sizes the active layout to the pull; returns whether releasing now would refresh. */
	private boolean pullTo(MotionEvent ev) {
		// Example: a finger 120 px below the down point gives dy 60; with a content height of 100,
		// height 60 counts as ready because 120 >= 100.
		float dy = (ev.getY() - downY) / FRICTION;
		// A finger moved back past the down point clamps the height to zero instead of going
		// negative.
		int height = (int) Math.max(0, active == header ? dy : -dy);
		boolean ready = height * 2 >= active.getContentHeight();
		setActiveHeight(height);
		active.onPull(ready);
		return ready;
	}

	private void startRefresh() {
		refreshing = true;
		// Holds the layout open at its full content height for as long as the refresh runs.
		setActiveHeight(active.getContentHeight());
		active.onRefreshing();
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh(this);
		} else if (onRefreshListener2 != null) {
			if (active == header) {
				onRefreshListener2.onPullDownToRefresh(this);
			} else {
				onRefreshListener2.onPullUpToRefresh(this);
			}
		}
	}

	/**
	 * Does nothing when no layout is active, so a second call, or a call after a cancelled pull,
	 * is a no-op.
	 */
	private void hideActive() {
		if (active != null) {
			setActiveHeight(0);
			active.setVisibility(View.GONE);
			active = null;
		}
	}

	/**
	 * Calls setLayoutParams only when the height actually differs, so repeated moves at the same
	 * height do not request a new layout.
	 */
	private void setActiveHeight(int height) {
		ViewGroup.LayoutParams lp = active.getLayoutParams();
		if (lp.height != height) {
			lp.height = height;
			active.setLayoutParams(lp);
		}
	}
}
