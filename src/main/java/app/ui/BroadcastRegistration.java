package app.ui;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import androidx.fragment.app.c0_2;

import java.util.HashSet;

import androidx.core.os.CancellationSignal;
import util.HashUtils;

/**
 * The two constructors use the fields differently. With a c0_2 host, the receiver is a
 * CancellationSignal. With an AppWindow, host holds the BroadcastReceiver, which is created on first
 * register.
 */
public abstract class BroadcastRegistration {
    public Object host;
    public final Object receiver;

    public abstract IntentFilter createIntentFilter();

    public abstract int getType();

    public abstract void refresh();

    public BroadcastRegistration(c0_2 host, CancellationSignal signal) {
        this.host = host;
        this.receiver = signal;
    }

    public final void detach() {
        HashSet listenersSet = ((c0_2) this.host).e;
        // b() is called only when this removal emptied the set.
        if (listenersSet.remove((CancellationSignal) this.receiver) && listenersSet.isEmpty()) {
            ((c0_2) this.host).b();
        }
    }

    public BroadcastRegistration(AppWindow appWindow) {
        this.receiver = appWindow;
    }

    public final boolean matchesConfig() {
        int currentState = HashUtils.ordinalOf(((c0_2) this.host).c.E);
        int finalState = ((c0_2) this.host).a;
        // True when both states are equal, or when neither of them is 2.
        return currentState == finalState || currentState != 2 && finalState != 2;
    }

    public final void register() {
        // Unregistering first means a receiver is never registered twice.
        unregister();
        IntentFilter intentFilter = createIntentFilter();
        // With no actions nothing is registered, and host stays null.
        if (intentFilter.countActions() == 0) {
            return;
        }
        if (this.host == null) {
            this.host = new AlertItem(this);
        }
        ((AppWindow) this.receiver).context.registerReceiver(
                (BroadcastReceiver) this.host, intentFilter);
    }

    public final void unregister() {
        if (this.host != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. Ignoring it makes repeated calls harmless.
            try {
                ((AppWindow) this.receiver).context.unregisterReceiver(
                        (BroadcastReceiver) this.host);
            } catch (IllegalArgumentException unused) {
            }
            this.host = null;
        }
    }
}
