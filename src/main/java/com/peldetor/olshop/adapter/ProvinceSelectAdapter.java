/*
 * Backs a list view of provinces, one row per entry showing its name. Callers look entries up with
 * exists and replace them with update. Both scan the shared list in order, and update then asks
 * the view to redraw.
 */
package com.peldetor.olshop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.peldetor.olshop.R;
import com.peldetor.olshop.model.Province;

import java.util.LinkedList;

/**
 * Province pick list. The same list is handed to ArrayAdapter and kept here, so the inherited
 * add and clear change the caller's list; rows are keyed by info id.
 */
public class ProvinceSelectAdapter extends ArrayAdapter<Province> {
    private Context mContext;
    private int layoutListViewItem;
    private LinkedList<Province> provinceList;

    /**
     * The row layout must hold a TextView with id txtName, since getView calls setText on it with
     * no null check.
     */
    public ProvinceSelectAdapter(Context context, int layoutListViewItem, LinkedList<Province> list) {
        super(context, layoutListViewItem, list);
        this.mContext = context;
        this.layoutListViewItem = layoutListViewItem;
        this.provinceList = list;
    }

    /**
     * Replaces only the first entry with the same info id, so with ids A, B, A, updating A changes
     * index 0 alone. With no match the list is unchanged, yet the redraw still runs.
     */
    public void update(Province data){
        for(int i = 0; i < provinceList.size(); i++){
            if(provinceList.get(i).getInfoId().equals(data.getInfoId())) {
                provinceList.set(i, data);break;
            }
        }
        notifyDataSetChanged();
    }

    public boolean exists(String infoId){
        for(int i = 0; i < provinceList.size(); i++){
            if(provinceList.get(i).getInfoId().equals(infoId)) return true;
        }
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Province province = provinceList.get(position);

        View rowView = convertView;
        if(rowView == null) {
            rowView = LayoutInflater.from(mContext).inflate(layoutListViewItem, parent, false);
        }
        TextView txtName = rowView.findViewById(R.id.txtName);
        txtName.setText(province.getInfoName());
        return rowView;
    }
}
