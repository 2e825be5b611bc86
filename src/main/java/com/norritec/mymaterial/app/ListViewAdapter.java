package com.norritec.mymaterial.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * The rows of a Select dialog, one checkable title each.
 */
public class ListViewAdapter extends ArrayAdapter<ListViewItem> {

    public ListViewAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_single_choice);
    }

    /**
     * The position of the first item whose value equals the given one, or -1.
     */
    public int getPositionFromValue(Object value) {
        for (int i = 0; i < getCount(); i++) {
            Object itemValue = getItem(i).getValue();
            if (itemValue == null ? value == null : itemValue.equals(value)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getTitle());
        return view;
    }
}
