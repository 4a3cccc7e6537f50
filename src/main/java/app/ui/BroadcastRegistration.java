/*
 * Serves two uses that share the same two fields. With an operation host, detach removes this
 * object's CancellationSignal from the operation's signal set and completes the operation once the
 * set is empty. matchesConfig compares the operation target's state with its final state. With an
 * AppWindow, register and unregister keep at most one BroadcastReceiver registered on the window's
 * context.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import androidx.fragment.app.SpecialEffectsOperation;

import java.util.HashSet;

import androidx.core.os.CancellationSignal;
import util.HashUtils;

/**
 * The two constructors use the fields differently. With an operation host, the receiver is a
 * CancellationSignal. With an AppWindow, host holds the BroadcastReceiver, which is created on first
 * register.
 */
public abstract class BroadcastRegistration {
    public Object host;
    public final Object receiver;

    public abstract IntentFilter createIntentFilter();

    public abstract int getType();

    public abstract void refresh();

    public BroadcastRegistration(SpecialEffectsOperation host, CancellationSignal signal) {
        this.host = host;
        this.receiver = signal;
    }

    /**
     * Valid only after the operation constructor, since host is cast to SpecialEffectsOperation.
     */
    public final void detach() {
        HashSet<CancellationSignal> signals = ((SpecialEffectsOperation) this.host).specialEffectsSignals;
        // complete() is called only when this removal emptied the set.
        if (signals.remove(this.receiver) && signals.isEmpty()) {
            ((SpecialEffectsOperation) this.host).complete();
        }
    }

    public BroadcastRegistration(AppWindow appWindow) {
        this.receiver = appWindow;
    }

    public final boolean matchesConfig() {
        int currentState = HashUtils.ordinalOf(((SpecialEffectsOperation) this.host).target.state);
        int finalState = ((SpecialEffectsOperation) this.host).finalState;
        // True when the states are equal or neither of them is 2. Example: 1 and 3 give true, 2
        // and 2 give true, 2 and 1 give false.
        return currentState == finalState || currentState != 2 && finalState != 2;
    }

    public final void register() {
        // Unregistering first keeps a single receiver; with an empty filter the method returns
        // after that, leaving nothing registered.
        unregister();
        IntentFilter intentFilter = createIntentFilter();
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
            try {
                ((AppWindow) this.receiver).context.unregisterReceiver(
                        (BroadcastReceiver) this.host);
            } catch (IllegalArgumentException unused) {
            }
            this.host = null;
        }
    }
}
