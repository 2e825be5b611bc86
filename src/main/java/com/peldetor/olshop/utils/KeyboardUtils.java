package com.peldetor.olshop.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells when the soft keyboard shows or hides. Android has no such event, so the listener watches
 * the layouts of the activity's content: the keyboard counts as shown while it covers more than
 * KEYBOARD_MIN_HEIGHT_DP at the bottom of the window.
 */
public class KeyboardUtils {

    // Above a navigation bar (48dp), below any soft keyboard.
    private static final int KEYBOARD_MIN_HEIGHT_DP = 150;

    /**
     * The listener is called on every change, not on the first layout: the keyboard is taken to
     * be hidden at the start.
     */
    public static void addKeyboardToggleListener(Activity activity, final SoftKeyboardToggleListener listener) {
        final View rootView = activity.findViewById(android.R.id.content);
        final float minHeight = KEYBOARD_MIN_HEIGHT_DP * activity.getResources().getDisplayMetrics().density;

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean wasVisible = false;

            @Override
            public void onGlobalLayout() {
                Rect visibleFrame = new Rect();
                rootView.getWindowVisibleDisplayFrame(visibleFrame);
                int coveredHeight = rootView.getRootView().getHeight() - visibleFrame.bottom;

                boolean isVisible = coveredHeight > minHeight;
                if (isVisible != wasVisible) {
                    wasVisible = isVisible;
                    listener.onToggleSoftKeyboard(isVisible);
                }
            }
        });
    }

    public interface SoftKeyboardToggleListener {
        void onToggleSoftKeyboard(boolean isVisible);
    }
}
