package com.peldetor.olshop.utils;

import android.os.Handler;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * This listener supports: <br>
 * LinearLayoutManager, GridLayoutManager, StaggeredGridLayoutManager <br>
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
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
     * Set for 1.5 s after each trigger. While it is set, no new load starts, even if loading has
     * already been cleared.
     */
    private boolean isWait = false;
    // Last visible position at the time the previous load was triggered
    private int previouslastVisibleItemPosition = 0;
    RecyclerView.LayoutManager mLayoutManager;

    public EndlessRecyclerViewScrollListener(GridLayoutManager layoutManager) {
        this.mLayoutManager = layoutManager;
        // The threshold scales with columns: 1 × 3 spans gives 3 items.
        visibleThreshold = visibleThreshold * layoutManager.getSpanCount();
    }

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        this.mLayoutManager = layoutManager;
        // Linear lists use a fixed threshold of 2 items.
        visibleThreshold = visibleThreshold * 2;
    }

    public EndlessRecyclerViewScrollListener(StaggeredGridLayoutManager layoutManager) {
        this.mLayoutManager = layoutManager;
        visibleThreshold = visibleThreshold * layoutManager.getSpanCount();
    }

    /**
     * Returns the largest per-span position. An empty array returns 0.
     */
    public int getLastVisibleItem(int[] lastVisibleItemPositions) {
        int maxSize = 0;
        for (int i = 0; i < lastVisibleItemPositions.length; i++) {
            if (i == 0) {
                maxSize = lastVisibleItemPositions[i];
            } else if (lastVisibleItemPositions[i] > maxSize) {
                maxSize = lastVisibleItemPositions[i];
            }
        }
        return maxSize;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        // get total item count
        int totalItemCount = mLayoutManager.getItemCount();

        // get last visible item position
        int lastVisibleItemPosition = 0;
        // Staggered grids report one last position per span, so the maximum of those is taken.
        if (mLayoutManager instanceof StaggeredGridLayoutManager) {
            int[] lastVisibleItemPositions = ((StaggeredGridLayoutManager) mLayoutManager).findLastVisibleItemPositions(null);
            lastVisibleItemPosition = getLastVisibleItem(lastVisibleItemPositions);
        } else if (mLayoutManager instanceof LinearLayoutManager) {
            lastVisibleItemPosition = ((LinearLayoutManager) mLayoutManager).findLastVisibleItemPosition();
        } else if (mLayoutManager instanceof GridLayoutManager) {
            lastVisibleItemPosition = ((GridLayoutManager) mLayoutManager).findLastVisibleItemPosition();
        }

        // If the total item count has shrunk, assume the
        // list is invalidated and should be reset back to initial state
        if (totalItemCount < previousTotalItemCount) {
            this.currentPage = this.startingPageIndex;
            this.previousTotalItemCount = totalItemCount;
            // After a shrink, loading is re-armed only when the list is empty, so the listener
            // waits for the first page to arrive.
            if (totalItemCount == 0) {
                this.loading = true;
            }
        }

        // If it's still loading, we check to see if the dataset count has
        // changed, if so we conclude it has finished loading and update the total item count.
        if (loading && (totalItemCount > previousTotalItemCount)) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }

        // Once a scroll event reports the same last position as at the trigger, loading is cleared
        // even if no items arrived. Only isWait then holds back the next trigger.
        if (loading && (previouslastVisibleItemPosition == lastVisibleItemPosition)) {
            loading = false;
        }

        // If it isn't currently loading, we check to see if we have breached
        // the visibleThreshold and need to reload more data.
        // If we do need to reload some more data, we execute onLoadMore to fetch the data.
        // threshold should reflect how many total columns there are too

        if (!isWait && !loading && (lastVisibleItemPosition + visibleThreshold) > totalItemCount) {
            // The page advances before onLoadMore is called, so the first call receives
            // startingPageIndex + 1, i.e. 1.
            currentPage++;

            onLoadMore(currentPage, totalItemCount);

            loading = true;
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

    // Defines the process for actually loading more data based on page
    public abstract void onLoadMore(int page, int totalItemsCount);
}
