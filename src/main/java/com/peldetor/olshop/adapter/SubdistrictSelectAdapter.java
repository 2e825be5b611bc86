/*
 * Backs a list view of subdistricts. Each row shows the name and a detail line built from the city
 * type, city name and province name. exists and update find entries by scanning the shared list in
 * order, and update asks the view to redraw afterwards.
 */
package com.peldetor.olshop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.peldetor.olshop.R;
import com.peldetor.olshop.model.Subdistrict;

import java.util.LinkedList;

/**
 * Subdistrict (kecamatan) pick list. The same list is handed to ArrayAdapter and kept here, so
 * the inherited add and clear change the caller's list; rows are keyed by info id.
 */
public class SubdistrictSelectAdapter extends ArrayAdapter<Subdistrict> {
    private Context mContext;
    private int layoutListViewItem;
    private LinkedList<Subdistrict> subdistrictList;

    /**
     * The row layout must hold TextViews with ids txtName and txtDetail, since getView sets both
     * without a null check.
     */
    public SubdistrictSelectAdapter(Context context, int layoutListViewItem, LinkedList<Subdistrict> list) {
        super(context, layoutListViewItem, list);
        this.mContext = context;
        this.layoutListViewItem = layoutListViewItem;
        this.subdistrictList = list;
    }

    public void update(Subdistrict data){
        for(int i = 0; i < subdistrictList.size(); i++){
            if(subdistrictList.get(i).getInfoId().equals(data.getInfoId())) {
                subdistrictList.set(i, data);break;
            }
        }
        notifyDataSetChanged();
    }

    public boolean exists(String infoId){
        for(int i = 0; i < subdistrictList.size(); i++){
            if(subdistrictList.get(i).getInfoId().equals(infoId)) return true;
        }
        return false;
    }

    /**
     * The name, with its city and province below it.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Subdistrict subdistrict = subdistrictList.get(position);

        View rowView = convertView;
        // Reuses the recycled row when one is given. Inflating with attachToRoot false leaves
        // adding the row to the list view.
        if(rowView == null) {
            rowView = LayoutInflater.from(mContext).inflate(layoutListViewItem, parent, false);
        }
        TextView txtName = rowView.findViewById(R.id.txtName);
        TextView txtDetail = rowView.findViewById(R.id.txtDetail);
        txtName.setText(subdistrict.getInfoName());
        // The parts are joined as "type name, province", so "Kota", "Bandung" and "Jawa Barat"
        // give "Kota Bandung, Jawa Barat". An empty city type still leaves the leading space.
        txtDetail.setText(subdistrict.getCityType() + " " + subdistrict.getCityInfoName() + ", " + subdistrict.getProvinceInfoName());
        return rowView;
    }
}
