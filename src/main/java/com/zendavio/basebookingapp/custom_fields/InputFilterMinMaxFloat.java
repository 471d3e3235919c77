package com.zendavio.basebookingapp.custom_fields;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Rejects an edit whose resulting text is a number outside min..max. A text that is not yet a
 * number ("", "-", ".") is let through so that a value can be typed from its start.
 */
public class InputFilterMinMaxFloat implements InputFilter {

    private float min;
    private float max;

    public InputFilterMinMaxFloat(Float min, Float max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Builds the text as it would be after the edit. For dest "12" with "5" inserted at 1,
        // this gives "152".
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (result.isEmpty() || result.equals("-") || result.equals(".") || result.equals("-.")) {
            // Null accepts the edit unchanged.
            return null;
        }
        try {
            float value = Float.parseFloat(result);
            // Both bounds are inclusive.
            if (value >= min && value <= max) {
                return null;
            }
        } catch (NumberFormatException e) {
            // not a number: rejected below
        }
        // Returning an empty text discards the typed characters.
        return "";
    }
}
