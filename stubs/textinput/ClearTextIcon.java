package textinput;

import android.view.View;
import android.widget.EditText;

/** Stand-in for the text field's clear-text end icon: shown only while the field has text. */
public class ClearTextIcon {
    public EditText editText;
    public final View iconView;

    public ClearTextIcon(EditText editText, View iconView) {
        this.editText = editText;
        this.iconView = iconView;
    }

    public void refreshState() {
        iconView.setVisibility(editText != null && editText.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
