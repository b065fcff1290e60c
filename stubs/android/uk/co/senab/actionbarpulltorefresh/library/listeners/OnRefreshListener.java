/*
 * Replacement for ActionBar-PullToRefresh's OnRefreshListener (version 0.9 is not served by any
 * registry): told when the user has pulled a view down to refresh it.
 */
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
    void onRefreshStarted(View view);
}
