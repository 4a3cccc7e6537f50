/*
 * Runs a small HTTP/1.1 server on a fixed port for an alarm-scheduling app. It answers JSON API
 * calls for alarms, audio files, playlists, profiles, holidays, playback, users, logs and backups,
 * and serves bundled web assets from the app's www/ asset folder. start binds the listening socket
 * and hands each accepted connection to a BackgroundTask on the shared executor. parseRequest
 * turns a socket stream into an HttpRequest, and handleApi dispatches it by method and path to
 * ScheduleStore, AuthHelper, AlarmScheduler and AlarmPlayer; every route except OPTIONS and login
 * first needs a session token. Every response goes through writeResponse, which adds Connection:
 * close and a fixed set of security headers. The running flag, serverSocket and acceptLoop are
 * shared between start, the accept-loop thread and stop.
 */
package app.server;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui.BackgroundTask;
import app.util.NetworkUtils;
import checks.ArgChecks;
import collections.CollectionUtils;
import kotlin.Pair;
import text.CharsetConstants;
import text.StringUtils;

/**
 * One instance serves one run: stop shuts the executor down, so a later start would have its
 * accept-loop submission rejected by the executor.
 */
public final class HttpServer {

    /**
     * Used only by serveStatic, to open files from the application's assets.
     */
    public final Context context;
    /**
     * Fixed at 8080 by the constructor; /api/status reports it to clients.
     */
    public final int port;
    /**
     * A cached pool runs both the accept loop and every client task, so its thread count grows
     * with the number of concurrent connections.
     */
    public final ExecutorService executor;
    /**
     * Volatile so that the accept-loop thread sees the false that stop writes from another thread.
     */
    public volatile boolean running;
    /**
     * Null until start runs; stop checks for null before closing it.
     */
    public ServerSocket serverSocket;
    /**
     * Future of the accept loop; stop waits on it so that it returns only after the loop has
     * exited.
     */
    public Future<?> acceptLoop;

    /**
     * Binds nothing; the socket is opened only when start is called.
     */
    public HttpServer(Context context) {
        this.context = context;
        this.port = 8080;
        this.executor = Executors.newCachedThreadPool();
    }

    /**
     * Opens the server socket on port and accepts clients on the executor until stop; each
     * client socket is served by its own BackgroundTask.
     */
    public final void start() throws IOException {
        // Binding happens here, so a port already in use throws IOException before running is set
        // or any thread is submitted.
        serverSocket = new ServerSocket(port);
        // Set before submitting so that the loop's first condition check already sees true.
        running = true;
        acceptLoop = executor.submit(() -> {
            while (running) {
                try {
                    // accept blocks until a client connects; the new task is queued without
                    // waiting for it, so the loop returns to accept at once. While running is
                    // still true, an accept failure other than a closed socket just loops again.
                    executor.execute(new BackgroundTask(this, 3, serverSocket.accept()));
                } catch (IOException e) {
                    // stop() closes the socket, which ends the loop.
                }
            }
        });
    }

    /**
     * The order matters: clear the flag, close the socket to unblock accept, wait for the loop,
     * then shut the pool down. Exceptions from close or from the future are swallowed, so stop
     * always reaches shutdown.
     */
    public final void stop() {
        running = false;
        try {
            if (serverSocket != null) serverSocket.close();
            // The port is free only once the loop has left accept().
            if (acceptLoop != null) acceptLoop.get();
        } catch (Exception ignored) {
        }
        // shutdown accepts no new tasks but lets client tasks already running finish; it does not
        // interrupt them.
        executor.shutdown();
    }

    /**
     * Returns null when the header block does not end within 64 KiB or the stream ends first, or
     * when the request line has fewer than two space-separated tokens. Headers are read one byte
     * at a time so that no body bytes are consumed early; the body is then read from the same
     * stream.
     */
    public static HttpRequest parseRequest(BufferedInputStream in, String clientIp) throws IOException {
        ByteArrayOutputStream headerBuffer = new ByteArrayOutputStream();
        int b;
        int bytesRead = 0;
        // last, last2 and last3 hold the three bytes before the current one, newest in last.
        int last = 0;
        int last2 = 0;
        int last3 = 0;
        boolean headerComplete = false;

        // Read byte by byte until the blank line that ends the headers
        while (bytesRead < 64 * 1024 && (b = in.read()) != -1) {
            // The loop stops after 64 * 1024 = 65536 bytes even without a terminator.
            headerBuffer.write(b);
            bytesRead++;
            // Matches CR LF CR LF. For "Host: x\r\n\r\n", when the final \n arrives, last3 is \r,
            // last2 is \n and last is \r. The terminator bytes stay in headerBuffer.
            if (last3 == '\r' && last2 == '\n' && last == '\r' && b == '\n') {
                headerComplete = true;
                break;
            }
            // The window is shifted only when no match was found, so it always holds the latest
            // three bytes.
            last3 = last2;
            last2 = last;
            last = b;
        }
        // Reached when the 64 KiB cap is hit or the client closes the stream before the blank
        // line.
        if (!headerComplete) {
            return null;
        }
        String rawHeaders = headerBuffer.toString("UTF-8");
        // Any empty line produced by the trailing terminator has no colon and is skipped by the
        // header loop below.
        List<String> lines = StringUtils.split(rawHeaders, new String[]{"\r\n"});
        if (lines.isEmpty()) {
            return null;
        }

        // "GET /api/status HTTP/1.1" splits into GET, /api/status and HTTP/1.1; the protocol
        // version is never checked.
        List<String> requestLine = StringUtils.split(lines.get(0), new String[]{" "});
        if (requestLine.size() < 2) {
            return null;
        }
        // Upper-cased with Locale.US so that a lower-case "get" still matches the constants
        // handleApi compares against.
        String method = requestLine.get(0).toUpperCase(Locale.US);
        String rawPath = requestLine.get(1);
        String path = rawPath;
        Map<String, String> query = new LinkedHashMap<>();
        // The split is at the first '?'. For example, "/api/audio/stream/7?token=abc" gives path
        // "/api/audio/stream/7" and query {token=abc}.
        int q = rawPath.indexOf('?');
        if (q >= 0) {
            path = rawPath.substring(0, q);
            String qs = rawPath.substring(q + 1);
            for (String part : StringUtils.split(qs, new String[]{"&"})) {
                int eq = part.indexOf('=');
                // eq > 0 drops pairs without '=' and pairs with an empty name, such as "flag" or
                // "=x". A repeated key keeps its last value. URLDecoder turns '+' into a space and
                // decodes %XX; a malformed escape throws IllegalArgumentException out of
                // parseRequest.
                if (eq > 0) {
                    query.put(
                            URLDecoder.decode(part.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(part.substring(eq + 1), "UTF-8")
                    );
                }
            }
        }

        // Names are lower-cased and values trimmed, so lookups below use lower-case keys such as
        // "content-length". A repeated header keeps its last value, and lines whose colon is
        // missing or first are ignored.
        Map<String, String> headers = new LinkedHashMap<>();
        for (int i = 1; i < lines.size(); i++) {
            String line = lines.get(i);
            int c = line.indexOf(':');
            if (c > 0) {
                headers.put(StringUtils.trim(line.substring(0, c)).toString().toLowerCase(Locale.US),
                        StringUtils.trim(line.substring(c + 1)).toString());
            }
        }

        // Stays 0 when the header is missing or not an integer, so no body is read in that case.
        int contentLength = 0;
        String cl = headers.get("content-length");
        Integer parsedCl = cl != null ? StringUtils.toIntOrNull(cl) : null;
        if (parsedCl != null) {
            contentLength = parsedCl;
        }

        byte[] body = new byte[0];
        // Bodies up to 55 MiB are read; larger ones are ignored
        if (contentLength > 0 && contentLength <= 55 * 1024 * 1024) {
            body = new byte[contentLength];
            int read = 0;
            // read may return fewer bytes than asked for, so the loop repeats until the count is
            // reached or the stream ends.
            while (read < contentLength) {
                int n = in.read(body, read, contentLength - read);
                if (n <= 0) {
                    break;
                }
                read += n;
            }
            // When the client sends fewer bytes than declared, the array is cut to what arrived,
            // so body.length is always the real byte count.
            if (read != contentLength) {
                body = Arrays.copyOf(body, read);
            }
        }

        // rawPath keeps the query string; path does not.
        return new HttpRequest(method, rawPath, path, query, headers, body, clientIp);
    }

    /**
     * Routes are tested top to bottom, and the first match writes exactly one response and
     * returns; anything unmatched gets a 404. The order matters: the /media PUT branch must stay
     * before the general PUT /api/alarms/ branch, because the general branch would otherwise claim
     * media paths and require an admin.
     */
    public final void handleApi(HttpRequest req, OutputStream out) throws IOException, IllegalAccessException,
            InvocationTargetException, JSONException {
        String method = req.getMethod();
        String path = req.path;
        // Any OPTIONS request, for any path, gets an empty 204 before authentication.
        if ("OPTIONS".equals(method)) {
            sendSimpleResponse(this, out, 204, "No Content", "text/plain", new byte[0]);
            return;
        }

        // Login is the only route that needs no session token.
        if ("POST".equals(method) && StringUtils.equals(path, "/api/auth/login")) {
            // The block is checked before the body is parsed, so a locked IP never reaches
            // password verification.
            if (AuthHelper.isIpBlocked(req.getClientIp())) {
                ScheduleStore.addLog("anonymous", "-", "LOGIN_LOCKED", "Bloqueo temporal por fuerza bruta.", req.getClientIp());
                sendJson(out, 429, "Too Many Requests", new JSONObject().put("error", "Demasiados intentos fallidos. Espere 2 minutos."));
                return;
            }

            JSONObject body = parseJsonBody(req);
            String username = body.optString("username", "");
            String password = body.optString("password", "");

            User user = ScheduleStore.getUserByUsername(username);
            // An unknown username and a wrong password both leave okAuth false, so both get the
            // same 401 message.
            boolean okAuth = false;
            if (user != null) {
                okAuth = AuthHelper.verifyPassword(password, user.getPasswordHash(), user.getPasswordSalt());
            }
            if (!okAuth) {
                // The failure is recorded before the block is checked again, so the attempt that
                // reaches the limit already gets 429 instead of 401.
                AuthHelper.recordFailedAttempt(req.getClientIp());
                ScheduleStore.addLog(StringUtils.isBlank(username) ? "unknown" : username, "-", "LOGIN_FAIL", "Intento de inicio de sesión fallido.", req.getClientIp());
                if (AuthHelper.isIpBlocked(req.getClientIp())) {
                    sendJson(out, 429, "Too Many Requests", new JSONObject().put("error", "Límite de intentos superado. Cuenta bloqueada 2 minutos."));
                } else {
                    sendJson(out, 401, "Unauthorized", new JSONObject().put("error", "Usuario o contraseña incorrectos."));
                }
                return;
            }

            // Failed attempts for the IP are cleared only after a successful verification; then
            // the session is created.
            AuthHelper.resetFailedAttempts(req.getClientIp());
            SessionInfo session = AuthHelper.createSession(user, req.getClientIp());
            ScheduleStore.addLog(user.getUsername(), user.getRole(), "LOGIN_OK", "Inicio de sesión correcto.", req.getClientIp());

            // The client receives both the bearer token and the CSRF token, together with the
            // user's JSON.
            JSONObject res = new JSONObject();
            res.put("token", session.getToken());
            res.put("csrfToken", session.getCsrfToken());
            res.put("user", user.toJson());
            sendJson(out, 200, "OK", res);
            return;
        }

        // Only these two GET routes may take the token from a ?token= query parameter; every other
        // route reads it only from the Authorization header.
        boolean mediaStream = "GET".equals(method) && path.startsWith("/api/audio/stream/");
        boolean backupExport = "GET".equals(method) && StringUtils.equals(path, "/api/backup/export");
        String token = extractToken(req, mediaStream || backupExport);
        SessionInfo session = AuthHelper.getSession(token);
        // A missing, unknown or expired token ends here with 401 whenever getSession returns null.
        if (session == null) {
            sendJson(out, 401, "Unauthorized", new JSONObject().put("error", "Sesión no válida o expirada."));
            return;
        }
        User currentUser = session.user;
        // Only the exact role string "admin" counts as admin; any other role, such as "gestor",
        // takes the non-admin paths below.
        boolean isAdmin = StringUtils.equals(currentUser.getRole(), "admin");

        if ("POST".equals(method) && StringUtils.equals(path, "/api/auth/logout")) {
            // The token presented with this request is the one revoked.
            AuthHelper.revokeSession(token);
            ScheduleStore.addLog(currentUser.getUsername(), currentUser.getRole(), "LOGOUT", "Cierre de sesión.", req.getClientIp());
            sendJson(out, 200, "OK", new JSONObject().put("ok", true));
            return;
        }

        if ("GET".equals(method) && StringUtils.equals(path, "/api/auth/me")) {
            sendJson(out, 200, "OK", new JSONObject().put("user", currentUser.toJson()));
            return;
        }

        if ("GET".equals(method) && StringUtils.equals(path, "/api/status")) {
            StatusSnapshot display = ScheduleStore.buildDisplayState();
            NextAlarmInfo next = null;
            // The next alarm is looked up only when the system is enabled and today is not a
            // holiday; otherwise nextAlarm is sent as JSON null.
            if (display.systemEnabled && !display.holidayToday) {
                next = AlarmScheduler.findNextAlarm(display.activeProfileAlarms);
            }
            // A single Date feeds both formats, so the time and date always describe the same
            // instant. The formats use the device's default time zone and are built per request.
            Date now = new Date();
            String serverTime = new SimpleDateFormat("HH:mm:ss", Locale.US).format(now);
            String serverDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now);

            JSONObject payload = new JSONObject();
            payload.put("serverTime", serverTime);
            payload.put("serverDate", serverDate);
            payload.put("dayOfWeek", AlarmScheduler.currentIsoDayOfWeek());
            payload.put("systemEnabled", display.systemEnabled);
            payload.put("activeProfileId", display.getActiveProfileId());
            payload.put("activeProfileName", display.activeProfileName);
            payload.put("isHolidayToday", display.holidayToday);
            payload.put("holidayName", display.holidayName);
            // Local addresses and the port let the client show where the server can be reached.
            payload.put("localIps", new JSONArray(NetworkUtils.getLocalIpAddresses()));
            payload.put("port", port);
            payload.put("nextAlarm", next != null ? next.toJson() : JSONObject.NULL);
            payload.put("playback", AlarmPlayer.getState().toJson());
            sendJson(out, 200, "OK", payload);
            return;
        }

        if ("GET".equals(method) && StringUtils.equals(path, "/api/data")) {
            // Available to any signed-in role, admin or not.
            sendJson(out, 200, "OK", ScheduleStore.getStateJson());
            return;
        }

        if ("POST".equals(method) && StringUtils.equals(path, "/api/alarms")) {
            if (!isAdmin) {
                sendForbidden(out, currentUser, "POST /api/alarms", req.getClientIp());
                return;
            }
            JSONObject body = parseJsonBody(req);
            String profileId = body.optString("profileId", "");
            String name = body.optString("name", "Nuevo Timbre");
            String time = AlarmScheduler.normalizeTime(body.optString("time", "09:00:00"));
            // The default of days 1 to 5 applies only when "days" is absent or not an array; an
            // explicit empty array gives an empty list.
            List<Integer> days = parseIntList(body.optJSONArray("days"), ArgChecks.listOf(new Integer[]{1, 2, 3, 4, 5}));
            boolean enabled = body.optBoolean("enabled", true);
            String type = body.optString("type", "single");
            String audioId = body.optString("audioId", "");
            String playlistId = body.optString("playlistId", "");
            String durationMode = body.optString("durationMode", "fixed");
            // Clamped to the range 1 to 36000, so 0 becomes 1 and 50000 becomes 36000; volume
            // below is clamped to 10 to 100, so 5 becomes 10.
            int durationSeconds = ArgChecks.clamp(body.optInt("durationSeconds", 15), 1, 36000);
            // A negative offset is raised to 0; there is no upper bound.
            int startOffsetSeconds = body.optInt("startOffsetSeconds", 0);
            if (startOffsetSeconds < 0) {
                startOffsetSeconds = 0;
            }
            int volume = ArgChecks.clamp(body.optInt("volume", 100), 10, 100);
            boolean fadeInOut = body.optBoolean("fadeInOut", true);

            // The id is passed as null; the Alarm returned by addAlarm is used for the log entry
            // and the response.
            Alarm alarm = ScheduleStore.addAlarm(
                    new Alarm(null, profileId, name, time, days, enabled, type, audioId, playlistId,
                            durationMode, durationSeconds, startOffsetSeconds, volume, fadeInOut, 1));
            ScheduleStore.addLog(currentUser.getUsername(), currentUser.getRole(), "ALARM_CREATE", "Creado timbre '" + alarm.name + "'", req.getClientIp());
            sendJson(out, 200, "OK", new JSONObject().put("ok", true).put("alarm", alarm.toJson()));
            return;
        }

        // For "/api/alarms/a1/media", the text between the prefix and the suffix is "a1", and any
        // surrounding slashes are trimmed off.
        if ("PUT".equals(method) && path.startsWith("/api/alarms/") && StringUtils.endsWith(path, "/media")) {
            String alarmId = StringUtils.trim(path.substring("/api/alarms/".length(), path.length() - "/media".length()), '/');
            JSONObject body = parseJsonBody(req);

            // Non-admin users may only change the media of an alarm
            if (!isAdmin) {
                // The mere presence of any of these keys rejects the whole request with 403 and a
                // log entry, whatever the value. Admins skip this check.
                List<String> bannedKeys = ArgChecks.listOf(new String[]{"time", "durationSeconds", "durationMode", "days",
                        "name", "profileId", "enabled", "volume", "fadeInOut"});
                if (!bannedKeys.isEmpty()) {
                    Iterator<String> it = bannedKeys.iterator();
                    while (it.hasNext()) {
                        if (body.has(it.next())) {
                            ScheduleStore.addLog(currentUser.getUsername(), currentUser.getRole(), "SECURITY_RBAC_DENY", "Intento de Mass Assignment en /media sobre " + alarmId, req.getClientIp());
                            sendJson(out, 403, "Forbidden", new JSONObject().put("error", "El rol Gestor no puede modificar horarios, días ni duraciones."));
                            return;
                        }
                    }
                }
            }

            SettingsApplier patchFunction = new SettingsApplier(0, body);
            // A null result means no alarm has that id, which gives 404.
            Alarm alarm = ScheduleStore.updateAlarm(alarmId, patchFunction);
            if (alarm == null) {
                sendJson(out, 404, "Not Found", new JSONObject().put("error", "Alarma no encontrada."));
                return;
            }
            ScheduleStore.addLog(currentUser.getUsername(), currentUser.getRole(), "ALARM_MEDIA_UPDATE", "Actualizado medio de '" + alarm.name + "'", req.getClientIp());
            sendJson(out, 200, "OK", new JSONObject().put("ok", true).put("alarm", alarm.toJson()));
            return;
        }

        // Reached only for PUT paths that do not end in /media, because the previous branch claims
        // all of those.
        if ("PUT".equals(method) && path.startsWith("/api/alarms/")) {
            if (!isAdmin) {
                sendForbidden(out, currentUser, "PUT " + path, req.getClientIp());
                return;
            }
            // "/api/alarms/a1/" yields "a1", since slashes are trimmed from both ends.
            String alarmId = StringUtils.trim(path.substring("/api/alarms/".length()), '/');
            JSONObject body = parseJsonBody(req);

            Alarm alarm = ScheduleStore.updateAlarm(alarmId, new AlarmUpdater(body, this));
            if (alarm == null) {
                sendJson(out, 404, "Not Found", new JSONObject().put("error", "Alarma no encontrada."));
                return;
            }
            ScheduleStore.addLog(currentUser.getUsername(), currentUser.getRole(), "ALARM_UPDATE", "Actualizado timbre '" + alarm.name + "'", req.getClientIp());
            sendJson(out, 200, "OK", new JSONObject().put("ok", true).put("alarm", alarm.toJson()));
            return;
        }

        if ("DELETE".equals(method) && path.startsWith("/api/alarms/")) {
            if (!isAdmin) {
                sendForbidden(out, currentUser, "DELETE " + path, req.getClientIp());
                return;
            }
            String alarmId = StringUtils.trim(path.substring("/api/alarms/".length()), '/');
            // A false result from removeAlarm means no alarm had that id, which gives 404.
            boolean removed = ScheduleStore.removeAlarm(alarmId);
            if (!removed) {
                sendJson(out, 404, "Not Found", new JSONObject().put("error", "Alarma no encontrada."));
                return;
            }
            ScheduleStore.addLog(currentUser.getUsername(), currentUser.getRole(), "ALARM_DELETE", "Eliminado timbre " + alarmId, req.getClientIp());
            sendJson(out, 200, "OK", new JSONObject().put("ok", true));
            return;
        }

        // Open to any signed-in role. The upload form is chosen by the headers: multipart form
        // data, a raw body named by X-File-Name, or JSON carrying Base64 data.
        if ("POST".equals(method) && StringUtils.equals(path, "/api/audio/upload")) {
            Map<String, String> headers = req.headers;
            String contentType = headers.get("content-type") != null ? headers.get("content-type") : "";
            byte[] fileContent;
            String originalNameInput;

            if (StringUtils.contains(contentType, "multipart/form-data", true)) {
                Pair<String, byte[]> parsed = parseMultipart(contentType, req.body);
                // parseMultipart returns null when the boundary, the filename or the part
                // delimiters cannot be found.
                if (parsed == null) {
                    sendJson(out, 400, "Bad Request", new JSONObject().put("error", "No se pudo procesar multipart/form-data."));
                    return;
                }
                originalNameInput = parsed.getFirst();
                fileContent = parsed.getSecond();
            } else {
                if (headers.containsKey("x-file-name")) {
                    // The X-File-Name value is URL-decoded, and the whole request body is taken as
                    // the file bytes.
                    originalNameInput = URLDecoder.decode(
                            headers.get("x-file-name") != null ? headers.get("x-file-name") : "", "UTF-8");
                    fileContent = req.body;
                } else {
                    JSONObject body = parseJsonBody(req);
                    // The name comes from the first present key among fileName, originalName and
                    // name; the data comes from the first of dataBase64, base64Data, data, base64
                    // and content.
                    originalNameInput = body.optString("fileName", body.optString("originalName", body.optString("name", "")));
                    String base64Data = body.optString("dataBase64", body.optString("base64Data",
                            body.optString("data", body.optString("base64", body.optString("content", "")))));
                    if (StringUtils.isBlank(base64Data)) {
                        // Blank data leaves fileContent null, which is passed on to
                        // validateAudioUpload like any other input.
                        fileContent = null;
                    } else {
                        // Strip a data URL prefix such as "data:audio/mpeg;base64,"
                        int comma = StringUtils.indexOf(base64Data, ',');
                        // The prefix is cut only when the string starts with "data:", so
                        // "data:audio/mpeg;base64,AAAA" becomes "AAAA"; a comma elsewhere is left
                        // alone.
                        if (comma >= 0 && StringUtils.startsWith(base64Data, "data:")) {
                            base64Data = base64Data.substring(comma + 1);
                        }
                        try {
                            // Android's Base64.decode throws IllegalArgumentException on malformed
                            // input; that exception, or any other, ends in a 400.
                            fileContent = Base64.decode(StringUtils.trim(base64Data).toString(), Base64.DEFAULT);
                        } catch (Exception ignoredEx) {
                            sendJson(out, 400, "Bad Request", new JSONObject().put("error", "Codificación Base64 inválida."));
                            return;
                        }
                    }
                }
            }

            // On success the stored name and extension come from the validation result, not from
            // the raw input; a rejection is logged with the raw name.
            UploadValidationResult validation = AuthHelper.validateAudioUpload(originalNameInput, fileContent);
            if (!validation.isValid()) {
                ScheduleStore.addLog(currentUser.getUsername(), currentUser.getRole(), "SECURITY_UPLOAD_REJECT", "Rechazado '" + originalNameInput + "': " + validation.error, req.getClientIp());
                sendJson(out, 400, "Bad Request", new JSONObject().put("error", validation.error));
                return;
            }

            AudioFile audio = ScheduleStore.uploadAudio(validation.getCleanOriginalName(),
                    validation.getSafeExtension(), fileContent, currentUser.getUsername());
            ScheduleStore.addLog(currentUser.getUsername(), currentUser.getRole(), "AUDIO_UPLOAD", "Subido audio '" + audio.originalName + "'", req.getClientIp());

            // The same upload is described twice: as flat top-level fields and as the full object
            // under audioFile.
            JSONObject response = new JSONObject();
            response.put("ok", true);
            response.put("id", audio.id);
            response.put("fileName", audio.fileName);
            response.put("originalName", audio.originalName);
            response.put("sizeBytes", audio.getSizeBytes());
            response.put("uploadedBy", audio.getUploadedBy());
            response.put("uploadedAt", audio.getUploadedAt());
            response.put("audioFile", audio.toJson());
            sendJson(out, 200, "OK", response);
            return;
        }

        // Open to any signed-in role, and the token may come from the query string. The whole file
        // is read into memory so that its exact length can go into Content-Length.
        if ("GET".equals(method) && path.startsWith("/api/audio/stream/")) {
            String id = StringUtils.trim(path.substring("/api/audio/stream/".length()), '/');
            File f = ScheduleStore.findAudioFilePath(id);
            if (f == null) {
                sendJson(out, 404, "Not Found", new JSONObject().put("error", "Archivo de audio no encontrado."));
                return;
            }
            String ext = StringUtils.substringAfterLast(f.getName(), "").toLowerCase(Locale.US);
            String ct;
            // Only mp3, ogg and m4a have their own types; every other extension is sent as
            // audio/wav.
            switch (ext) {
                case "mp3":
                    ct = "audio/mpeg";
                    break;
                case "ogg":
                    ct = "audio/ogg";
                    break;
                case "m4a":
                    ct = "audio/mp4";
                    break;
                default:
                    ct = "audio/wav";
            }

            sendSimpleResponse(this, out, 200, "OK", ct, ArgChecks.readBytes(f));
            return;
        }

        // Does not collide with the stream route, which only matches GET.
        if ("DELETE".equals(method) && path.startsWith("/api/audio/")) {
            if (!isAdmin) {
                sendForbidden(out, currentUser, "DELETE " + path, req.getClientIp());
                return;
            }
            String audioId = StringUtils.trim(path.substring("/api/audio/".length()), '/');
            // A false result from deleteAudio means nothing was removed, which gives 404.
            boolean removed = ScheduleStore.deleteAudio(audioId);
            if (!removed) {
                sendJson(out, 404, "Not Found", new JSONObject().put("error", "Audio no encontrado."));
                return;
            }
            ScheduleStore.addLog(currentUser.getUsername(), currentUser.getRole(), "AUDIO_DELETE", "Eliminado audio " + audioId, req.getClientIp());
            sendJson(out, 200, "OK", new JSONObject().put("ok", true));
            return;
        }

        // Open to any signed-in role. A missing trackIds array gives an empty list, and shuffle
        // defaults to false.
        if ("POST".equals(method) && StringUtils.equals(path, "/api/playlists")) {
            JSONObject body = parseJsonBody(req);
            String name = body.optString("name", "Nueva Lista");
            List<String> trackIds = parseStringList(body.optJSONArray("trackIds"));
            boolean shuffle = body.optBoolean("shuffle", false);
            Playlist pl = ScheduleStore.addPlaylist(new Playlist(name, trackIds, shuffle));
            ScheduleStore.addLog(currentUser.getUsername(), currentUser.getRole(), "PLAYLIST_CREATE", "Creada playlist '" + pl.playlistName + "'", req.getClientIp());
            sendJson(out, 200, "OK", new JSONObject().put("ok", true).put("playlist", pl.toJson()));
            return;
        }

        if ("PUT".equals(method) && path.startsWith("/api/playlists/")) {
            String pid = StringUtils.trim(path.substring("/api/playlists/".length()), '/');
            JSONObject body = parseJsonBody(req);
            // Each field is set only when its key is present in the body; null marks a field the
            // client did not send.
            String newName = body.has("name") ? body.optString("name") : null;
            List<String> newTracks = body.has("trackIds") ? parseStringList(body.optJSONArray("trackIds")) : null;
            Boolean newShuffle = body.has("shuffle") ? Boolean.valueOf(body.optBoolean("shuffle")) : null;

            // A null result means no playlist has that id, which gives 404.
            Playlist pl = ScheduleStore.updatePlaylist(pid, newName, newTracks, newShuffle);
            if (pl == null) {
                sendJson(out, 404, "Not Found", new JSONObject().put("error", "Playlist no encontrada."));
                return;
            }
            ScheduleStore.addLog(currentUser.getUsername(), currentUser.getRole(), "PLAYLIST_UPDATE", "Actualizada playlist '" + pl.playlistName + "'", req.getClientIp());
            sendJson(out, 200, "OK", new JSONObject().put("ok", true).put("playlist", pl.toJson()));
            return;
        }

        if ("DELETE".equals(method) && path.startsWith("/api/playlists/")) {
            if (!isAdmin) {
                sendForbidden(out, currentUser, "DELETE " + path, req.getClientIp());
                return;
            }
            String pid = StringUtils.trim(path.substring("/api/playlists/".length()), '/');
            // A false result from removePlaylist means nothing was removed, which gives 404.
            boolean removed = ScheduleStore.removePlaylist(pid);
            if (!removed) {
                sendJson(out, 404, "Not Found", new JSONObject().put("error", "Playlist no encontrada."));
                return;
            }
            sendJson(out, 200, "OK", new JSONObject().put("ok", true));
            return;
        }

        if ("PUT".equals(method) && StringUtils.equals(path, "/api/settings/profile")) {
            if (!isAdmin) {
                sendForbidden(out, currentUser, "PUT " + path, req.getClientIp());
                return;
            }
            JSONObject body = parseJsonBody(req);
            // Either setting may be left out and is then passed as null; the returned pair holds
            // the values in effect afterwards, which are logged and sent back.
            String newPid = body.has("activeProfileId") ? body.optString("activeProfileId") : null;
            Boolean enabled = body.has("systemEnabled") ? Boolean.valueOf(body.optBoolean("systemEnabled")) : null;

            Pair<String, Boolean> result = ScheduleStore.updateSystemSettings(newPid, enabled);
            String activePid = result.getFirst();
            boolean sysEnabled = result.getSecond();
            ScheduleStore.addLog(currentUser.getUsername(), currentUser.getRole(), "SETTINGS_UPDATE", "Perfil=" + activePid + ", Activo=" + sysEnabled, req.getClientIp());
            sendJson(out, 200, "OK", new JSONObject().put("ok", true).put("activeProfileId", activePid).put("systemEnabled", sysEnabled));
            return;
        }

        if ("POST".equals(method) && StringUtils.equals(path, "/api/profiles")) {
            if (!isAdmin) {
                sendForbidden(out, currentUser, "POST " + path, req.getClientIp());
                return;
            }
            JSONObject body = parseJsonBody(req);
            // Name and description default to "Nuevo Perfil" and an empty string when absent.
            String n = body.optString("name", "Nuevo Perfil");
            String d = body.optString("description", "");
            ScheduleProfile pr = ScheduleStore.addProfile(n, d);
            sendJson(out, 200, "OK", new JSONObject().put("ok", true).put("profile", pr.toJson()));
            return;
        }

        if ("POST".equals(method) && StringUtils.equals(path, "/api/holidays")) {
            if (!isAdmin) {
                sendForbidden(out, currentUser, "POST " + path, req.getClientIp());
                return;
            }
            JSONObject body = parseJsonBody(req);
            String n = body.optString("name", "Día Festivo");
            // Both dates default to an empty string and are passed to addHoliday as given.
            String s = body.optString("startDate", "");
            String e = body.optString("endDate", "");
            Holiday h = ScheduleStore.addHoliday(n, s, e);
            sendJson(out, 200, "OK", new JSONObject().put("ok", true).put("holiday", h.toJson()));
            return;
        }

        if ("DELETE".equals(method) && path.startsWith("/api/holidays/")) {
            if (!isAdmin) {
                sendForbidden(out, currentUser, "DELETE " + path, req.getClientIp());
                return;
            }
            String hid = StringUtils.trim(path.substring("/api/holidays/".length()), '/');
            // The result of removeHoliday is not checked, so this route answers 200 whenever the
            // caller is an admin.
            ScheduleStore.removeHoliday(hid);
            sendJson(out, 200, "OK", new JSONObject().put("ok", true));
            return;
        }

        if ("POST".equals(method) && StringUtils.equals(path, "/api/playback/trigger")) {
            if (!isAdmin) {
                sendForbidden(out, currentUser, "POST " + path, req.getClientIp());
                return;
            }
            JSONObject body = parseJsonBody(req);
            String alarmId = body.optString("alarmId", "");
            // An empty or unknown alarmId gives 404 before anything is played.
            Alarm alarm = ScheduleStore.getAlarm(alarmId);
            if (alarm == null) {
                sendJson(out, 404, "Not Found", new JSONObject().put("error", "Timbre no encontrado."));
                return;
            }
            // Plays the alarm now, regardless of its schedule.
            AlarmPlayer.playAlarm(alarm, null);
            ScheduleStore.addLog(currentUser.getUsername(), currentUser.getRole(), "PLAYBACK_TRIGGER", "Disparo manual '" + alarm.name + "'", req.getClientIp());
            sendJson(out, 200, "OK", new JSONObject().put("ok", true).put("playback", AlarmPlayer.getState().toJson()));
            return;
        }

        if ("POST".equals(method) && StringUtils.equals(path, "/api/playback/emergency")) {
            if (!isAdmin) {
                sendForbidden(out, currentUser, "POST " + path, req.getClientIp());
                return;
            }
            JSONObject body = parseJsonBody(req);
            // Defaults to the alert id "evacuacion" when the body names none.
            String alertId = body.optString("alertId", "evacuacion");
            SpecialAlert al = ScheduleStore.getSpecialAlert(alertId);
            if (al == null) {
                sendJson(out, 404, "Not Found", new JSONObject().put("error", "Alerta especial no encontrada."));
                return;
            }
            AlarmPlayer.playEmergency(al);
            ScheduleStore.addLog(currentUser.getUsername(), currentUser.getRole(), "EMERGENCY_TRIGGER", "Alerta '" + al.name + "'", req.getClientIp());
            sendJson(out, 200, "OK", new JSONObject().put("ok", true).put("playback", AlarmPlayer.getState().toJson()));
            return;
        }

        if ("POST".equals(method) && StringUtils.equals(path, "/api/playback/stop")) {
            if (!isAdmin) {
                sendForbidden(out, currentUser, "POST " + path, req.getClientIp());
                return;
            }
            // The response carries only ok, not the playback state.
            AlarmPlayer.stop();
            ScheduleStore.addLog(currentUser.getUsername(), currentUser.getRole(), "PLAYBACK_STOP", "Parada manual de audio", req.getClientIp());
            sendJson(out, 200, "OK", new JSONObject().put("ok", true));
            return;
        }

        if ("GET".equals(method) && StringUtils.equals(path, "/api/users")) {
            if (!isAdmin) {
                sendForbidden(out, currentUser, "GET " + path, req.getClientIp());
                return;
            }
            // Admin only; the list comes from ScheduleStore.getUsersJson.
            sendJson(out, 200, "OK", new JSONObject().put("users", ScheduleStore.getUsersJson()));
            return;
        }

        if ("POST".equals(method) && StringUtils.equals(path, "/api/users")) {
            if (!isAdmin) {
                sendForbidden(out, currentUser, "POST " + path, req.getClientIp());
                return;
            }
            JSONObject body = parseJsonBody(req);
            String username = body.optString("username", "");
            String userTrimmed = StringUtils.trim(username).toString();
            String password = body.optString("password", "");
            // The username is measured after trimming and the password as sent, so " ab " fails as
            // "ab" while "abcdef" passes the password rule.
            if (userTrimmed.length() < 3 || password.length() < 6) {
                sendJson(out, 400, "Bad Request", new JSONObject().put("error", "Usuario (mín. 3) y contraseña (mín. 6) requeridos."));
                return;
            }
            // displayName defaults to the trimmed username, and role defaults to "gestor" and is
            // passed as given.
            String dName = body.optString("displayName", userTrimmed);
            String role = body.optString("role", "gestor");
            User newUser = ScheduleStore.addUser(userTrimmed, dName, role, password);
            // A null result from addUser is reported as an existing username.
            if (newUser == null) {
                sendJson(out, 400, "Bad Request", new JSONObject().put("error", "El usuario ya existe."));
                return;
            }
            ScheduleStore.addLog(currentUser.getUsername(), currentUser.getRole(), "USER_CREATE", "Creado usuario '" + newUser.getUsername() + "'", req.getClientIp());
            sendJson(out, 200, "OK", new JSONObject().put("ok", true).put("user", newUser.toJson()));
            return;
        }

        if ("PUT".equals(method) && path.startsWith("/api/users/")) {
            if (!isAdmin) {
                sendForbidden(out, currentUser, "PUT " + path, req.getClientIp());
                return;
            }
            String uid = StringUtils.trim(path.substring("/api/users/".length()), '/');
            JSONObject body = parseJsonBody(req);
            // Each field is passed only when its key is present; null means the client did not
            // send it.
            String dName = body.has("displayName") ? body.optString("displayName") : null;
            String role = body.has("role") ? body.optString("role") : null;
            String pass = body.has("password") ? body.optString("password") : null;

            User updated = ScheduleStore.updateUser(uid, dName, role, pass);
            if (updated == null) {
                sendJson(out, 404, "Not Found", new JSONObject().put("error", "Usuario no encontrado."));
                return;
            }
            sendJson(out, 200, "OK", new JSONObject().put("ok", true).put("user", updated.toJson()));
            return;
        }

        if ("DELETE".equals(method) && path.startsWith("/api/users/")) {
            if (!isAdmin) {
                sendForbidden(out, currentUser, "DELETE " + path, req.getClientIp());
                return;
            }
            String uid = StringUtils.trim(path.substring("/api/users/".length()), '/');
            // The caller's own id is passed along with the target; on failure the reason string
            // from the store is sent to the client.
            Pair<Boolean, String> result = ScheduleStore.deleteUser(uid, currentUser.id);
            boolean deleted = result.getFirst();
            String reason = result.getSecond();
            if (!deleted) {
                sendJson(out, 400, "Bad Request", new JSONObject().put("error", reason));
                return;
            }
            sendJson(out, 200, "OK", new JSONObject().put("ok", true));
            return;
        }

        if ("GET".equals(method) && StringUtils.equals(path, "/api/logs")) {
            if (!isAdmin) {
                sendForbidden(out, currentUser, "GET " + path, req.getClientIp());
                return;
            }
            // Admin only; the logs come from ScheduleStore.getLogsJson.
            sendJson(out, 200, "OK", new JSONObject().put("logs", ScheduleStore.getLogsJson()));
            return;
        }

        if ("GET".equals(method) && StringUtils.equals(path, "/api/backup/export")) {
            if (!isAdmin) {
                sendForbidden(out, currentUser, "GET " + path, req.getClientIp());
                return;
            }
            // writeResponse is called directly so that a Content-Disposition header makes browsers
            // save the JSON as a file; this route may also take its token from the query string.
            String configJson = ScheduleStore.exportConfigJson();
            byte[] bodyBytes = configJson.getBytes(CharsetConstants.UTF8);
            Map<String, String> extra = Collections.singletonMap("Content-Disposition", "attachment; filename=\"dorlario_backup.json\"");
            writeResponse(out, 200, "OK", "application/json; charset=utf-8", bodyBytes, extra);
            return;
        }

        if ("POST".equals(method) && StringUtils.equals(path, "/api/backup/import")) {
            if (!isAdmin) {
                sendForbidden(out, currentUser, "POST " + path, req.getClientIp());
                return;
            }
            // The raw body is decoded as UTF-8 and passed whole to importConfig, without
            // parseJsonBody, so an empty body arrives as an empty string.
            String encodedJsonConfig = new String(req.body, CharsetConstants.UTF8);

            boolean importSuccess = ScheduleStore.importConfig(encodedJsonConfig);
            if (!importSuccess) {
                sendJson(out, 400, "Bad Request", new JSONObject().put("error", "Archivo de copia de seguridad inválido."));
                return;
            }
            ScheduleStore.addLog(currentUser.getUsername(), currentUser.getRole(), "BACKUP_IMPORT", "Copia de seguridad restaurada", req.getClientIp());
            sendJson(out, 200, "OK", new JSONObject().put("ok", true));
            return;
        }

        // Any authenticated request that matched no route ends here.
        sendJson(out, 404, "Not Found", new JSONObject().put("error", "Endpoint no encontrado."));
    }

    /**
     * An empty body or text that is not a JSON object, such as "[1]", both give an empty object,
     * so handlers fall back to their opt defaults instead of failing.
     */
    public static JSONObject parseJsonBody(HttpRequest req) {
        if (req.body.length == 0) {
            return new JSONObject();
        }
        try {
            String t = new String(req.body, CharsetConstants.UTF8);
            return new JSONObject(t);
        } catch (Exception ex) {
            return new JSONObject();
        }
    }

    /**
     * A null array gives an empty list; each element is converted with optString, so non-string
     * values are stringified.
     */
    public static ArrayList<String> parseStringList(JSONArray arr) {
        ArrayList<String> out = new ArrayList<>();
        if (arr == null) {
            return out;
        }
        for (int i = 0; i < arr.length(); i++) {
            out.add(arr.optString(i));
        }
        return out;
    }

    /**
     * A null array gives a mutable copy of the default; elements that cannot be read as integers
     * become 0 through optInt.
     */
    public static ArrayList<Integer> parseIntList(JSONArray arr, List<Integer> def) {
        if (arr == null) {
            return CollectionUtils.toMutableList(def);
        }
        ArrayList<Integer> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            out.add(arr.optInt(i));
        }
        return out;
    }

    /**
     * Logs the denial with the route label and client IP before sending the 403 body.
     */
    public final void sendForbidden(OutputStream out, User actor, String path, String ip) throws IOException, JSONException {
        ScheduleStore.addLog(actor.username, actor.role, "SECURITY_RBAC_DENY", "Acceso denegado a " + path, ip);
        sendJson(out, 403, "Forbidden", new JSONObject().put("error", "Permiso denegado. Acción exclusiva para Administrador."));
    }

    /**
     * Content-Length is computed from the UTF-8 bytes, not from characters, so "ñ" counts as 2.
     */
    public final void sendJson(OutputStream out, int code, String status, JSONObject obj) throws IOException {
        String txt = obj.toString();
        byte[] body = txt.getBytes(CharsetConstants.UTF8);
        writeResponse(out, code, status, "application/json; charset=utf-8", body, Collections.emptyMap());
    }

    /**
     * Sends the body with only the standard headers; the server argument plays no part in the
     * output.
     */
    public static void sendSimpleResponse(HttpServer server, OutputStream out, int code, String status, String contentType, byte[] body) throws IOException {
        writeResponse(out, code, status, contentType, body, Collections.emptyMap());
    }

    /**
     * Writes the status line, the fixed headers, any extra headers and a blank line in ASCII, then
     * the body. Extra header keys and values are cast to String, so a map holding other types
     * throws ClassCastException. Connection: close means one response per connection.
     */
    public static void writeResponse(OutputStream out, int code, String status, String contentType, byte[] body, Map<?, ?> extraHeaders) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(code).append(' ').append(status).append("\r\n");
        sb.append("Content-Type: ").append(contentType).append("\r\n");
        sb.append("Content-Length: ").append(body.length).append("\r\n");
        // These security headers are sent on every response, API and static alike.
        sb.append("Connection: close\r\n")
                .append("X-Content-Type-Options: nosniff\r\n")
                .append("X-Frame-Options: DENY\r\n")
                .append("Referrer-Policy: no-referrer\r\n")
                .append("Cache-Control: no-store, no-cache, must-revalidate\r\n")
                .append("Content-Security-Policy: default-src 'self'; script-src 'self'; style-src 'self' 'unsafe-inline'; img-src 'self' data:; media-src 'self' blob: data:; connect-src 'self'; frame-ancestors 'none'\r\n");

        for (Map.Entry<?, ?> entry : extraHeaders.entrySet()) {
            sb.append((String) entry.getKey()).append(": ").append((String) entry.getValue()).append("\r\n");
        }
        sb.append("\r\n");
        out.write(sb.toString().getBytes(CharsetConstants.ASCII));
        // An empty body writes nothing after the blank line.
        if (body.length > 0) {
            out.write(body);
        }
        out.flush();
    }

    /**
     * Maps a URL path to an asset under www/ and sends it with a type chosen by file extension; a
     * missing asset gets 404.
     */
    public final void serveStatic(OutputStream out, String path) throws IOException {
        // Drop leading '/' and '\' characters
        int start = 0;
        while (start < path.length() && (path.charAt(start) == '/' || path.charAt(start) == '\\')) {
            start++;
        }
        String relative = path.substring(start);

        // Any ".." or ":" anywhere in the path gives 403, so "css/../x" and "c:x" are refused, and
        // so is a name like "a..b.css".
        if (relative.contains("..") || relative.contains(":")) {
            byte[] bad = "Forbidden".getBytes(CharsetConstants.UTF8);
            writeResponse(out, 403, "Forbidden", "text/plain; charset=utf-8", bad, Collections.emptyMap());
            return;
        }
        // After stripping, "/" becomes empty, so the root serves www/index.html.
        if (relative.isEmpty()) {
            relative = "index.html";
        }
        String assetName = "www/" + relative;
        byte[] content = null;
        try {
            byte[] data;
            // Any failure to open or read the asset, including a missing file, leaves content
            // null, which turns into the 404 below.
            try (InputStream in = context.getAssets().open(assetName)) {
                // The initial buffer size is at least 8192 bytes, or the stream's available count
                // when that is larger.
                ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(8192, in.available()));
                ArgChecks.copy(in, baos);
                data = baos.toByteArray();
            }
            content = data;
        } catch (Exception ignored) {
        }

        if (content == null) {
            byte[] msg = "Not Found".getBytes(CharsetConstants.UTF8);
            writeResponse(out, 404, "Not Found", "text/plain; charset=utf-8", msg, Collections.emptyMap());
            return;
        }

        // Only the last path segment decides the type; unknown extensions are sent as
        // application/octet-stream.
        String filename = new File(relative).getName();
        String ext = StringUtils.substringAfterLast(filename, "").toLowerCase(Locale.US);
        String type;
        switch (ext) {
            case "html":
                type = "text/html; charset=utf-8";
                break;
            case "css":
                type = "text/css; charset=utf-8";
                break;
            case "js":
                type = "application/javascript; charset=utf-8";
                break;
            case "json":
                type = "application/json; charset=utf-8";
                break;
            case "png":
                type = "image/png";
                break;
            case "svg":
                type = "image/svg+xml";
                break;
            case "ico":
                type = "image/x-icon";
                break;
            default:
                type = "application/octet-stream";
        }
        writeResponse(out, 200, "OK", type, content, Collections.emptyMap());
    }

    /**
     * Extracts only the first file part: its filename and the bytes between that part's blank line
     * and the next boundary. Returns null when the boundary parameter, a filename, the header
     * separator or a following boundary is missing.
     */
    public static Pair<String, byte[]> parseMultipart(String contentType, byte[] body) {
        Pattern pBound = Pattern.compile("boundary=([^;\\s]+)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        Matcher mBound = pBound.matcher(contentType);
        if (!mBound.find(0)) {
            return null;
        }
        // "multipart/form-data; boundary=XyZ" gives "--XyZ"; quotes around the value are trimmed
        // before the prefix is added.
        String boundaryStr = "--" + StringUtils.trim(mBound.group(1), '"');
        byte[] boundaryBytes = boundaryStr.getBytes(CharsetConstants.ISO_8859_1);

        // ISO-8859-1 maps each byte to exactly one char, so character offsets in bodyText equal
        // byte offsets in body; mName.end() can therefore be reused as a byte index below.
        String bodyText = new String(body, CharsetConstants.ISO_8859_1);
        // Takes the first filename="..." anywhere in the body; an empty name does not match.
        Pattern pName = Pattern.compile("filename=\"([^\"]+)\"");
        Matcher mName = pName.matcher(bodyText);
        if (!mName.find(0)) {
            return null;
        }
        String fileName = mName.group(1);

        byte[] headerSep = "\r\n\r\n".getBytes(CharsetConstants.ISO_8859_1);
        // Only the existence of a first boundary is checked; its position is not used afterwards.
        int partStart = indexOfBytes(body, boundaryBytes, 0);
        if (partStart < 0) {
            return null;
        }

        // The search for the blank line begins after the filename match, so the content starts
        // after that part's own headers.
        int contentStart = indexOfBytes(body, headerSep, mName.end());
        if (contentStart < 0) {
            return null;
        }
        contentStart += headerSep.length;

        int nextBoundary = indexOfBytes(body, boundaryBytes, contentStart);
        if (nextBoundary < 0) {
            return null;
        }
        // The part content ends before the CRLF that precedes the next boundary
        int contentEnd = nextBoundary - 2;
        // When the next boundary follows the blank line at once, the result is an empty array
        // rather than a reversed range.
        if (contentEnd < contentStart) {
            contentEnd = contentStart;
        }
        if (contentEnd > body.length) {
            throw new IndexOutOfBoundsException("toIndex (" + contentEnd + ") is greater than size (" + body.length + ").");
        }
        byte[] binContent = Arrays.copyOfRange(body, contentStart, contentEnd);
        return new Pair<>(fileName, binContent);
    }

    /**
     * Plain forward search for a byte sequence. It returns -1 for an empty target, a negative
     * start or no match. For data "ab--X" and target "--X" from 0, the match is at index 2.
     */
    public static int indexOfBytes(byte[] data, byte[] target, int from) {
        if (target.length == 0 || from < 0) {
            return -1;
        }
        // A start beyond limit, or data shorter than the target, makes the loop run zero times, so
        // the result is -1.
        int limit = data.length - target.length;
        for (int i = from; i <= limit; i++) {
            boolean match = true;
            for (int j = 0; j < target.length; j++) {
                if (data[i + j] != target[j]) {
                    match = false;
                    break;
                }
            }
            if (match) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The Authorization header wins: "Bearer abc " yields "abc". Otherwise a non-blank ?token=
     * value is used when allowed, and null is returned in every other case.
     */
    public static String extractToken(HttpRequest request, boolean allowQueryToken) {
        String auth = request.headers.get("authorization");
        if (auth != null && !StringUtils.isBlank(auth) && StringUtils.startsWith(auth, "Bearer ")) {
            return StringUtils.trim(auth.substring("Bearer ".length())).toString();
        }
        if (allowQueryToken) {
            String q = request.query.get("token");
            if (q != null && !StringUtils.isBlank(q)) {
                return q;
            }
        }
        return null;
    }
}
