package com.zendavio.basebookingapp.tools;

import android.widget.ArrayAdapter;

import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Remembers the values typed into text fields, per field label, so the same field can suggest
 * them again later. All labels share one Paper entry (labels are not safe as Paper keys), which
 * CacheAdapter.clear keeps.
 */
public class AutocompleteCacheAdapter {

    private static final String AUTOCOMPLETE_KEY = "autocomplete";

    /**
     * The newest value comes first; a value already known moves to the front.
     */
    public static void addNewValue(final AbstractWebserviceActivity context, final String fieldLabel, final String value) {
        // The whole map is read and written back on each call, since all labels share one entry.
        HashMap<String, ArrayList<String>> allValues = getAllValues();
        ArrayList<String> values = allValues.get(fieldLabel);
        if (values == null) {
            values = new ArrayList<>();
            allValues.put(fieldLabel, values);
        }
        // Removing first keeps each value once: [b, a] plus a gives [a, b].
        values.remove(value);
        values.add(0, value);
        Paper.book().write(AUTOCOMPLETE_KEY, allValues);
    }

    public static ArrayAdapter<String> getArrayAdapterForField(final AbstractWebserviceActivity context, final String fieldLabel) {
        ArrayList<String> values = getAllValues().get(fieldLabel);
        // An unknown label gives an empty adapter, not a null list.
        return new ArrayAdapter<>(context, android.R.layout.simple_dropdown_item_1line,
                values != null ? values : new ArrayList<String>());
    }

    private static HashMap<String, ArrayList<String>> getAllValues() {
        // A missing entry reads as an empty map.
        return Paper.book().read(AUTOCOMPLETE_KEY, new HashMap<String, ArrayList<String>>());
    }
}
