/*
 * Starts the app's background service once the device has booted, in response to either the
 * standard boot action or the quick-boot power-on action.
 */
package com.dorlario.app;

import checks.ArgChecks;

import androidx.core.content.ContextCompat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class BootReceiver extends BroadcastReceiver {
   @Override // android.content.BroadcastReceiver
   public final void onReceive(Context context, Intent intent) {
      ArgChecks.checkNotNullParameter(context, "context");
      if (intent != null) {
         String action = intent.getAction();
         // A null intent, a null action or any other action makes the receiver do nothing.
         if (action != null
            && (
               ArgChecks.areEqual(action, "android.intent.action.BOOT_COMPLETED") || ArgChecks.areEqual(action, "android.intent.action.QUICKBOOT_POWERON")
            )) {
            Intent serviceIntent = new Intent(context, DorlaRioService.class);
            // From Android 8.0 a background app cannot freely call startService, so on those
            // versions the service is started as a foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
               ContextCompat.startForegroundService(context, serviceIntent);
            } else {
               context.startService(serviceIntent);
            }
         }
      }
   }
}
