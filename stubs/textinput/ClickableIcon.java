package textinput;

import android.view.View;

/** Stand-in for a text field's end icon that a click is passed on to. */
public class ClickableIcon {
    public final View iconView;

    public ClickableIcon(View iconView) {
        this.iconView = iconView;
    }

    public void handleClick() {
        iconView.performClick();
    }
}
