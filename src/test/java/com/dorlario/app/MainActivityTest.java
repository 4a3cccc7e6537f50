/*
 * Drives MainActivity under Robolectric and checks the text of its status views, its emergency
 * alert dialogs, and its battery and silence buttons. Each test resets the static store, the
 * service flag and the player in setUp, then launches the activity and changes that shared static
 * state directly. It advances the main looper so the activity's one-second refresh copies the
 * changes into the views. Dialog helpers act on the latest dialog shown, so each press must follow
 * the click that opened that dialog.
 */
package com.dorlario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.server.Alarm;
import app.server.AlarmPlayer;
import app.server.AppConfig;
import app.server.ScheduleStore;
import app.util.NetworkUtils;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // These fields are static and carry over between tests in the same process, so each test
        // resets them to the same baseline before launching.
        ScheduleStore.loaded = false;
        ScheduleStore.config = new AppConfig(false, null, 0, 2047);
        DorlaRioService.running = false;
        AlarmPlayer.stop();
        // Every data source reports a 60000 ms duration with no preparation delay, so a started
        // sound is still playing during the one-second ticks used here.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() {
        DorlaRioService.running = false;
        AlarmPlayer.stop();
        // controller stays null if a test fails before launch. Pausing, stopping and destroying
        // ends the activity's lifecycle before the next test resets the statics.
        if (controller != null) controller.pause().stop().destroy();
    }

    private void launch() {
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs whatever start-up posted to the main looper, so the status views already hold their
        // first values when launch returns.
        ShadowLooper.idleMainLooper();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private void tick() {
        // Moves the paused main looper's clock one second forward and runs everything due in that
        // window, including a refresh scheduled once per second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void press(int button) {
        dialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Scans every entry of the store's log array for an exact action match, so an entry counts
     * wherever it sits.
     */
    private boolean logged(String action) throws Exception {
        JSONArray logs = ScheduleStore.getLogsJson();
        for (int i = 0; i < logs.length(); i++) {
            if (logs.getJSONObject(i).getString("action").equals(action)) return true;
        }
        return false;
    }

    @Test
    public void launchShowsStatusTexts() {
        launch();
        assertTrue(text(R.id.tv_clock).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals("Servicio iniciando...", text(R.id.tv_server_status));
        assertTrue(text(R.id.tv_next_alarm).startsWith("Próximo timbre: "));
    }

    @Test
    public void statusTextsFollowServiceAndData() throws Exception {
        launch();
        // One bell two hours ahead on every day, in the active profile.
        String at = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + 7200_000));
        // Clearing the alarms leaves the test bell as the only candidate for the next bell.
        ScheduleStore.config.alarms.clear();
        ScheduleStore.config.alarms.add(new Alarm("alm_t", "normal", "Prueba", at, Arrays.asList(1, 2, 3, 4, 5, 6, 7),
                true, "single", "aud_timbre", "", "fixed", 60, 0, 100, false));
        // The flag alone changes nothing on screen. The new status appears only after a refresh
        // runs, which tick triggers.
        DorlaRioService.running = true;
        tick();
        assertEquals("Activo — Perfil: Horario Lectivo Normal", text(R.id.tv_server_status));
        // at contains only digits and colons, so it can go into the pattern unescaped. The two
        // groups capture minutes and seconds.
        Matcher m = Pattern.compile("Próximo timbre: Prueba \\(" + at + "\\) en (\\d+)m (\\d+)s").matcher(text(R.id.tv_next_alarm));
        assertTrue(text(R.id.tv_next_alarm), m.matches());
        int secs = Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2));
        // The bell was set 7200 s ahead. "119m 45s" gives 7185 and passes, leaving up to 20 s for
        // time that passes before the refresh. Anything above 7200 fails.
        assertTrue("" + secs, secs > 7180 && secs <= 7200);
        assertEquals("Audio: En reposo", text(R.id.tv_playback_state));
        List<String> ips = NetworkUtils.getLocalIpAddresses();
        StringBuilder lan = new StringBuilder();
        for (String ip : ips) lan.append(lan.length() > 0 ? "\n" : "").append("IP: " + ip + "  |  Puerto: 8080");
        // The expected LAN text is built the same way the view is: one "IP … | Puerto: 8080" line
        // per local address, joined by newlines, or the no-Wi-Fi text when there is no address.
        // The test therefore holds on hosts with or without a network.
        assertEquals(ips.isEmpty() ? "Sin conexión Wi-Fi (Puerto: 8080)" : lan.toString(), text(R.id.tv_lan_url));
        assertEquals("Salida de audio: Altavoz interno del móvil (conecta el cable Jack)", text(R.id.tv_audio_output));
        assertTrue(activity.findViewById(R.id.btn_battery_opt).isEnabled());
        assertEquals("Desactivar ahorro de batería (Recomendado)", text(R.id.btn_battery_opt));
        assertTrue(activity.findViewById(R.id.btn_silence_mode).isEnabled());
        assertEquals("Silenciar notificaciones del móvil (Modo Megafonía)", text(R.id.btn_silence_mode));

        // A scheduled (not emergency) playback, started 5 s ago; a jack; the battery exemption.
        AlarmPlayer.playAlarm(ScheduleStore.getAlarm("alm_t"), null);
        // Backdating the start by 5 s makes the elapsed counter read 5 s, or 6 s if a second
        // boundary passes before the refresh, as the pattern below allows.
        AlarmPlayer.startTimeMillis = System.currentTimeMillis() - 5000;
        AudioManager am = activity.getSystemService(AudioManager.class);
        // A single wired-headphones output device is enough to switch the audio output text to the
        // jack message.
        shadowOf(am).setOutputDevices(Arrays.asList(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build()));
        // Granting the exemption for this package disables the battery button at the next refresh.
        shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("com.dorlario.app", true);
        tick();
        assertTrue(text(R.id.tv_playback_state), text(R.id.tv_playback_state).matches("SONANDO: Prueba — Timbre Clásico Escolar.wav \\([56]s\\)"));
        assertEquals(View.GONE, activity.findViewById(R.id.btn_stop_emergency).getVisibility());
        assertEquals("Salida de audio: Cable Jack 3.5mm conectado (listo para megafonía)", text(R.id.tv_audio_output));
        assertFalse(activity.findViewById(R.id.btn_battery_opt).isEnabled());
        assertEquals("Ahorro de batería desactivado (Correcto)", text(R.id.btn_battery_opt));

        // Paused system: no next bell; a holiday is shown before the pause; a stopped service first.
        ScheduleStore.updateSystemSettings("reducida", false);
        tick();
        assertEquals("Sistema Pausado (Jornada Intensiva (Junio/Sept))", text(R.id.tv_server_status));
        assertEquals("Próximo timbre: Ninguno programado", text(R.id.tv_next_alarm));
        // The holiday is dated today, so it takes over the status even though the system is also
        // paused.
        ScheduleStore.addHoliday("Navidad", ScheduleStore.today(), "");
        tick();
        assertEquals("Pausado por Festivo (Navidad)", text(R.id.tv_server_status));
        ScheduleStore.updateSystemSettings("normal", true);
        tick();
        // After the system is re-enabled with the normal profile, the holiday still decides the
        // status and no next bell is shown.
        assertEquals("Pausado por Festivo (Navidad)", text(R.id.tv_server_status));
        assertEquals("Próximo timbre: Ninguno programado", text(R.id.tv_next_alarm));
        DorlaRioService.running = false;
        tick();
        // A stopped service outranks both the holiday and the settings.
        assertEquals("Servicio iniciando...", text(R.id.tv_server_status));
    }

    @Test
    public void refreshesEverySecondOnlyWhileResumed() throws Exception {
        launch();
        String clock = text(R.id.tv_clock);
        DorlaRioService.running = true;
        ShadowLooper.idleMainLooper();
        // Changing the flag and running due tasks is not enough: the status keeps its launch text
        // until the next one-second refresh.
        assertEquals("Servicio iniciando...", text(R.id.tv_server_status));
        // A real second passes so the HH:mm:ss clock text can differ after the next tick.
        Thread.sleep(1000);
        tick();
        assertEquals("Activo — Perfil: Horario Lectivo Normal", text(R.id.tv_server_status));
        assertNotEquals(clock, text(R.id.tv_clock));

        controller.pause();
        DorlaRioService.running = false;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // While the activity is paused, three seconds of looper time pass with no refresh, so the
        // old "Activo" text stays although the flag is false.
        assertEquals("Activo — Perfil: Horario Lectivo Normal", text(R.id.tv_server_status));
        controller.resume();
        ShadowLooper.idleMainLooper();
        // Resuming refreshes at once, without waiting for a tick.
        assertEquals("Servicio iniciando...", text(R.id.tv_server_status));
    }

    @Test
    public void emergencyMenuPlaysConfirmedAlertAndLogsIt() throws Exception {
        launch();
        click(R.id.btn_emergency_menu);
        ListView list = dialog().getListView();
        // The default configuration has three special alerts, listed in this order.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Simulacro / Evacuación", list.getAdapter().getItem(0).toString());
        assertEquals("Recreo en Interior por Lluvia", list.getAdapter().getItem(1).toString());
        assertEquals("Alerta de Confinamiento", list.getAdapter().getItem(2).toString());

        // Picking asks first; cancelling plays and logs nothing.
        list.performItemClick(null, 1, 1);
        // The pick opens a confirmation dialog, which replaces the list as the latest dialog.
        ShadowLooper.idleMainLooper();
        assertTrue(text(dialog(), android.R.id.message).contains("\"Recreo en Interior por Lluvia\""));
        // Cancel closes the confirmation without playing or logging.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(AlarmPlayer.getState().isPlaying);
        assertFalse(logged("EMERGENCY_TRIGGER"));

        click(R.id.btn_emergency_menu);
        dialog().getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AlarmPlayer.getState().isPlaying);
        assertEquals("emergency", AlarmPlayer.getState().mode);
        assertEquals("Simulacro / Evacuación", AlarmPlayer.getState().currentAlarmName);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_stop_emergency).getVisibility());
        assertTrue(logged("EMERGENCY_TRIGGER"));
        // Only index 0 is checked, so the trigger entry must be first in the log array.
        assertTrue(ScheduleStore.getLogsJson().getJSONObject(0).getString("details").contains("Simulacro / Evacuación"));

        // No special alerts: the button shows nothing.
        ScheduleStore.config.specialAlerts.clear();
        Dialog last = ShadowDialog.getLatestDialog();
        click(R.id.btn_emergency_menu);
        // With no special alerts, the click opens no dialog, and the latest dialog is still the
        // same object.
        assertSame(last, ShadowDialog.getLatestDialog());
    }

    @Test
    public void stopEmergencyConfirmedStopsAndLogs() throws Exception {
        launch();
        // Starting the alert on the player, not through the menu, still shows the stop button at
        // the next refresh.
        AlarmPlayer.playEmergency(ScheduleStore.getSpecialAlert("confinamiento"));
        tick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_stop_emergency).getVisibility());
        click(R.id.btn_stop_emergency);
        // Cancelling the stop confirmation leaves the alert playing.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(AlarmPlayer.getState().isPlaying);
        click(R.id.btn_stop_emergency);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(AlarmPlayer.getState().isPlaying);
        assertTrue(logged("EMERGENCY_STOP"));
        assertEquals(View.GONE, activity.findViewById(R.id.btn_stop_emergency).getVisibility());
    }

    @Test
    public void batteryButtonRequestsExemptionOnlyWhenNotExempt() {
        launch();
        // Activities started during launch are cleared, so the next one read comes from the
        // button.
        shadowOf(activity).clearNextStartedActivities();
        click(R.id.btn_battery_opt);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.getAction());
        // The request names this package through a package: URI.
        assertEquals("package:com.dorlario.app", intent.getDataString());
        shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("com.dorlario.app", true);
        click(R.id.btn_battery_opt);
        // Once the package is exempt, the click starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void silenceModeAsksForAccessOrSilencesAtOnce() {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Access is denied before launch, so the activity starts in the no-access state.
        shadowOf(nm).setNotificationPolicyAccessGranted(false);
        launch();
        shadowOf(activity).clearNextStartedActivities();
        click(R.id.btn_silence_mode);
        assertEquals("Modo Megafonía Silenciosa", text(dialog(), androidx.appcompat.R.id.alertTitle));
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming the dialog opens the notification policy access settings and leaves the
        // interruption filter as it was.
        assertEquals("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        assertNotEquals(NotificationManager.INTERRUPTION_FILTER_NONE, nm.getCurrentInterruptionFilter());

        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        Dialog last = ShadowDialog.getLatestDialog();
        // No looper idle follows this click: with access granted, the handler sets the filter and
        // button state before performClick returns, and it opens no dialog.
        activity.findViewById(R.id.btn_silence_mode).performClick();
        assertSame(last, ShadowDialog.getLatestDialog());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, nm.getCurrentInterruptionFilter());
        assertEquals("Notificaciones y llamadas silenciadas (Correcto)", text(R.id.btn_silence_mode));
        assertFalse(activity.findViewById(R.id.btn_silence_mode).isEnabled());
    }
}
