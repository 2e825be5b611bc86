/*
 * A RecyclerView adapter over a caller-owned list of orders. Rows are matched by uxid for update,
 * exists and delete. Each edit method changes the list first and then sends the matching
 * RecyclerView notification, so the view stays in step with the list. Binding fills one row per
 * order from its fields, and a tap reports that row's order to the listener, if one is set.
 */
package com.peldetor.olshop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;
import com.peldetor.olshop.R;
import com.peldetor.olshop.model.Order;

import java.util.ArrayList;

/**
 * Order list of the Belanja tab, one row per order uxid. The list is the caller's own instance;
 * every edit method changes it and notifies the view.
 */
public class BelanjaRecyclerAdapter extends RecyclerView.Adapter<BelanjaRecyclerAdapter.ViewHolder> {
    private Context mContext;
    /**
     * The caller's list itself, so changes made here are seen by the caller, and changes the
     * caller makes must be followed by a notify.
     */
    private ArrayList<Order> orderList;
    private OnItemClickListener mOnItemClickListener;

    public BelanjaRecyclerAdapter(Context context, ArrayList<Order> list) {
        this.mContext = context;
        this.orderList = list;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public void add(Order order) {
        orderList.add(order);
        // The new order is always appended, so its position is the last index, e.g. 4 when the
        // list now holds 5 orders.
        notifyItemInserted(orderList.size() - 1);
    }

    /**
     * Replaces only the first order with the same uxid. If there is no match, nothing changes and
     * nothing is notified.
     */
    public void update(Order order) {
        for (int i = 0; i < orderList.size(); i++) {
            if (orderList.get(i).getUxid().equals(order.getUxid())) {
                orderList.set(i, order);
                notifyItemChanged(i);
                break;
            }
        }
    }

    public boolean exists(String uxid) {
        for (int i = 0; i < orderList.size(); i++) {
            if (orderList.get(i).getUxid().equals(uxid)) return true;
        }
        return false;
    }

    /**
     * Removes only the first match. The index i still names the removed position when
     * notifyItemRemoved is called, because the removal happened at i.
     */
    public void delete(String uxid) {
        for (int i = 0; i < orderList.size(); i++) {
            if (orderList.get(i).getUxid().equals(uxid)) {
                orderList.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
    }

    public void clear() {
        orderList.clear();
        // Every position is gone, so the whole data set is reported as changed rather than each
        // removal.
        notifyDataSetChanged();
    }

    /**
     * Gives the same count as getItemCount, for callers outside RecyclerView.
     */
    public int getCount() {
        return orderList.size();
    }

    @Override
    public int getItemCount() {
        return orderList.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.a_belanja_adapter, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The order is captured per bind, so a tap reports the order this row showed when it was
        // last bound. The listener itself is read at tap time.
        final Order order = orderList.get(position);

        holder.txtOrderNumber.setText(order.getNumber());
        holder.txtOrderName.setText(order.getName());
        holder.txtOtlRealname.setText(order.getOtlRealname());
        // The total goes through StringFunc.toRupiah, and the timestamp becomes "dd-MM-yyyy HH:mm"
        // in the device's time zone.
        holder.txtOrderTotal.setText(StringFunc.toRupiah(order.getTotal()));
        holder.txtOrderDate.setText(TimeFunc.getDateTime(order.getTimestamp()));
        holder.txtOrderStatus.setText(order.getStatus());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) mOnItemClickListener.onItemClick(order);
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtOrderNumber;
        TextView txtOrderName;
        TextView txtOtlRealname;
        TextView txtOrderTotal;
        TextView txtOrderDate;
        TextView txtOrderStatus;

        ViewHolder(View v) {
            super(v);
            txtOrderNumber = v.findViewById(R.id.txtOrderNumber);
            txtOrderName = v.findViewById(R.id.txtOrderName);
            txtOtlRealname = v.findViewById(R.id.txtOtlRealname);
            txtOrderTotal = v.findViewById(R.id.txtOrderTotal);
            txtOrderDate = v.findViewById(R.id.txtOrderDate);
            txtOrderStatus = v.findViewById(R.id.txtOrderStatus);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(Order item);
    }
}
