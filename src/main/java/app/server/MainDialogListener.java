/*
 * Dialog button handler with two actions chosen by kind. Kind 0 opens the system screen for
 * granting notification-policy (Do Not Disturb) access. Any other kind stops the playing alarm,
 * logs an EMERGENCY_STOP entry and refreshes the activity's status.
 */
package app.server;

import android.content.DialogInterface;
import android.content.Intent;

import com.dorlario.app.MainActivity;

import checks.ArgChecks;

public final class MainDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public MainDialogListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                ArgChecks.checkNotNullParameter(this.activity, "this$0");
                try {
                    Intent intent = new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS");
                    this.activity.startActivity(intent);
                } catch (Exception unused) {
                }
                return;
            default:
                ArgChecks.checkNotNullParameter(this.activity, "this$0");
                AlarmPlayer.stop();
                ScheduleStore.addLog("consola_movil", "local", "EMERGENCY_STOP", "Alarma de emergencia detenida desde móvil", "127.0.0.1");
                this.activity.updateStatus();
                return;
        }
    }
}
