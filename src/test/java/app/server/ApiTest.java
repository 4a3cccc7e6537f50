package app.server;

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
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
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

import com.dorlario.app.DorlaRioService;
import com.dorlario.app.MainActivity;

/** The service, the web panel's files and each API job, over a real socket to the server as the service starts it. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private static final String IP = "127.0.0.1";
    private ActivityController<MainActivity> activity;
    private ServiceController<DorlaRioService> service;
    private String admin;

    private record Res(int code, String head, byte[] body) {
        String text() { return new String(body, UTF_8); }
        JSONObject json() throws Exception { return new JSONObject(text()); }
    }

    @Before
    public void setUp() throws Exception {
        // A fresh process: no data loaded yet (init keeps the in-memory config when no file exists).
        ScheduleStore.loaded = false;
        ScheduleStore.config = new AppConfig(false, null, 0, 2047);
        AuthHelper.sessions.clear();
        AuthHelper.loginAttempts.clear();
        AlarmPlayer.stop();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        service = Robolectric.buildService(DorlaRioService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        admin = login("admin", "Admin123!");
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

    private static Res http(String method, String path, String headers, byte[] body) throws Exception {
        try (Socket s = new Socket(IP, 8080)) {
            s.setSoTimeout(20000);
            OutputStream out = s.getOutputStream();
            out.write((method + " " + path + " HTTP/1.1\r\nHost: " + IP + "\r\n" + headers
                    + "Content-Length: " + body.length + "\r\n\r\n").getBytes(UTF_8));
            out.write(body);
            out.flush();
            byte[] all = s.getInputStream().readAllBytes();
            String raw = new String(all, ISO_8859_1);
            int sep = raw.indexOf("\r\n\r\n");
            return new Res(Integer.parseInt(raw.substring(9, 12)), raw.substring(0, sep), Arrays.copyOfRange(all, sep + 4, all.length));
        }
    }

    private static Res api(String method, String path, String token, Object json) throws Exception {
        return http(method, path, token == null ? "" : "Authorization: Bearer " + token + "\r\n", String.valueOf(json).getBytes(UTF_8));
    }

    private static Res login(String user, String password, int code) throws Exception {
        Res r = api("POST", "/api/auth/login", null, new JSONObject().put("username", user).put("password", password));
        assertEquals(code, r.code);
        return r;
    }

    private static String login(String user, String password) throws Exception {
        return login(user, password, 200).json().getString("token");
    }

    private static JSONObject obj(String json) throws Exception {
        return new JSONObject(json);
    }

    private JSONObject get(String path) throws Exception {
        Res r = api("GET", path, admin, "");
        assertEquals(200, r.code);
        return r.json();
    }

    /** An update of an unknown id answers 404; a delete answers 200, then 404; count items stay. */
    private void updateMissingThenDeleteTwice(String path, String id, String key, int count) throws Exception {
        assertEquals(404, api("PUT", path + "nope", admin, "{}").code);
        assertEquals(200, api("DELETE", path + id, admin, "").code);
        assertEquals(404, api("DELETE", path + id, admin, "").code);
        assertEquals(count, get("/api/data").getJSONArray(key).length());
    }

    private static String lastLog() throws Exception {
        return ScheduleStore.getLogsJson().getJSONObject(0).getString("action");
    }

    @Test
    public void loginLogoutMeAndLockout() throws Exception {
        JSONObject res = login("admin", "Admin123!", 200).json();
        String token = res.getString("token");
        assertEquals(48, token.length());
        assertEquals("admin", res.getJSONObject("user").getString("role"));
        assertFalse(res.getJSONObject("user").has("passwordHash"));
        assertEquals("usr_admin", api("GET", "/api/auth/me", token, "").json().getJSONObject("user").getString("id"));
        assertEquals(200, api("POST", "/api/auth/logout", token, "").code);
        assertEquals("LOGOUT", lastLog());
        assertEquals(401, api("GET", "/api/auth/me", token, "").code);

        login("nadie", "x", 401);
        for (int i = 0; i < 3; i++) login("admin", "wrong", 401);
        assertEquals("LOGIN_FAIL", lastLog());
        login("admin", "wrong", 429); // the fifth failure locks the address
        login("admin", "Admin123!", 429);
        assertEquals("LOGIN_LOCKED", lastLog());
        // Two minutes later the lock has run out.
        ((LoginAttemptInfo) AuthHelper.loginAttempts.get(IP)).lockedUntilMs = System.currentTimeMillis() - 1;
        login("admin", "Admin123!");
        // A success resets the count.
        for (int i = 0; i < 4; i++) login("admin", "wrong", 401);
        login("admin", "Admin123!");
        for (int i = 0; i < 4; i++) login("admin", "wrong", 401);
    }

    @Test
    public void statusAndData() throws Exception {
        JSONObject st = get("/api/status");
        assertEquals(LocalDate.now().toString(), st.getString("serverDate"));
        assertTrue(st.getString("serverTime").matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals("normal", st.getString("activeProfileId"));
        assertEquals("Horario Lectivo Normal", st.getString("activeProfileName"));
        assertTrue(st.getBoolean("systemEnabled"));
        assertFalse(st.getBoolean("isHolidayToday"));
        assertEquals(8080, st.getInt("port"));
        assertTrue(st.getJSONObject("nextAlarm").getString("id").startsWith("alm_"));
        assertFalse(st.getJSONObject("playback").getBoolean("isPlaying"));

        JSONObject d = get("/api/data");
        assertEquals(4, d.getJSONArray("alarms").length());
        assertEquals(3, d.getJSONArray("profiles").length());
        assertEquals(4, d.getJSONArray("audioFiles").length());
        assertEquals(1, d.getJSONArray("playlists").length());
        assertEquals(3, d.getJSONArray("specialAlerts").length());
        assertEquals(0, d.getJSONArray("holidays").length());
        assertFalse(d.has("users") || d.has("logs"));
    }

    @Test
    public void alarmsCreateUpdateDelete() throws Exception {
        JSONObject a = api("POST", "/api/alarms", admin, obj("{name:'Extra',time:'7:5',days:[1,3],durationSeconds:99999,"
                + "volume:5,startOffsetSeconds:-3,audioId:'aud_timbre'}")).json().getJSONObject("alarm");
        String id = a.getString("id");
        assertEquals("ALARM_CREATE", lastLog());
        assertEquals("normal", a.getString("profileId"));
        assertEquals("07:05:00", a.getString("time"));
        assertEquals("[1,3]", a.getJSONArray("days").toString());
        assertEquals(36000, a.getInt("durationSeconds"));
        assertEquals(10, a.getInt("volume"));
        assertEquals(0, a.getInt("startOffsetSeconds"));
        assertEquals("[1,2,3,4,5]", api("POST", "/api/alarms", admin, "{}").json().getJSONObject("alarm").getJSONArray("days").toString());

        a = api("PUT", "/api/alarms/" + id, admin, obj("{time:'25:70:99',days:[6,7],durationSeconds:0,volume:500,enabled:false}"))
                .json().getJSONObject("alarm");
        assertEquals("23:59:59", a.getString("time"));
        assertEquals("[6,7]", a.getJSONArray("days").toString());
        assertEquals(1, a.getInt("durationSeconds"));
        assertEquals(100, a.getInt("volume"));
        assertFalse(a.getBoolean("enabled"));
        assertEquals("Extra", a.getString("name"));
        assertEquals("aud_timbre", a.getString("audioId"));
        assertEquals(a.toString(), get("/api/data").getJSONArray("alarms").getJSONObject(4).toString());
        updateMissingThenDeleteTwice("/api/alarms/", id, "alarms", 5);
    }

    @Test
    public void gestorChangesOnlyMediaAndIsDeniedAdminEndpoints() throws Exception {
        String g = login("gestor", "Gestor123!");
        JSONObject a = api("PUT", "/api/alarms/alm_entrada/media", g, obj("{type:'single',audioId:'aud_sirena',startOffsetSeconds:-4}"))
                .json().getJSONObject("alarm");
        assertEquals("aud_sirena", a.getString("audioId"));
        assertEquals(0, a.getInt("startOffsetSeconds"));
        assertEquals("ALARM_MEDIA_UPDATE", lastLog());
        assertEquals(403, api("PUT", "/api/alarms/alm_entrada/media", g, obj("{audioId:'aud_timbre',time:'10:00:00'}")).code);
        assertEquals("SECURITY_RBAC_DENY", lastLog());
        a = ScheduleStore.getAlarm("alm_entrada").toJson();
        assertEquals("aud_sirena", a.getString("audioId"));
        assertEquals("09:00:00", a.getString("time"));
        assertEquals(404, api("PUT", "/api/alarms/nope/media", g, "{}").code);

        String[] adminOnly = {"GET /api/users", "POST /api/users", "PUT /api/users/usr_admin", "DELETE /api/users/usr_admin",
            "POST /api/alarms", "PUT /api/alarms/alm_entrada", "DELETE /api/alarms/alm_entrada", "DELETE /api/audio/aud_timbre",
            "DELETE /api/playlists/pl_recreo", "PUT /api/settings/profile", "POST /api/profiles", "POST /api/holidays",
            "DELETE /api/holidays/x", "POST /api/playback/trigger", "POST /api/playback/emergency", "POST /api/playback/stop",
            "GET /api/logs", "GET /api/backup/export", "POST /api/backup/import"};
        for (String call : adminOnly) {
            String[] mp = call.split(" ");
            Res r = api(mp[0], mp[1], g, "{}");
            assertEquals(call, 403, r.code);
            JSONObject log = ScheduleStore.getLogsJson().getJSONObject(0);
            assertEquals("SECURITY_RBAC_DENY", log.getString("action"));
            assertEquals("Acceso denegado a " + call, log.getString("details"));
        }
        assertEquals(4, get("/api/data").getJSONArray("alarms").length());
        assertEquals(2, get("/api/users").getJSONArray("users").length());
    }

    @Test
    public void audioUploadThreeFormsStreamAndDelete() throws Exception {
        byte[] wav = "RIFF\0\0\0\0WAVEfmt data".getBytes(ISO_8859_1);
        // A text field before the file: the file part's content is stored.
        byte[] multipart = ("--XyZ\r\nContent-Disposition: form-data; name=\"nota\"\r\n\r\nhola\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"Campana.wav\"\r\n"
                + "Content-Type: audio/wav\r\n\r\n" + new String(wav, ISO_8859_1) + "\r\n--XyZ--\r\n").getBytes(ISO_8859_1);
        JSONObject up = http("POST", "/api/audio/upload", "Authorization: Bearer " + admin
                + "\r\nContent-Type: multipart/form-data; boundary=XyZ\r\n", multipart).json();
        assertEquals("AUDIO_UPLOAD", lastLog());
        assertEquals("Campana.wav", up.getString("originalName"));
        assertEquals(wav.length, up.getInt("sizeBytes"));
        assertEquals("admin", up.getString("uploadedBy"));
        String wavId = up.getString("id");
        Res stream = http("GET", "/api/audio/stream/" + wavId + "?token=" + admin, "", new byte[0]);
        assertEquals(200, stream.code);
        assertTrue(stream.head.contains("Content-Type: audio/wav"));
        assertArrayEquals(wav, stream.body);

        byte[] mp3 = "ID3\u0003\0\0\0\0\0\0\0\0\0\0".getBytes(ISO_8859_1);
        up = http("POST", "/api/audio/upload", "Authorization: Bearer " + admin + "\r\nX-File-Name: Mi%20tema.mp3\r\n", mp3).json();
        assertEquals("Mi tema.mp3", up.getString("originalName"));
        stream = http("GET", "/api/audio/stream/" + up.getString("id") + "?token=" + admin, "", new byte[0]);
        assertTrue(stream.head.contains("Content-Type: audio/mpeg"));
        assertArrayEquals(mp3, stream.body);

        byte[] ogg = "OggS\0\0\0\0\0\0\0\0\0".getBytes(ISO_8859_1);
        up = api("POST", "/api/audio/upload", admin, new JSONObject().put("fileName", "Aviso.OGG")
                .put("dataBase64", "data:audio/ogg;base64," + Base64.getEncoder().encodeToString(ogg))).json();
        assertTrue(up.getString("fileName").endsWith(".ogg"));
        assertArrayEquals(ogg, http("GET", "/api/audio/stream/" + up.getString("id") + "?token=" + admin, "", new byte[0]).body);
        assertEquals(7, get("/api/data").getJSONArray("audioFiles").length());

        // Deleting a file removes it from every playlist.
        api("PUT", "/api/playlists/pl_recreo", admin, obj("{trackIds:['aud_recreo1','" + wavId + "']}"));
        assertEquals(200, api("DELETE", "/api/audio/" + wavId, admin, "").code);
        assertEquals("AUDIO_DELETE", lastLog());
        assertEquals("[\"aud_recreo1\"]", ScheduleStore.getPlaylist("pl_recreo").toJson().getJSONArray("trackIds").toString());
        assertEquals(404, api("GET", "/api/audio/stream/" + wavId, admin, "").code);
        assertEquals(404, api("DELETE", "/api/audio/" + wavId, admin, "").code);
        assertEquals(6, get("/api/data").getJSONArray("audioFiles").length());
        AudioFile noDate = new AudioFile("aud_x", "x.wav", "x.wav", 1, "admin", null);
        assertTrue(new HashSet<>(Arrays.asList(noDate)).contains(noDate));
    }

    @Test
    public void audioUploadRefusals() throws Exception {
        byte[] wav = "RIFF\0\0\0\0WAVEfmt data".getBytes(ISO_8859_1);
        Object[][] cases = {{"sinextension", wav, "extensión"}, {"x/../a.wav", wav, "ruta"}, {"a.txt", wav, "no permitido"},
            {"a.mp3", wav, "no coincide"}, {"a.wav", "RIFF".getBytes(ISO_8859_1), "pequeño"}};
        for (Object[] c : cases) {
            Res r = http("POST", "/api/audio/upload", "Authorization: Bearer " + admin + "\r\nX-File-Name: " + c[0] + "\r\n", (byte[]) c[1]);
            assertEquals(String.valueOf(c[0]), 400, r.code);
            assertTrue(r.json().getString("error"), r.json().getString("error").contains((String) c[2]));
            assertEquals("SECURITY_UPLOAD_REJECT", lastLog());
        }
        assertEquals(4, get("/api/data").getJSONArray("audioFiles").length());
    }

    @Test
    public void playlistsCreateUpdateDelete() throws Exception {
        JSONObject p = api("POST", "/api/playlists", admin, obj("{name:'Pausa',trackIds:['aud_timbre','aud_recreo1'],shuffle:true}"))
                .json().getJSONObject("playlist");
        String id = p.getString("id");
        assertEquals("PLAYLIST_CREATE", lastLog());
        assertEquals(2, p.getJSONArray("trackIds").length());
        assertTrue(p.getBoolean("shuffle"));
        p = api("PUT", "/api/playlists/" + id, admin, obj("{name:' ',trackIds:[],shuffle:false}")).json().getJSONObject("playlist");
        assertEquals("Pausa", p.getString("name"));
        assertEquals(0, p.getJSONArray("trackIds").length());
        assertFalse(p.getBoolean("shuffle"));
        assertEquals(p.toString(), get("/api/data").getJSONArray("playlists").getJSONObject(1).toString());
        updateMissingThenDeleteTwice("/api/playlists/", id, "playlists", 1);
    }

    @Test
    public void settingsAndProfiles() throws Exception {
        JSONObject r = api("PUT", "/api/settings/profile", admin, obj("{systemEnabled:false}")).json();
        assertEquals("normal", r.getString("activeProfileId"));
        assertFalse(r.getBoolean("systemEnabled"));
        JSONObject st = get("/api/status");
        assertFalse(st.getBoolean("systemEnabled"));
        assertTrue(st.isNull("nextAlarm"));

        String pid = api("POST", "/api/profiles", admin, obj("{name:'Verano',description:'Julio'}")).json().getJSONObject("profile").getString("id");
        assertEquals(4, get("/api/data").getJSONArray("profiles").length());
        r = api("PUT", "/api/settings/profile", admin, obj("{activeProfileId:'" + pid + "',systemEnabled:true}")).json();
        assertEquals(pid, r.getString("activeProfileId"));
        assertEquals("SETTINGS_UPDATE", lastLog());
        r = api("PUT", "/api/settings/profile", admin, obj("{activeProfileId:'nope'}")).json();
        assertEquals(pid, r.getString("activeProfileId"));
        assertTrue(r.getBoolean("systemEnabled"));
        st = get("/api/status");
        assertEquals("Verano", st.getString("activeProfileName"));
        assertTrue(st.isNull("nextAlarm")); // the new profile has no bells
        ScheduleProfile noDescription = ScheduleStore.addProfile("Tarde", null);
        assertTrue(new HashSet<>(Arrays.asList(noDescription)).contains(noDescription));
    }

    @Test
    public void holidayCoveringTodayPausesTheBells() throws Exception {
        String today = LocalDate.now().toString();
        JSONObject h = api("POST", "/api/holidays", admin, obj("{name:'Fiesta local',startDate:'" + today + "'}")).json().getJSONObject("holiday");
        assertEquals(today, h.getString("endDate"));
        api("POST", "/api/holidays", admin, obj("{name:'Navidad',startDate:'2999-12-24',endDate:'2999-12-26'}"));
        JSONObject st = get("/api/status");
        assertTrue(st.getBoolean("isHolidayToday"));
        assertEquals("Fiesta local", st.getString("holidayName"));
        assertTrue(st.isNull("nextAlarm"));
        assertEquals(200, api("DELETE", "/api/holidays/" + h.getString("id"), admin, "").code);
        st = get("/api/status");
        assertFalse(st.getBoolean("isHolidayToday"));
        assertFalse(st.isNull("nextAlarm"));
        assertEquals(1, get("/api/data").getJSONArray("holidays").length());
    }

    @Test
    public void playbackTriggerEmergencyStop() throws Exception {
        JSONObject p = api("POST", "/api/playback/trigger", admin, obj("{alarmId:'alm_entrada'}")).json().getJSONObject("playback");
        assertTrue(p.getBoolean("isPlaying"));
        assertEquals("alm_entrada", p.getString("currentAlarmId"));
        assertEquals("aud_timbre", p.getString("currentTrackId"));
        assertEquals("PLAYBACK_TRIGGER", lastLog());
        assertTrue(get("/api/status").getJSONObject("playback").getBoolean("isPlaying"));
        assertEquals(404, api("POST", "/api/playback/trigger", admin, obj("{alarmId:'nope'}")).code);

        p = api("POST", "/api/playback/emergency", admin, obj("{alertId:'lluvia'}")).json().getJSONObject("playback");
        assertEquals("emergency", p.getString("mode"));
        assertEquals("aud_recreo1", p.getString("currentTrackId"));
        assertEquals("EMERGENCY_TRIGGER", lastLog());
        assertEquals(404, api("POST", "/api/playback/emergency", admin, obj("{alertId:'nope'}")).code);

        assertEquals(200, api("POST", "/api/playback/stop", admin, "").code);
        assertEquals("PLAYBACK_STOP", lastLog());
        assertFalse(get("/api/status").getJSONObject("playback").getBoolean("isPlaying"));
    }

    @Test
    public void usersListCreateUpdateDelete() throws Exception {
        JSONArray users = get("/api/users").getJSONArray("users");
        assertEquals(2, users.length());
        assertFalse(users.getJSONObject(0).has("passwordHash"));
        assertEquals(400, api("POST", "/api/users", admin, obj("{username:'ab',password:'secret1'}")).code);
        assertEquals(400, api("POST", "/api/users", admin, obj("{username:'carla',password:'12345'}")).code);
        assertEquals("El usuario ya existe.", api("POST", "/api/users", admin, obj("{username:'GESTOR',password:'secret1'}")).json().getString("error"));
        JSONObject u = api("POST", "/api/users", admin, obj("{username:' carla ',password:'secret1',role:'jefe'}")).json().getJSONObject("user");
        assertEquals("USER_CREATE", lastLog());
        assertEquals("carla", u.getString("username"));
        assertEquals("gestor", u.getString("role"));
        String id = u.getString("id");
        login("carla", "secret1");

        u = api("PUT", "/api/users/" + id, admin, obj("{role:'admin',displayName:'Carla R.',password:'nueva12'}")).json().getJSONObject("user");
        assertEquals("admin", u.getString("role"));
        assertEquals("Carla R.", u.getString("displayName"));
        login("carla", "nueva12");
        assertEquals(404, api("PUT", "/api/users/nope", admin, "{}").code);

        assertEquals("No puede eliminar su propio usuario conectado.",
                api("DELETE", "/api/users/usr_admin", admin, "").json().getString("error"));
        assertEquals(200, api("DELETE", "/api/users/" + id, admin, "").code);
        assertEquals(400, api("DELETE", "/api/users/" + id, admin, "").code);
        assertEquals(2, get("/api/users").getJSONArray("users").length());
        // The last admin stays whoever asks.
        assertEquals("Debe existir al menos un administrador.", ScheduleStore.deleteUser("usr_admin", "usr_gestor").getSecond());
    }

    @Test
    public void logsNewestFirstKeepTheNewest300() throws Exception {
        JSONObject first = get("/api/logs").getJSONArray("logs").getJSONObject(0);
        assertEquals("LOGIN_OK", first.getString("action"));
        assertEquals("admin", first.getString("username"));
        assertEquals(IP, first.getString("ip"));
        for (int i = 0; i < 310; i++) ScheduleStore.addLog("t", "admin", "TEST", "n" + i, IP);
        JSONArray logs = get("/api/logs").getJSONArray("logs");
        assertEquals(300, logs.length());
        assertEquals("n309", logs.getJSONObject(0).getString("details"));
        assertEquals("n10", logs.getJSONObject(299).getString("details"));
        ScheduleStore.addLog("t", "admin", "TEST", "n310", IP);
        logs = ScheduleStore.getLogsJson();
        assertEquals(300, logs.length());
        assertEquals("n310", logs.getJSONObject(0).getString("details"));
        assertEquals("n309", logs.getJSONObject(1).getString("details"));
    }

    @Test
    public void backupExportAndImport() throws Exception {
        Res ex = http("GET", "/api/backup/export?token=" + admin, "", new byte[0]);
        assertEquals(200, ex.code);
        assertTrue(ex.head.contains("Content-Disposition: attachment; filename=\"dorlario_backup.json\""));
        JSONObject cfg = ex.json();
        assertEquals(2, cfg.getJSONArray("users").length());
        assertEquals(4, cfg.getJSONArray("alarms").length());
        assertEquals(401, http("GET", "/api/backup/export", "", new byte[0]).code);

        assertEquals(400, api("POST", "/api/backup/import", admin, "{no es json").code);
        assertEquals(4, get("/api/data").getJSONArray("alarms").length());

        cfg.getJSONArray("alarms").remove(0);
        cfg.put("systemEnabled", false);
        assertEquals(200, api("POST", "/api/backup/import", admin, cfg).code);
        assertEquals("BACKUP_IMPORT", lastLog());
        JSONObject d = get("/api/data");
        assertEquals(3, d.getJSONArray("alarms").length());
        assertFalse(d.getBoolean("systemEnabled"));
        login("gestor", "Gestor123!");
    }

    @Test
    public void optionsAndTokens() throws Exception {
        assertEquals(204, api("OPTIONS", "/api/alarms", null, "").code);
        assertEquals(401, api("GET", "/api/status", null, "").code);
        assertEquals(401, api("GET", "/api/status", "0123456789abcdef", "").code);
        assertEquals(401, api("GET", "/api/status?token=" + admin, null, "").code); // query tokens only for stream and export
        ((SessionInfo) AuthHelper.sessions.get(admin)).expiresAtMs = System.currentTimeMillis() - 1;
        Res r = api("GET", "/api/status", admin, "");
        assertEquals(401, r.code);
        assertEquals("Sesión no válida o expirada.", r.json().getString("error"));
        assertFalse(AuthHelper.sessions.containsKey(admin));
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
        // setUp logged in over the socket; an unknown API path answers 404 JSON.
        Res missing = api("GET", "/api/nothing", admin, "");
        assertEquals(404, missing.code);
        assertTrue(missing.head.contains("Content-Type: application/json"));
        assertEquals("Endpoint no encontrado.", missing.json().getString("error"));

        // The scheduler meets every second: a bell three seconds from now fires and is logged.
        JSONObject alarm = new JSONObject().put("name", "Prueba").put("time", LocalTime.now().plusSeconds(3).withNano(0).toString())
                .put("days", new JSONArray("[1,2,3,4,5,6,7]")).put("audioId", "aud_timbre");
        assertEquals(200, api("POST", "/api/alarms", admin, alarm).code);
        boolean fired = false;
        for (int i = 0; i < 70 && !fired; i++) {
            Thread.sleep(100);
            fired = lastLog().equals("ALARM_TRIGGER");
        }
        assertTrue("the bell did not fire at its second", fired);

        service.destroy();
        assertFalse(DorlaRioService.running);
        assertNull(AlarmScheduler.scheduledTask);
        new ServerSocket(8080).close(); // the port is released
    }

    @Test
    public void webPanelIsServedWithItsFiles() throws Exception {
        Res page = api("GET", "/", null, "");
        assertEquals(200, page.code);
        assertTrue(page.head.contains("Content-Type: text/html"));
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/www/index.html")), page.body);

        Matcher refs = Pattern.compile("(?:src|href)=\"([^\"#][^\"]*)\"").matcher(page.text());
        int count = 0;
        while (refs.find()) {
            count++;
            assertEquals(refs.group(1), 200, api("GET", "/" + refs.group(1), null, "").code);
        }
        assertTrue(count > 0);
        Res script = api("GET", "/app.js", null, "");
        assertTrue(script.head.contains("Content-Type: application/javascript"));
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/www/app.js")), script.body);

        assertEquals(403, api("GET", "/../AndroidManifest.xml", null, "").code);
        assertEquals(403, api("GET", "/C:/index.html", null, "").code);
        assertEquals(404, api("GET", "/nothing.js", null, "").code);
    }
}
