package input;

import android.view.KeyEvent;

/** Stand-in for the UI library's key-event callback; true when the event was handled. */
public interface KeyCallback {
    boolean onKeyEvent(KeyEvent keyEvent);
}
