/*
 * An ArrayAdapter of categories for pick lists. Because ArrayAdapter and this class hold the same
 * list, getView reads the list directly and sees every add or clear made through the adapter. Each
 * row shows only the category name, in the layout given to the constructor, which must contain a
 * txtName view.
 */
package com.peldetor.olshop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.peldetor.olshop.R;
import com.peldetor.olshop.model.Category;

import java.util.LinkedList;

/**
 * Category pick list. The same list is handed to ArrayAdapter and kept here, so the inherited
 * add and clear change the caller's list; rows are keyed by uxid.
 */
public class CategorySelectAdapter extends ArrayAdapter<Category> {
    private Context mContext;
    private int layoutListViewItem;
    private LinkedList<Category> categoryList;

    public CategorySelectAdapter(Context context, int layoutListViewItem, LinkedList<Category> list) {
        super(context, layoutListViewItem, list);
        this.mContext = context;
        this.layoutListViewItem = layoutListViewItem;
        this.categoryList = list;
    }

    /**
     * A linear scan by uxid; true as soon as any category matches.
     */
    public boolean exists(String uxid){
        for(int i = 0; i < categoryList.size(); i++){
            if(categoryList.get(i).getUxid().equals(uxid)) return true;
        }
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Category category = categoryList.get(position);

        View rowView = convertView;
        // A recycled row is reused as it is, and only its name text is overwritten, so the layout
        // must be the same for every row.
        if(rowView == null) {
            rowView = LayoutInflater.from(mContext).inflate(layoutListViewItem, parent, false);
        }
        TextView txtName = rowView.findViewById(R.id.txtName);
        txtName.setText(category.getName());
        return rowView;
    }
}
