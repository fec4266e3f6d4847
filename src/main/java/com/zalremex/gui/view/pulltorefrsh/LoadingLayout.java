/*
 * Inflates one layout for both header and footer; the start flag picks the initial pull text and
 * which edge the content sticks to. The owning pull-to-refresh view calls onPull while the user
 * pulls, with readyToRefresh choosing between the pull and release texts, and calls onRefreshing
 * once refreshing starts, which shows the spinner. The label setters only store text, which
 * appears on the next onPull or onRefreshing call.
 */
package com.zalremex.gui.view.pulltorefrsh;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalremex.gui.R;

/**
 * Header or footer of PullToRefreshBase: a label that follows the pull, and a spinner while
 * refreshing. Its content keeps its full height and sits on the list side, so a partly pulled
 * layout shows the part nearest the list.
 */
class LoadingLayout extends FrameLayout implements ILoadingLayout {
	private final View content;
	private final ProgressBar progress;
	private final TextView label;
	private final TextView subLabel;
	private CharSequence pullLabel;
	private CharSequence releaseLabel;
	private CharSequence refreshingLabel;

	LoadingLayout(Context context, boolean start) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.cm_pull_refresh_header, this);
		// The inflated root is the first child; its gravity puts the header's content at the
		// bottom and the footer's at the top, next to the list.
		content = getChildAt(0);
		((LayoutParams) content.getLayoutParams()).gravity = start ? Gravity.BOTTOM : Gravity.TOP;
		progress = (ProgressBar) findViewById(R.id.pull_refresh_progress);
		label = (TextView) findViewById(R.id.pull_refresh_text);
		subLabel = (TextView) findViewById(R.id.pull_refresh_sub_text);
		setPullLabel(context.getString(start ? R.string.pull_refresh_pull_down : R.string.pull_refresh_pull_up));
		setReleaseLabel(context.getString(R.string.pull_refresh_release));
		setRefreshingLabel(context.getString(R.string.pull_refresh_refreshing));
	}

	int getContentHeight() {
		// Reads the declared layout height rather than the measured one, so it is available before
		// measuring; it is a pixel size only when the layout declares a fixed height.
		return content.getLayoutParams().height;
	}

	void onPull(boolean readyToRefresh) {
		// The spinner is hidden while pulling and shown again by onRefreshing.
		progress.setVisibility(View.GONE);
		label.setText(readyToRefresh ? releaseLabel : pullLabel);
	}

	void onRefreshing() {
		progress.setVisibility(View.VISIBLE);
		label.setText(refreshingLabel);
	}

	@Override
	public void setRefreshingLabel(CharSequence refreshingLabel) {
		this.refreshingLabel = refreshingLabel;
	}

	@Override
	public void setLoadingDrawable(Drawable drawable) {
		progress.setIndeterminateDrawable(drawable);
	}

	@Override
	public void setReleaseLabel(CharSequence releaseLabel) {
		this.releaseLabel = releaseLabel;
	}

	@Override
	public void setPullLabel(CharSequence pullLabel) {
		this.pullLabel = pullLabel;
	}

	@Override
	public void setTextTypeface(Typeface tf) {
		label.setTypeface(tf);
		subLabel.setTypeface(tf);
	}

	@Override
	public void setLastUpdatedLabel(CharSequence label) {
		subLabel.setText(label);
		// An empty or null label hides the sub label so it takes no space.
		subLabel.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
	}
}
