/*
 * Replacement for ActionBar-PullToRefresh's ActionBarPullToRefresh (version 0.9 is not served by
 * any registry): the builder that sets up a PullToRefreshLayout, with the views that can be pulled
 * and the listener told of a pull.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {

    public static SetupWizard from(Activity activity) {
        // The activity is ignored here; the library's builder keeps it.
        return new SetupWizard();
    }

    public static class SetupWizard {
        private ViewGroup mViewGroupToInsertInto;
        private View[] mPullableViews;
        private OnRefreshListener mListener;

        // The layout is put into this view group, around all of its children.
        public SetupWizard insertLayoutInto(ViewGroup viewGroup) {
            mViewGroupToInsertInto = viewGroup;
            return this;
        }

        public SetupWizard theseChildrenArePullable(View... views) {
            mPullableViews = views;
            return this;
        }

        public SetupWizard allChildrenArePullable() {
            mPullableViews = null;
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            mListener = listener;
            return this;
        }

        public void setup(PullToRefreshLayout layout) {
            if (mViewGroupToInsertInto != null) {
                while (mViewGroupToInsertInto.getChildCount() > 0) {
                    View child = mViewGroupToInsertInto.getChildAt(0);
                    mViewGroupToInsertInto.removeViewAt(0);
                    layout.addView(child, child.getLayoutParams());
                }
                mViewGroupToInsertInto.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            }
            layout.setup(mPullableViews, mListener);
        }
    }
}
