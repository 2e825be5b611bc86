package com.norritec.mymaterial.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;

import com.norritec.mymaterial.listener.ListViewListener;

public class ListView extends android.widget.ListView {

    public ListView(Context context) {
        super(context);
    }

    public ListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Tells the listener once each time a scroll (by touch, fling or smooth scroll) brings the
     * first or the last row into view, and only while the list has rows. Rows laid out without
     * a scroll, e.g. a first page arriving, tell nothing. Takes the place of setOnScrollListener.
     */
    public void setListViewScrollListener(final ListViewListener listener) {
        setOnScrollListener(new OnScrollListener() {
            int scrollState = SCROLL_STATE_IDLE;
            boolean atTop = false;
            boolean atBottom = false;

            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                scrollState = state;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                boolean top = totalItemCount > 0 && firstVisibleItem == 0;
                boolean bottom = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
                boolean scrolling = scrollState != SCROLL_STATE_IDLE;
                boolean arrivedTop = scrolling && top && !atTop;
                boolean arrivedBottom = scrolling && bottom && !atBottom;
                atTop = top;
                atBottom = bottom;
                if (arrivedTop) {
                    listener.onUpScrolling();
                }
                if (arrivedBottom) {
                    listener.onDownScrolling();
                }
            }
        });
    }
}
