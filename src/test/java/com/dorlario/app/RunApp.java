package com.dorlario.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app as a phone would, with Robolectric as the host (see README): not a test, and
 * left out of the test run. Runs for -Drun.seconds (default 600).
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws Exception {
        // The host has no media decoder: every file plays as a 3-second sound.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Android creates the service that MainActivity asked for; Robolectric only records it.
        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(DorlaRioService.class, started).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + Long.getLong("run.seconds", 600) * 1000;
        long last = System.currentTimeMillis();
        long nextPrint = 0;
        System.out.println("Web panel and API at http://127.0.0.1:8080");
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            long now = System.currentTimeMillis();
            // The main looper's clock follows the wall clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (now >= nextPrint) {
                nextPrint = now + 5000;
                for (int id : new int[]{R.id.tv_clock, R.id.tv_server_status, R.id.tv_next_alarm, R.id.tv_playback_state, R.id.tv_lan_url, R.id.tv_audio_output}) {
                    System.out.println(((TextView) activity.findViewById(id)).getText());
                }
                System.out.println();
            }
        }
    }
}
