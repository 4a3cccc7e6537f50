/*
 * Runs one of several click actions, chosen by an integer code, on a target object that is cast to
 * the type that code needs. Code 0 finishes the web panel activity, 1 dismisses a date picker, 2
 * clears the field behind a clear icon, 3 forwards to a clickable icon, and any other code toggles
 * password masking. Each code must be paired with a target of the matching type, or the cast
 * throws ClassCastException.
 */
package app.server;

import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import checks.ArgChecks;

import com.dorlario.app.WebPanelActivity;

import com.google.android.material.datepicker.MaterialDatePicker;

import textinput.ClearTextIcon;
import textinput.ClickableIcon;
import textinput.PasswordToggleIcon;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * Picks the branch in onClick; WebPanelActivity passes 0 for its back button.
     */
    public final int action;
    public final Object target;

    public ActionClickListener(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        int act = action;

        switch (act) {
            case 0: {
                WebPanelActivity target = ((WebPanelActivity)this.target);
                ArgChecks.checkNotNullParameter(target, "this$0");
                target.finish();
                return;
            }
            case 1: {
                MaterialDatePicker picker = (MaterialDatePicker) this.target;
                picker.dismiss();
                throw null;
            }
            case 2: {
                ClearTextIcon clearTextIcon = (ClearTextIcon) this.target;
                EditText editText = clearTextIcon.editText;
                // With no attached field there is nothing to clear, so the icon state is not
                // refreshed either.
                if (editText != null) {
                    Editable text = editText.getText();
                    if (text != null) {
                        text.clear();
                    }

                    clearTextIcon.refreshState();
                }

                return;
            }
            case 3: {
                ((ClickableIcon)this.target).handleClick();
                return;
            }
        }

        // Codes other than 0 to 3 reach here, so the target must be a PasswordToggleIcon.
        PasswordToggleIcon toggleIcon = (PasswordToggleIcon) this.target;
        TextView textField = toggleIcon.editText;
        if (textField != null) {
            // The cursor end is read before the switch so it can be restored afterwards;
            // getSelectionEnd gives -1 when there is no selection, and the check below skips that
            // case.
            int sel = textField.getSelectionEnd();
            textField = toggleIcon.editText;
            // A masked field becomes plain; a field with no transformation, or any other kind,
            // becomes masked.
            if (textField != null && textField.getTransformationMethod() instanceof PasswordTransformationMethod) {
                toggleIcon.editText.setTransformationMethod(null);
            } else {
                toggleIcon.editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }

            if (sel >= 0) {
                toggleIcon.editText.setSelection(sel);
            }

            toggleIcon.refreshState();
        }
    }
}
