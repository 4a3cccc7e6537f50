package app.ui;

import android.content.Context;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Window;

/**
 * Stand-in for the UI library's window delegate, the host of DecorFrameLayout and
 * BroadcastRegistration: it keeps the window's panels and sees key events before the views do.
 * A closed panel is reported to the context when it is a Window.Callback, as an activity is.
 */
public class AppWindow {
    public final Context context;
    private final SparseArray<PanelState> panels = new SparseArray<>();

    public AppWindow(Context context) {
        this.context = context;
    }

    /** One panel of the window, such as the options panel (0). */
    public static final class PanelState {
        public final int featureId;
        public boolean isOpen;

        PanelState(int featureId) {
            this.featureId = featureId;
        }
    }

    public PanelState getPanelState(int featureId) {
        PanelState state = panels.get(featureId);
        if (state == null) {
            state = new PanelState(featureId);
            panels.put(featureId, state);
        }
        return state;
    }

    public void closePanel(PanelState state, boolean doCallback) {
        boolean wasOpen = state.isOpen;
        state.isOpen = false;
        if (doCallback && wasOpen && context instanceof Window.Callback) {
            ((Window.Callback) context).onPanelClosed(state.featureId, null);
        }
    }

    /** Back closes the open options panel and is consumed; any other key is left to the views. */
    public boolean handleKeyEvent(KeyEvent event) {
        PanelState state = panels.get(0);
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && state != null && state.isOpen) {
            if (event.getAction() == KeyEvent.ACTION_UP) closePanel(state, true);
            return true;
        }
        return false;
    }
}
