/*
 * Shows a Dialog whose content is the mm_select list, filled from the caller's ListViewAdapter,
 * and hands the tapped ListViewItem to OnDialogSelect. The Builder's onBuildDone wires the list
 * after build has created the content views and before show is called.
 */
package com.norritec.mymaterial.app;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.peldetor.olshop.R;

/**
 * A single-choice list dialog: the item with the current value is checked, a tap closes the
 * dialog and hands over the item.
 */
public class Select {

    Context mContext;

    public Select(Context context) {
        mContext = context;
    }

    public void open(final String value, final ListViewAdapter adapter, final OnDialogSelect onDialogSelect) {
        Dialog.Builder builder = new Dialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                ListView listView = dialog.findViewById(R.id.mm_select_list);
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                listView.setAdapter(adapter);
                // This finds the first item whose value equals value. A result of -1 means no item
                // matched, for example null against non-null values, and then nothing is checked.
                int position = adapter.getPositionFromValue(value);
                if (position >= 0) {
                    listView.setItemChecked(position, true);
                }
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        dialog.dismiss();
                        // position is the tapped row in this adapter, so getItem returns that
                        // row's ListViewItem.
                        onDialogSelect.onSelect(adapter.getItem(position));
                    }
                });
            }
        };
        builder.contentView(R.layout.mm_select);
        builder.build(mContext).show();
    }

    public interface OnDialogSelect {
        void onSelect(ListViewItem item);
    }
}
