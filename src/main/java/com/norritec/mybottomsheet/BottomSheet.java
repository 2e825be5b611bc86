package com.norritec.mybottomsheet;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.peldetor.olshop.R;

/**
 * A sheet at the bottom of the screen listing the items of a menu resource.
 */
public class BottomSheet extends BottomSheetDialog {

    public BottomSheet(Context context) {
        super(context);
    }

    public static class Builder {

        private Activity mActivity;
        private int mSheetMenuId;
        private DialogInterface.OnClickListener mListener;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        public Builder sheet(int menuResId) {
            mSheetMenuId = menuResId;
            return this;
        }

        /**
         * A tap on an item calls the listener with the item's menu id as which, then closes the
         * sheet.
         */
        public Builder listener(DialogInterface.OnClickListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * One row per visible menu item, in menu order; each row view has the item's id.
         */
        public BottomSheet show() {
            final BottomSheet bottomSheet = new BottomSheet(mActivity);

            // PopupMenu is only used to get a Menu to inflate into
            PopupMenu popupMenu = new PopupMenu(mActivity, new View(mActivity));
            popupMenu.inflate(mSheetMenuId);
            Menu menu = popupMenu.getMenu();

            LayoutInflater inflater = LayoutInflater.from(bottomSheet.getContext());
            LinearLayout list = (LinearLayout) inflater.inflate(R.layout.mm_bottom_sheet, null);
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (!item.isVisible()) {
                    continue;
                }
                TextView row = (TextView) inflater.inflate(R.layout.mm_bottom_sheet_item, list, false);
                row.setId(item.getItemId());
                row.setText(item.getTitle());
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mListener != null) {
                            mListener.onClick(bottomSheet, view.getId());
                        }
                        bottomSheet.dismiss();
                    }
                });
                list.addView(row);
            }
            bottomSheet.setContentView(list);
            bottomSheet.show();
            return bottomSheet;
        }
    }
}
