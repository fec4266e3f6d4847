/*
 * Extends the pull-to-refresh list with a record of the direction of the last fast vertical swipe.
 * Every touch event passes through a GestureDetector before normal dispatch. The detector's fling
 * callback sets isScrollUp, which other code can read or reset through the accessors.
 */
package com.zalremex.gui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.zalremex.gui.view.pulltorefrsh.PullToRefreshListView;

public class CMPullRefreshListView extends PullToRefreshListView {

    /**
     * True after a fast upward swipe and false after a fast downward one; slow or short flings
     * leave it unchanged.
     */
    private boolean isScrollUp = false;
    private Context context;
    private GestureDetector mGestureDetector;

    public CMPullRefreshListView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public CMPullRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }


    public boolean isScrollUp() {
        return this.isScrollUp;
    }

    public void setScrollUp(boolean b) {
        this.isScrollUp = b;
    }

    private void init() {
        mGestureDetector = new GestureDetector(this.context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                                   float velocityX, float velocityY) {
                boolean ret;
                // Flings slower than 100 px/s vertically are ignored, so the flag keeps its old
                // value.
                if (Math.abs(velocityY) < 100)
                    ret = true;
                else {
                    // Raw screen coordinates are compared, and the finger must travel more than
                    // 200 px; e.g. moving from y=900 to y=650 (250 px up) sets the flag to true,
                    // while moves of 200 px or less change nothing.
                    if (e2.getRawY() - e1.getRawY() > 200) {
                        CMPullRefreshListView.this.setScrollUp(false);
                    }
                    if (e1.getRawY() - e2.getRawY() > 200) {
                        CMPullRefreshListView.this.setScrollUp(true);
                    }
                    ret = super.onFling(e1, e2, velocityX, velocityY);
                }
                return ret;
            }
        });
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector's result is ignored, so tracking never consumes events and the list scrolls
        // and refreshes as usual.
        mGestureDetector.onTouchEvent(ev);

        return super.dispatchTouchEvent(ev);
    }

}
