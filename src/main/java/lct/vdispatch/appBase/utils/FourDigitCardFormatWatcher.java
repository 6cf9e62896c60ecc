/*
 * Reformats the field after each edit by stripping everything but digits and putting a space
 * before every fourth digit after the first.
 */
package lct.vdispatch.appBase.utils;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Groups a card number in fours as it is typed: "4242 4242 4242 4242".
 */
public class FourDigitCardFormatWatcher implements TextWatcher {
    private boolean mFormatting;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The replace below fires this watcher again; the flag makes that nested call return at
        // once.
        if (mFormatting) return;
        String digits = s.toString().replaceAll("[^0-9]", "");
        StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && i % 4 == 0) formatted.append(' ');
            formatted.append(digits.charAt(i));
        }
        // e.g. typing a fifth digit gives "42424", rewritten to "4242 4"; text already in shape is
        // not replaced, which also ends the loop.
        if (!formatted.toString().equals(s.toString())) {
            mFormatting = true;
            s.replace(0, s.length(), formatted);
            mFormatting = false;
        }
    }
}
