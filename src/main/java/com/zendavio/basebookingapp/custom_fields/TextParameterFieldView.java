/*
 * Represents one text-valued custom parameter, either as an editable autocomplete input or as a
 * read-only text view with links. The constructor stores the initial contents, hint, error text
 * and flags. getValueView builds the input, and checkValue validates its text against the optional
 * checkbox dependency and the canBeEmpty flag. A non-empty value that passes is added to the
 * autocomplete cache under the field's label, so it is offered again to fields with the same
 * label.
 */
package com.zendavio.basebookingapp.custom_fields;

import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.zendavio.androidtools.GeneralTools;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.enums.ParameterFieldType;
import com.zendavio.basebookingapp.tools.AutocompleteCacheAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Text input field for a custom parameter; the editable view is only created by getValueView, so
 * checkValue, getValue and getEditableViews read editText only when the field is shown.
 */
public class TextParameterFieldView extends ParameterFieldView {
    /**
     * Stays null until getValueView runs.
     */
    private AppCompatAutoCompleteTextView editText;
    private String contents, hint, errorText;
    private CheckParameterFieldView dependency;
    private boolean singleLine, canBeEmpty;


    public TextParameterFieldView(AbstractWebserviceActivity c, String label, CheckParameterFieldView dependency, String errorText,
                                  boolean singleLine, ParameterFieldType type, String contents, String hint, boolean canBeEmpty, boolean shown,
                                  boolean editable) {
        super(c, label, type, shown, editable);
        this.dependency = dependency;
        this.errorText = errorText;
        this.singleLine = singleLine;
        this.contents = contents;
        this.hint = hint;
        this.canBeEmpty = canBeEmpty;
    }

    @Override
    public View getValueView(boolean isLastEditText) {
        editText = new AppCompatAutoCompleteTextView(getContext());
        // The id comes from the label's hash, so each build of the field for a given label gets
        // the same id.
        editText.setId(getLabel().hashCode());
        editText.setText(contents);
        editText.setHint(hint);
        // Done on the last input and Next on the others, so the keyboard steps through the fields
        // in order.
        if (isLastEditText) {
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        } else {
            editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        if (singleLine) {
            editText.setSingleLine();
        }
        editText.setThreshold(0);
        // Suggestions are the values that checkValue cached earlier for this label.
        editText.setAdapter(AutocompleteCacheAdapter.getArrayAdapterForField(getContext(), getLabel()));
        return editText;
    }

    @Override
    public View getUneditableValueView() {
        TextView textView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_textview_view, null);
        GeneralTools.putTextToTextViewInclLinks(textView, contents);
        return textView;
    }

    @Override
    public String checkValue() {
        // A hidden field never built editText and is not checked, as in FieldViewHolder.checkFields.
        if (!isShown()) {
            return null;
        }
        // A checked dependency makes the field required even when canBeEmpty is true: with
        // canBeEmpty true, the dependency checked and empty text, errorText is returned.
        if (dependency != null && dependency.getValue() && editText.getText().toString().isEmpty()) {
            return errorText;
        } else
        if (!canBeEmpty && editText.getText().toString().isEmpty()) {
            return errorText;
        } else {
            // Only text that passed both checks and is non-empty is cached, so empty or rejected
            // input never becomes a suggestion.
            if (editText.getText().length() != 0) {
                AutocompleteCacheAdapter.addNewValue(getContext(), getLabel(), editText.getText().toString());
            }
            return null;
        }
    }

    @Override
    public String getValue() {
        // A hidden field returns its initial contents unchanged.
        return isShown() ? editText.getText().toString() : contents;
    }

    @Override
    public List<View> getEditableViews() {
        List<View> list = new ArrayList<>();
        // A hidden field yields an empty list.
        if (isShown()) {
            list.add(editText);
        }
        return list;
    }
}
