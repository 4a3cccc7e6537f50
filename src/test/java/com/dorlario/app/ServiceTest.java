package com.dorlario.app;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.server.AlarmPlayer;
import app.server.AlarmScheduler;
import app.server.AppConfig;
import app.server.AuthHelper;
import app.server.ScheduleStore;

/** Issue 3 (the service, the server's start) and issue 4 (the web panel's files). */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private ActivityController<MainActivity> activity;
    private ServiceController<DorlaRioService> service;

    /** Status line, head and body of one HTTP exchange. */
    private record Res(int code, String head, byte[] body) {
        String text() { return new String(body, UTF_8); }
    }

    @Before
    public void setUp() {
        // A fresh process: no data loaded yet (init keeps the in-memory config when no file exists).
        ScheduleStore.loaded = false;
        ScheduleStore.config = new AppConfig(false, null, 0, 2047);
        AuthHelper.sessions.clear();
        AuthHelper.loginAttempts.clear();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // MainActivity starts the service through its own code; Android would then create it.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DorlaRioService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(DorlaRioService.class, started).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        if (DorlaRioService.running) service.destroy();
        activity.pause().stop().destroy();
        AlarmPlayer.stop();
        AuthHelper.sessions.clear();
        AuthHelper.loginAttempts.clear();
        ScheduleStore.loaded = false;
        ScheduleStore.config = new AppConfig(false, null, 0, 2047);
    }

    private static Res http(String method, String path, String headers, String body) throws Exception {
        try (Socket s = new Socket("127.0.0.1", 8080)) {
            s.setSoTimeout(20000);
            byte[] b = body.getBytes(UTF_8);
            OutputStream out = s.getOutputStream();
            out.write((method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n" + headers
                    + "Content-Length: " + b.length + "\r\n\r\n").getBytes(UTF_8));
            out.write(b);
            out.flush();
            byte[] all = s.getInputStream().readAllBytes();
            String raw = new String(all, ISO_8859_1);
            int sep = raw.indexOf("\r\n\r\n");
            return new Res(Integer.parseInt(raw.substring(9, 12)), raw.substring(0, sep), Arrays.copyOfRange(all, sep + 4, all.length));
        }
    }

    @Test
    public void serviceStartsServerAndSchedulerAndReleasesThemOnDestroy() throws Exception {
        DorlaRioService svc = service.get();
        assertTrue(DorlaRioService.running);
        assertNotNull(shadowOf(svc).getLastForegroundNotification());
        assertEquals(Service.START_STICKY, svc.onStartCommand(new Intent(), 0, 2));
        assertNotNull(AlarmScheduler.scheduledTask);
        assertFalse(AlarmScheduler.scheduledTask.isDone());
        assertTrue(svc.server.running);

        Res login = http("POST", "/api/auth/login", "", "{\"username\":\"admin\",\"password\":\"Admin123!\"}");
        assertEquals(200, login.code);
        String token = new JSONObject(login.text()).getString("token");
        assertEquals(48, token.length());
        Res missing = http("GET", "/api/nothing", "Authorization: Bearer " + token + "\r\n", "");
        assertEquals(404, missing.code);
        assertTrue(missing.head.contains("Content-Type: application/json"));
        assertEquals("Endpoint no encontrado.", new JSONObject(missing.text()).getString("error"));

        // The scheduler meets every second: a bell three seconds from now fires and is logged.
        JSONObject alarm = new JSONObject().put("name", "Prueba").put("time", LocalTime.now().plusSeconds(3).withNano(0).toString())
                .put("days", new JSONArray("[1,2,3,4,5,6,7]")).put("audioId", "aud_timbre");
        assertEquals(200, http("POST", "/api/alarms", "Authorization: Bearer " + token + "\r\n", alarm.toString()).code);
        boolean fired = false;
        for (int i = 0; i < 70 && !fired; i++) {
            Thread.sleep(100);
            fired = ScheduleStore.getLogsJson().getJSONObject(0).getString("action").equals("ALARM_TRIGGER");
        }
        assertTrue("the bell did not fire at its second", fired);

        service.destroy();
        assertFalse(DorlaRioService.running);
        assertNull(AlarmScheduler.scheduledTask);
        new ServerSocket(8080).close(); // the port is released
    }

    @Test
    public void webPanelIsServedWithItsFiles() throws Exception {
        Res page = http("GET", "/", "", "");
        assertEquals(200, page.code);
        assertTrue(page.head.contains("Content-Type: text/html"));
        byte[] index = Files.readAllBytes(Paths.get("src/main/assets/www/index.html"));
        assertArrayEquals(index, page.body);

        Matcher refs = Pattern.compile("(?:src|href)=\"([^\"#][^\"]*)\"").matcher(page.text());
        int count = 0;
        while (refs.find()) {
            count++;
            assertEquals(refs.group(1), 200, http("GET", "/" + refs.group(1), "", "").code);
        }
        assertTrue(count > 0);
        Res script = http("GET", "/app.js", "", "");
        assertTrue(script.head.contains("Content-Type: application/javascript"));
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/www/app.js")), script.body);

        assertEquals(403, http("GET", "/../AndroidManifest.xml", "", "").code);
        assertEquals(403, http("GET", "/C:/index.html", "", "").code);
        assertEquals(404, http("GET", "/nothing.js", "", "").code);
    }
}
