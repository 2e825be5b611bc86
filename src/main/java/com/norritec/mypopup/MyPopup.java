/*
 * Collects MyPopupItems in the order they are added, and each show call builds a fresh platform
 * PopupMenu from them at the anchor view. Each item's title becomes one menu entry. A tap maps the
 * entry back to its MyPopupItem through the entry's id, so the listener gets the popup, the
 * position and that item's action id. The listener is read at tap time, so it may be set before or
 * after show.
 */
package com.norritec.mypopup;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.util.ArrayList;

/**
 * A popup menu of MyPopupItems anchored at a view. A tap closes it and tells the listener the
 * item's position and action id.
 */
public class MyPopup {

    Context mContext;
    ArrayList<MyPopupItem> mItems = new ArrayList<MyPopupItem>();
    OnActionItemClickListener mOnActionItemClickListener;

    public MyPopup(Context context) {
        mContext = context;
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        mOnActionItemClickListener = listener;
    }

    public void addMyPopupItem(MyPopupItem item) {
        mItems.add(item);
    }

    public MyPopupItem getMyPopupItem(int position) {
        return mItems.get(position);
    }

    public void clear() {
        mItems.clear();
    }

    /**
     * Each menu item's id is its position in this popup.
     */
    public void show(View anchor) {
        final PopupMenu popupMenu = new PopupMenu(mContext, anchor);
        for (int i = 0; i < mItems.size(); i++) {
            // The order argument equals the id as well, so entries keep the list's order; the
            // third item added gets id 2 and is found again by mItems.get(2).
            popupMenu.getMenu().add(Menu.NONE, i, i, mItems.get(i).getTitle());
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The menu is closed before the listener runs, so a listener that opens another
                // popup or screen does not find this one still showing.
                popupMenu.dismiss();
                int position = menuItem.getItemId();
                if (mOnActionItemClickListener != null) {
                    mOnActionItemClickListener.onItemClick(MyPopup.this, position, mItems.get(position).getActionId());
                }
                // Returning true marks the tap as handled by this listener.
                return true;
            }
        });
        popupMenu.show();
    }

    public interface OnActionItemClickListener {
        void onItemClick(MyPopup source, int position, int actionId);
    }
}
