/*
 * Stand-in for qapqap TimelineView's org.qap.ctimelineview.TimelineViewAdapter, which can't be had
 * here: the library is served only by JitPack, which this build can't reach. Its rows are built in
 * code, not from the library's layout.
 */
package org.qap.ctimelineview;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Shows TimelineRows: on the left the row's image with its line below it, on the right the date,
 * title and description, each in the row's colours and sizes.
 */
public class TimelineViewAdapter extends ArrayAdapter<TimelineRow> {

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    /**
     * The resource is not used (rows are built in code). With orderTheList the list itself is sorted
     * by date, newest first; rows without a date go last.
     */
    public TimelineViewAdapter(Context context, int resource, ArrayList<TimelineRow> objects, boolean orderTheList) {
        super(context, resource, objects);
        if (orderTheList) {
            Collections.sort(objects, new Comparator<TimelineRow>() {
                @Override
                public int compare(TimelineRow a, TimelineRow b) {
                    if (a.getDate() == null) {
                        return b.getDate() == null ? 0 : 1;
                    }
                    if (b.getDate() == null) {
                        return -1;
                    }
                    return b.getDate().compareTo(a.getDate());
                }
            });
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowViews views;
        if (convertView == null) {
            views = new RowViews(getContext());
            convertView = views.root;
            convertView.setTag(views);
        } else {
            views = (RowViews) convertView.getTag();
        }

        TimelineRow row = getItem(position);

        views.image.setImageBitmap(row.getImage());
        ViewGroup.LayoutParams imageParams = views.image.getLayoutParams();
        imageParams.width = dp(row.getImageSize());
        imageParams.height = dp(row.getImageSize());
        views.image.setLayoutParams(imageParams);

        views.line.setBackgroundColor(row.getBellowLineColor());
        ViewGroup.LayoutParams lineParams = views.line.getLayoutParams();
        lineParams.width = dp(row.getBellowLineSize());
        views.line.setLayoutParams(lineParams);

        views.date.setText(row.getDate() == null ? "" : dateFormat.format(row.getDate()));
        views.date.setTextColor(row.getDateColor());
        views.title.setText(row.getTitle());
        views.title.setTextColor(row.getTitleColor());
        views.description.setText(row.getDescription());
        views.description.setTextColor(row.getDescriptionColor());

        return convertView;
    }

    private int dp(int value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }

    /** The views of one row: a horizontal LinearLayout of [image over line] and [date, title, description]. */
    private class RowViews {

        final LinearLayout root;
        final ImageView image;
        final View line;
        final TextView date;
        final TextView title;
        final TextView description;

        RowViews(Context context) {
            root = new LinearLayout(context);
            root.setOrientation(LinearLayout.HORIZONTAL);
            root.setPadding(dp(8), 0, dp(8), 0);

            LinearLayout left = new LinearLayout(context);
            left.setOrientation(LinearLayout.VERTICAL);
            left.setGravity(Gravity.CENTER_HORIZONTAL);
            image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            left.addView(image, new LinearLayout.LayoutParams(0, 0));
            // Fills the row's height below the image, joining this row to the next.
            line = new View(context);
            left.addView(line, new LinearLayout.LayoutParams(0, 0, 1f));
            root.addView(left, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

            LinearLayout right = new LinearLayout(context);
            right.setOrientation(LinearLayout.VERTICAL);
            right.setPadding(dp(8), dp(4), 0, dp(12));
            date = new TextView(context);
            date.setTextSize(12);
            title = new TextView(context);
            title.setTextSize(16);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            description = new TextView(context);
            description.setTextSize(14);
            right.addView(date);
            right.addView(title);
            right.addView(description);
            root.addView(right, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
    }
}
