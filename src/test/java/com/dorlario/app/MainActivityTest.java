package com.dorlario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.server.ScheduleStore;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsStatusTexts() {
        ScheduleStore.loaded = false;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        MainActivity activity = controller.get();
        System.out.println("ctm=" + System.currentTimeMillis() + " real=" + java.time.Instant.now().toEpochMilli());
        assertTrue(((TextView) activity.findViewById(R.id.tv_clock)).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals("Servicio iniciando...", ((TextView) activity.findViewById(R.id.tv_server_status)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.tv_next_alarm)).getText().toString().startsWith("Próximo timbre: "));
        controller.pause().stop().destroy();
    }
}
