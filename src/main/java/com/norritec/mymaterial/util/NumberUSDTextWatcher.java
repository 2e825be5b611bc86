package com.norritec.mymaterial.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.norritec.myutils.StringFunc;

/**
 * Keeps an amount field in the form StringFunc.toDollar writes and StringFunc.dollarToDouble
 * reads: the whole part grouped with ',' ("1,234"), then, once a '.' is typed, up to two
 * decimals as typed ("1,234.5"). Anything but digits and the first '.' is dropped, and the
 * cursor goes to the end.
 */
public class NumberUSDTextWatcher implements TextWatcher {

    private final EditText mEditText;
    private boolean mFormatting = false;

    public NumberUSDTextWatcher(EditText editText) {
        mEditText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mFormatting) {
            return;
        }
        String text = s.toString();
        String formatted = format(text);
        if (!formatted.equals(text)) {
            mFormatting = true;
            mEditText.setText(formatted);
            mEditText.setSelection(formatted.length());
            mFormatting = false;
        }
    }

    private static String format(String text) {
        int dot = text.indexOf('.');
        String whole = (dot < 0 ? text : text.substring(0, dot)).replaceAll("[^0-9]+", "");
        // toDollar drops a trailing '.', so the typed fraction is kept apart
        String formatted = whole.isEmpty() ? "" : StringFunc.toDollar(whole);
        if (dot >= 0) {
            String fraction = text.substring(dot + 1).replaceAll("[^0-9]+", "");
            if (fraction.length() > 2) {
                fraction = fraction.substring(0, 2);
            }
            formatted = (formatted.isEmpty() ? "0" : formatted) + "." + fraction;
        }
        return formatted;
    }
}
