/*
 * Replacement for ActionBar-PullToRefresh's PullToRefreshLayout (version 0.9 is not served by any
 * registry). Pulling a pullable view down from its top starts a refresh: the listener is told,
 * and a progress bar shows across the top of the layout until setRefreshComplete(). Touches that
 * are not such a pull go on to the views inside, so a list still scrolls.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {
    private ProgressBar mProgressBar;
    // null when every child of the layout can be pulled.
    private View[] mPullableViews;
    private OnRefreshListener mListener;
    private boolean mRefreshing;
    private final int mTouchSlop;
    private float mDownY;
    // The pullable view the current touch started on, when it was at its top.
    private View mPulledView;
    private boolean mIsBeingDragged;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    // Called by ActionBarPullToRefresh once the layout holds its views; the bar goes on top of them.
    void setup(View[] pullableViews, OnRefreshListener listener) {
        mPullableViews = pullableViews;
        mListener = listener;
        mProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setIndeterminate(true);
        mProgressBar.setVisibility(View.GONE);
        addView(mProgressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    public void setRefreshComplete() {
        mRefreshing = false;
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return onPullEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch that no view inside takes comes here from its start; it is kept while it may be a pull.
        return onPullEvent(event) || mPulledView != null;
    }

    /**
     * Follows a touch; true once it is a pull: it started on a pullable view at its top and went down
     * further than the touch slop. Lifting the finger then starts the refresh.
     */
    private boolean onPullEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                mPulledView = mRefreshing ? null : pullableViewAtTop(event.getX(), event.getY());
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mPulledView != null && event.getY() - mDownY > mTouchSlop) {
                    mIsBeingDragged = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    mRefreshing = true;
                    mProgressBar.setVisibility(View.VISIBLE);
                    if (mListener != null) {
                        mListener.onRefreshStarted(mPulledView);
                    }
                }
                mPulledView = null;
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                mPulledView = null;
                mIsBeingDragged = false;
                break;
        }
        return mIsBeingDragged;
    }

    private View pullableViewAtTop(float x, float y) {
        View[] views = mPullableViews;
        if (views == null) {
            views = new View[getChildCount()];
            for (int i = 0; i < views.length; i++) {
                views[i] = getChildAt(i) == mProgressBar ? null : getChildAt(i);
            }
        }
        Rect rect = new Rect();
        for (View view : views) {
            if (view == null || !view.isShown()) {
                continue;
            }
            view.getDrawingRect(rect);
            offsetDescendantRectToMyCoords(view, rect);
            if (rect.contains((int) x, (int) y) && !view.canScrollVertically(-1)) {
                return view;
            }
        }
        return null;
    }
}
