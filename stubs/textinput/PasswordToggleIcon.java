package textinput;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

/** Stand-in for the text field's password toggle end icon: activated while the password shows. */
public class PasswordToggleIcon {
    public EditText editText;
    public final View iconView;

    public PasswordToggleIcon(EditText editText, View iconView) {
        this.editText = editText;
        this.iconView = iconView;
    }

    public void refreshState() {
        iconView.setActivated(editText != null && !(editText.getTransformationMethod() instanceof PasswordTransformationMethod));
    }
}
