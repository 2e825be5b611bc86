package com.norritec.mypopup;

/**
 * An entry of a MyPopup: the action id handed to the listener, the caller's own value and the
 * title shown.
 */
public class MyPopupItem {

    private int mActionId;
    private String mValue;
    private String mTitle;

    public MyPopupItem(int actionId, String value, String title) {
        mActionId = actionId;
        mValue = value;
        mTitle = title;
    }

    public int getActionId() {
        return mActionId;
    }

    public String getValue() {
        return mValue;
    }

    public String getTitle() {
        return mTitle;
    }
}
