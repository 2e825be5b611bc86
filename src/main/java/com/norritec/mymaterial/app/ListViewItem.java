package com.norritec.mymaterial.app;

import android.content.Context;

/**
 * A row of a ListViewAdapter: the value it stands for and the title shown.
 */
public class ListViewItem {

    private Object mValue;
    private CharSequence mTitle = "";

    public Object getValue() {
        return mValue;
    }

    public CharSequence getTitle() {
        return mTitle;
    }

    public static class Builder {

        private ListViewItem mItem = new ListViewItem();

        /**
         * The context is not needed to build an item.
         */
        public Builder(Context context) {
        }

        public Builder value(Object value) {
            mItem.mValue = value;
            return this;
        }

        public Builder title(CharSequence title) {
            mItem.mTitle = title;
            return this;
        }

        public ListViewItem build() {
            return mItem;
        }
    }
}
