package com.peldetor.olshop.utils;

import android.os.Handler;
import android.widget.AbsListView;

/**
 * Endless scroll listener for AbsListView based lists.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private int visibleThreshold = 1;
    // The current offset index of data you have loaded
    private int currentPage = 0;
    // The total number of items in the dataset after the last load
    private int previousTotalItemCount = 0;
    // The page to use when loading
    private int startingPageIndex = 0;
    // True if we are still waiting for the last set of data to load.
    private boolean loading = true;
    /**
     * Blocks new triggers for 1.5 s after each one, whatever onLoadMore returned.
     */
    private boolean isWait = false;
    // Last visible position at the time the previous load was triggered
    private int previouslastVisibleItemPosition = 0;

    public EndlessScrollListener() {
    }

    public EndlessScrollListener(int visibleThreshold) {
        this.visibleThreshold = visibleThreshold;
    }

    /**
     * startPage is both the initial page and the page restored when the list shrinks, so the first
     * request is for startPage + 1.
     */
    public EndlessScrollListener(int visibleThreshold, int startPage) {
        this.visibleThreshold = visibleThreshold;
        this.startingPageIndex = startPage;
        this.currentPage = startPage;
    }

    /**
     * This happens many times a second during a scroll, so be wary of the code you place here. <br>
     * We are given a few useful parameters to help us work out if we need to load some more data, but first we <br>
     * check if we are waiting for the previous load to finish.
     *
     * @param view             the list being scrolled
     * @param firstVisibleItem index of the first visible item
     * @param visibleItemCount number of visible items
     * @param totalItemCount   number of items in the adapter
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // If the total item count has shrunk, assume the list is invalidated and should be reset back to initial state
        if (totalItemCount < previousTotalItemCount) {
            // A shrinking count restarts paging from startingPageIndex.
            this.currentPage = this.startingPageIndex;
            this.previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) {
                this.loading = true;
            }
        }

        // If it's still loading, we check to see if the dataset count has changed, if so we conclude it has finished loading and update the current page number and total item count.
        if (loading && (totalItemCount > previousTotalItemCount)) {
            loading = false;
            previousTotalItemCount = totalItemCount;
            // Here the page advances only when the count grows, not when a load is requested.
            currentPage++;
        }

        // First index plus count points one past the last visible item: first 10 with 5 visible
        // gives 15, while the last index is 14.
        int lastVisibleItemPosition = firstVisibleItem + visibleItemCount;
        // Not while isWait holds: a callback right after the trigger would end the load before
        // its items arrive.
        if (!isWait && loading && (previouslastVisibleItemPosition == lastVisibleItemPosition)) {
            loading = false;
        }

        // If it isn't currently loading, we check to see if we have breached the visibleThreshold and need to reload more data.
        // If we do need to reload some more data, we execute onLoadMore to fetch the data.
        // threshold should reflect how many total columns there are too

        if (!isWait && !loading && (lastVisibleItemPosition + visibleThreshold) >= totalItemCount) {
            // A false return leaves loading cleared, so another attempt may start once isWait
            // expires.
            loading = onLoadMore(currentPage + 1, totalItemCount);
            previouslastVisibleItemPosition = lastVisibleItemPosition;

            isWait = true;

            // 1500 mili second == 1.5 second
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    isWait = false;
                }
            }, 1500);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    // Defines the process for actually loading more data based on page.
    // Return true if data is now being loaded, false otherwise.
    public abstract boolean onLoadMore(int page, int totalItemsCount);
}
