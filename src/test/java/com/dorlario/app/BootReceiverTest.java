/*
 * Checks under Robolectric that boot broadcasts make the app start DorlaRioService and that other
 * intents do not. Each of the two boot actions is broadcast through the application and must leave
 * a recorded service start naming that class. A screen-on broadcast, a null intent and a
 * package-replaced intent then follow, and none of them may record a start.
 */
package com.dorlario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    @Test
    public void bootActionsStartServiceOthersDoNot() {
        Application app = RuntimeEnvironment.getApplication();
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON"}) {
            app.sendBroadcast(new Intent(action));
            // The broadcast is delivered on the main looper, so the looper is idled before the
            // started-service queue is read.
            ShadowLooper.idleMainLooper();
            Intent started = shadowOf(app).getNextStartedService();
            // The action string is the failure message, so a failure names the boot action that
            // missed.
            assertEquals(action, DorlaRioService.class.getName(), started.getComponent().getClassName());
        }
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        // Calling onReceive directly reaches intents no broadcast would bring, null among them.
        new BootReceiver().onReceive(app, null);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // getNextStartedService pops entries, and the loop already took both boot starts, so null
        // here means none of the three later intents started anything.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
