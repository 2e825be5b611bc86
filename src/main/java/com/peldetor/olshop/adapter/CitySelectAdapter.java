package com.peldetor.olshop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.peldetor.olshop.R;
import com.peldetor.olshop.model.City;

import java.util.LinkedList;

/**
 * City (kabupaten/kota) pick list. The same list is handed to ArrayAdapter and kept here, so the
 * inherited add and clear change the caller's list; rows are keyed by info id.
 */
public class CitySelectAdapter extends ArrayAdapter<City> {
    private Context mContext;
    private int layoutListViewItem;
    private LinkedList<City> cityList;

    public CitySelectAdapter(Context context, int layoutListViewItem, LinkedList<City> list) {
        super(context, layoutListViewItem, list);
        this.mContext = context;
        this.layoutListViewItem = layoutListViewItem;
        this.cityList = list;
    }

    public void update(City data){
        for(int i = 0; i < cityList.size(); i++){
            if(cityList.get(i).getInfoId().equals(data.getInfoId())) {
                cityList.set(i, data);break;
            }
        }
        notifyDataSetChanged();
    }

    public boolean exists(String infoId){
        for(int i = 0; i < cityList.size(); i++){
            if(cityList.get(i).getInfoId().equals(infoId)) return true;
        }
        return false;
    }

    /**
     * The type ("Kabupaten"/"Kota") goes before the name, the province below it.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        City city = cityList.get(position);

        View rowView = convertView;
        if(rowView == null) {
            rowView = LayoutInflater.from(mContext).inflate(layoutListViewItem, parent, false);
        }
        TextView txtName = rowView.findViewById(R.id.txtName);
        TextView txtDetail = rowView.findViewById(R.id.txtDetail);
        txtName.setText(city.getType() + " " + city.getInfoName());
        txtDetail.setText(city.getProvinceInfoName());
        return rowView;
    }
}
