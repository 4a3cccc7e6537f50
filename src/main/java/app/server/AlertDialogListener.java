/*
 * Click handler for emergency alerts, with two modes chosen by the constructor. In list mode (kind
 * 0), tapping an alert opens a confirmation dialog whose positive button carries a new
 * confirm-mode listener (kind 1) for that alert. Confirming plays the alert, records an
 * EMERGENCY_TRIGGER log entry and then refreshes the activity's status. The cancel button has no
 * listener, so it only closes the dialog.
 */
package app.server;

import androidx.appcompat.app.AlertDialog;

import android.content.DialogInterface;

import com.dorlario.app.MainActivity;

import java.util.List;

import checks.ArgChecks;
import util.HashUtils;

public final class AlertDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object payload;
    public final MainActivity activity;

    public AlertDialogListener(MainActivity activity, List list) {
        this.kind = 0;
        this.activity = activity;
        this.payload = list;
    }

    public AlertDialogListener(SpecialAlert alert, MainActivity activity) {
        this.kind = 1;
        this.payload = alert;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0: {
                List<SpecialAlert> alerts = (List<SpecialAlert>) this.payload;
                ArgChecks.checkNotNullParameter(activity, "this$0");
                ArgChecks.checkNotNullParameter(alerts, "$alerts");
                // which is the index of the tapped row, so the list must be in the same order as
                // the items the dialog showed.
                SpecialAlert alert = alerts.get(which);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Confirmar activaci\u00f3n");
                String message = HashUtils.concat("\u00bfSeguro que deseas activar ahora:\n\n\"", alert.name, "\"?\n\nSonar\u00e1 inmediatamente por la megafon\u00eda.");
                builder.setMessage(message);
                AlertDialogListener confirmListener = new AlertDialogListener(alert, activity);
                builder.setPositiveButton("S\u00cd, ACTIVAR", confirmListener);
                builder.setNegativeButton("Cancelar", null);
                builder.create().show();
                return;
            }
            // Any kind other than 0 is the confirm step. Only the second constructor sets such a
            // kind, and it sets it to 1.
            default: {
                SpecialAlert alert = (SpecialAlert) this.payload;
                ArgChecks.checkNotNullParameter(alert, "$alert");
                ArgChecks.checkNotNullParameter(activity, "this$0");
                AlarmPlayer.playEmergency(alert);
                ScheduleStore.addLog("consola_movil", "local", "EMERGENCY_TRIGGER", "Activada desde m\u00f3vil: '" + alert.name + "'", "127.0.0.1");
                activity.updateStatus();
                return;
            }
        }
    }
}
