package app.ui;

import android.content.Context;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatDialog;

/** Stand-in for the UI library's dialog whose own key dispatch KeyDispatchAdapter hands events to. */
public class AudioLibrary extends AppCompatDialog {
    public AudioLibrary(Context context) {
        super(context);
    }

    public boolean handleKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }
}
