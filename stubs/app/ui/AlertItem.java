package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Stand-in for the UI library's receiver behind a BroadcastRegistration: each broadcast refreshes it. */
public final class AlertItem extends BroadcastReceiver {
    public final BroadcastRegistration registration;

    public AlertItem(BroadcastRegistration registration) {
        this.registration = registration;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        registration.refresh();
    }
}
