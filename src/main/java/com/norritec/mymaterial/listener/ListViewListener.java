package com.norritec.mymaterial.listener;

/**
 * Told by com.norritec.mymaterial.widget.ListView when a scroll brings the list to one of its
 * ends.
 */
public interface ListViewListener {
    /**
     * The last row came into view.
     */
    void onDownScrolling();

    /**
     * The first row came into view.
     */
    void onUpScrolling();
}
