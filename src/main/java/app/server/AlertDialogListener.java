package app.server;

import W.N_2;

import android.content.DialogInterface;

import com.dorlario.app.MainActivity;

import java.util.ArrayList;
import java.util.List;

import app.ui.e_2;
import util.HashUtils;

public final class AlertDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object payload;
    public final MainActivity activity;

    /**
     * kind 0 holds the alert list behind a chooser dialog. kind 1 holds the single alert to play.
     */
    public AlertDialogListener(MainActivity activity, ArrayList list) {
        this.kind = 0;
        this.activity = activity;
        this.payload = list;
    }

    public AlertDialogListener(AlertItem alert, MainActivity activity) {
        this.kind = 1;
        this.payload = alert;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0: {
                List<AlertItem> alerts = (List<AlertItem>) this.payload;
                int baseIndex = MainActivity.baseIndex;
                B0.a_2.v(activity, "this$0");
                B0.a_2.v(alerts, "$alerts");
                // which is the tapped row index, so the list must be in the same order as the
                // items shown.
                AlertItem alert = alerts.get(which);
                N_2 builder = new N_2(activity);
                builder.g("Confirmar activaci\u00f3n");
                String message = HashUtils.concat("\u00bfSeguro que deseas activar ahora:\n\n\"", alert.name, "\"?\n\nSonar\u00e1 inmediatamente por la megafon\u00eda.");
                Object params = builder.b;
                ((e_2) params).f = message;
                // Confirming fires a kind 1 listener for this alert. Cancel has no listener and
                // only closes the dialog.
                AlertDialogListener listener1 = new AlertDialogListener(alert, activity);
                e_2 positiveParams = (e_2) params;
                positiveParams.g = "S\u00cd, ACTIVAR";
                positiveParams.h = listener1;
                e_2 negativeParams = (e_2) params;
                negativeParams.i = "Cancelar";
                negativeParams.j = null;
                builder.a().show();
                return;
            }
            default: {
                AlertItem alert = (AlertItem) this.payload;
                int baseIndex = MainActivity.baseIndex;
                B0.a_2.v(alert, "$alert");
                B0.a_2.v(activity, "this$0");
                Object playerLock = AlarmPlayer.lock;
                // Plays at once on confirmation. It then records EMERGENCY_TRIGGER with the alert
                // name and refreshes the status.
                AlarmPlayer.playEmergency(alert);
                Object storeLock = ScheduleStore.lock;
                String str1 = "Activada desde m\u00f3vil: '" + alert.name + "'";
                ScheduleStore.addLog("consola_movil", "local", "EMERGENCY_TRIGGER", str1, "127.0.0.1");
                activity.updateStatus();
                return;
            }
        }
    }
}
