/*
 * Keeps the whole application state in one static AppConfig and saves it as indented JSON in
 * config.json under the app's files directory. That state covers users, schedule profiles, alarms,
 * audio files, playlists, holidays, special alerts and an audit log. init must run first: it sets
 * the directory and file fields, loads or replaces the config, fills empty sections through
 * seedDefaults and writes the result back. The public mutators take the shared lock, change config
 * in place and call saveConfig, and most hand back a copy rather than the stored object.
 * parseConfig and toJson are the read and write halves of the file format, and importConfig and
 * exportConfigJson reuse them to move the whole config at once.
 */
package app.server;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import collections.CollectionUtils;
import collections.MutableCollections;
import kotlin.jvm.functions.Function1;
import checks.ArgChecks;
import kotlin.Pair;
import text.CharsetConstants;
import text.StringUtils;
import app.util.NetworkUtils;

/**
 * Holds only static members, so all state here is shared across the whole process.
 */
public abstract class ScheduleStore {
    /**
     * dataDir, audioDir and configFile stay null until init sets them, so saveConfig, uploadAudio
     * and createToneAudio depend on init having run first.
     */
    public static File dataDir;
    public static File audioDir;
    public static File configFile;
    /**
     * Monitor guarding config and the files on disk; the methods that read or change config
     * synchronize on it, and saveConfig relies on its callers already holding it.
     */
    public static final Object lock = new Object();
    /**
     * Placeholder config used until init loads or seeds the real one; the same constructor call is
     * the fallback when config.json cannot be parsed.
     */
    public static AppConfig config = new AppConfig(false, null, 0, 2047);
    /**
     * Set at the end of init so that later init calls return without reloading or rewriting
     * anything.
     */
    public static boolean loaded = false;
    /**
     * SimpleDateFormat keeps mutable internal state, so timestamp() and today() each synchronize
     * on the formatter they use before formatting.
     */
    public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    /**
     * The zero-padded yyyy-MM-dd pattern makes plain string comparison order dates correctly,
     * which the holiday check in buildDisplayState relies on.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Builds ids as the prefix, an underscore and the first eight hex characters of a random UUID
     * with its dashes removed; for prefix "aud" this gives "aud_" plus 8 characters, 12 in all.
     */
    public static String newId(String prefix) {
        String uuid = StringUtils.replace(UUID.randomUUID().toString(), "-", "");
        int length = uuid.length();
        return prefix + "_" + uuid.substring(0, 8 <= length ? 8 : length);
    }

    public static String timestamp() {
        synchronized (timestampFormat) {
            return timestampFormat.format(new Date());
        }
    }

    public static String today() {
        synchronized (dateFormat) {
            return dateFormat.format(new Date());
        }
    }

    /**
     * Registers the profile under a fresh "prof_" id and returns a newly constructed
     * ScheduleProfile with the same values, so changing the result does not touch the stored
     * entry.
     */
    public static ScheduleProfile addProfile(String name, String desc) {
        synchronized (lock) {
            ScheduleProfile p = new ScheduleProfile(newId("prof"), name, desc);
            config.profiles.add(p);
            saveConfig();
            return new ScheduleProfile(p.profileId, p.profileName, p.description);
        }
    }

    /**
     * Inserts at index 0 so the list stays newest first.
     */
    public static void addLog(String username, String role, String action, String details, String ip) {
        synchronized (lock) {
            config.logs.add(0, new AuditLog(newId("log"), timestamp(), username, role, action, details, ip));
            // Caps the log at 300 entries: when a 301st is added, the last and oldest entry is
            // dropped by copying the first 300 into a new mutable list instead of keeping a
            // subList view.
            if (config.logs.size() > 300) {
                config.logs = CollectionUtils.toMutableList(config.logs.subList(0, 300));
            }
            saveConfig();
        }
    }

    /**
     * Serialises the log in stored order, newest first; building it under the lock stops a
     * concurrent addLog from changing the list during iteration.
     */
    public static JSONArray getLogsJson() throws JSONException {
        synchronized (lock) {
            JSONArray arr = new JSONArray();
            for (AuditLog l : config.logs) {
                arr.put(l.toJson());
            }
            return arr;
        }
    }

    /**
     * Uses User.toJson alone; toJson(AppConfig) adds the hash and salt on top of that output for
     * the saved file.
     */
    public static JSONArray getUsersJson() throws JSONException {
        synchronized (lock) {
            JSONArray arr = new JSONArray();
            for (User u : config.users) arr.put(u.toJson());
            return arr;
        }
    }

    /**
     * Matches usernames case-insensitively, so "Admin" finds a stored "admin"; null or blank input
     * returns null without scanning.
     */
    public static User getUserByUsername(String username) {
        synchronized (lock) {
            if (username == null || StringUtils.isBlank(username)) return null;
            for (User u : config.users) {
                if (StringUtils.equalsIgnoreCase(u.username, username)) return User.copyOf(u);
            }
            return null;
        }
    }

    /**
     * Returns null when the trimmed username already exists in any letter case, e.g. " ADMIN "
     * collides with "admin".
     */
    public static User addUser(String username, String displayName, String role, String password) {
        synchronized (lock) {
            for (User u : config.users) {
                if (StringUtils.equalsIgnoreCase(u.username, StringUtils.trim(username).toString())) return null;
            }
            // Each user gets its own random salt from AuthHelper, stored next to the hash so the
            // password can be verified later.
            String salt = AuthHelper.generateToken();
            // Any role other than exactly "admin" is stored as "gestor", and a blank display name
            // falls back to the trimmed username.
            User u = new User(newId("usr"), StringUtils.trim(username).toString(), StringUtils.isBlank(displayName) ? StringUtils.trim(username).toString() : displayName, ArgChecks.areEqual(role, "admin") ? "admin" : "gestor", AuthHelper.hashPassword(password, salt), salt, timestamp());
            config.users.add(u);
            saveConfig();
            return User.copyOf(u);
        }
    }

    /**
     * Finds the user by id and changes only what is supplied: blank display names and passwords
     * are ignored, and roles other than "admin" or "gestor" leave the role as it was. Returns null
     * for an unknown id.
     */
    public static User updateUser(String id, String displayName, String role, String password) {
        synchronized (lock) {
            User target = null;
            for (User u : config.users) {
                if (ArgChecks.areEqual(u.id, id)) { target = u; break; }
            }
            if (target == null) return null;
            if (displayName != null && !StringUtils.isBlank(displayName)) target.displayName = displayName;
            if (ArgChecks.areEqual(role, "admin") || ArgChecks.areEqual(role, "gestor")) target.role = role;
            if (password != null && !StringUtils.isBlank(password)) {
                // A new salt is generated on every password change, so hash and salt are always
                // replaced together.
                String salt = AuthHelper.generateToken();
                target.passwordSalt = salt;
                target.passwordHash = AuthHelper.hashPassword(password, salt);
            }
            saveConfig();
            // Refresh the user cached in active sessions
            User updated = User.copyOf(target);
            // Sessions in AuthHelper hold their own User object; replacing it here makes name,
            // role or password changes apply to sessions that are already logged in.
            for (SessionInfo session : AuthHelper.sessions.values()) {
                if (ArgChecks.areEqual(session.user.id, updated.id)) {
                    session.user = updated;
                }
            }
            // Returns a copy separate from the one placed in sessions, so callers and sessions do
            // not share an instance.
            return User.copyOf(target);
        }
    }

    /**
     * Returns (true, "") on success or (false, message) explaining the refusal; the checks run in
     * order: self-deletion, unknown id, last administrator.
     */
    public static Pair<Boolean, String> deleteUser(String id, String currentUserId) {
        synchronized (lock) {
            if (ArgChecks.areEqual(id, currentUserId)) return new Pair<>(false, "No puede eliminar su propio usuario conectado.");
            User target = null;
            for (User u : config.users) {
                if (ArgChecks.areEqual(u.id, id)) { target = u; break; }
            }
            if (target == null) return new Pair<>(false, "Usuario no encontrado.");
            // The count includes the target, so with a single admin it is 1 and the deletion is
            // refused; with two admins, one may be removed.
            if (ArgChecks.areEqual(target.role, "admin")) {
                int admins = 0;
                for (User u : config.users) if (ArgChecks.areEqual(u.role, "admin")) admins++;
                if (admins <= 1) return new Pair<>(false, "Debe existir al menos un administrador.");
            }
            config.users.remove(target);
            saveConfig();
            return new Pair<>(true, "");
        }
    }

    /**
     * Rebuilds an AppConfig from JSON in the shape toJson writes, using a default for each missing
     * field: systemEnabled true, activeProfileId "normal", port 8080, and per-item defaults such
     * as alarm time "09:00:00" and volume 100. A missing array leaves its list empty for
     * seedDefaults to fill later.
     */
    public static AppConfig parseConfig(JSONObject obj) {
        try {
            boolean systemEnabled = obj.optBoolean("systemEnabled", true);
            String activeProfileId = obj.optString("activeProfileId", "normal");
            int port = obj.optInt("port", 8080);
            AppConfig c = new AppConfig(systemEnabled, activeProfileId, port, 2040);
            JSONArray users = obj.optJSONArray("users");
            if (users != null) for (int i = 0; i < users.length(); i++) {
                // getJSONObject throws when an element is not an object; that exception is
                // rethrown unchecked below, so one malformed entry rejects the whole config.
                JSONObject o = users.getJSONObject(i);
                c.users.add(new User(o.optString("id", ""), o.optString("username", ""), o.optString("displayName", ""), o.optString("role", "gestor"), o.optString("passwordHash", ""), o.optString("passwordSalt", ""), o.optString("createdAt", "")));
            }
            JSONArray profiles = obj.optJSONArray("profiles");
            if (profiles != null) for (int i = 0; i < profiles.length(); i++) {
                JSONObject o = profiles.getJSONObject(i);
                c.profiles.add(new ScheduleProfile(o.optString("id", ""), o.optString("name", ""), o.optString("description", "")));
            }
            JSONArray alarms = obj.optJSONArray("alarms");
            if (alarms != null) for (int i = 0; i < alarms.length(); i++) {
                JSONObject o = alarms.getJSONObject(i);
                JSONArray daysJson = o.optJSONArray("days");
                List<Integer> days = new ArrayList<>();
                // An alarm without a "days" array gets the list 1 through 5; entries that are not
                // numbers become 0 through optInt.
                if (daysJson != null) for (int d = 0; d < daysJson.length(); d++) days.add(daysJson.optInt(d));
                else days.addAll(ArgChecks.listOf(new Integer[]{1, 2, 3, 4, 5}));
                c.alarms.add(new Alarm(o.optString("id", ""), o.optString("profileId", "normal"), o.optString("name", ""), o.optString("time", "09:00:00"), days, o.optBoolean("enabled", true), o.optString("type", "single"), o.optString("audioId", ""), o.optString("playlistId", ""), o.optString("durationMode", "fixed"), o.optInt("durationSeconds", 15), o.optInt("startOffsetSeconds", 0), o.optInt("volume", 100), o.optBoolean("fadeInOut", true)));
            }
            JSONArray audios = obj.optJSONArray("audioFiles");
            if (audios != null) for (int i = 0; i < audios.length(); i++) {
                JSONObject o = audios.getJSONObject(i);
                c.audioFiles.add(new AudioFile(o.optString("id", ""), o.optString("fileName", ""), o.optString("originalName", ""), o.optLong("sizeBytes", 0), o.optString("uploadedBy", ""), o.optString("uploadedAt", "")));
            }
            JSONArray playlists = obj.optJSONArray("playlists");
            if (playlists != null) for (int i = 0; i < playlists.length(); i++) {
                JSONObject o = playlists.getJSONObject(i);
                JSONArray tracks = o.optJSONArray("trackIds");
                List<String> tracksList = new ArrayList<>();
                if (tracks != null) for (int t = 0; t < tracks.length(); t++) tracksList.add(tracks.optString(t));
                c.playlists.add(new Playlist(o.optString("id", ""), o.optString("name", ""), tracksList, o.optBoolean("shuffle", false)));
            }
            JSONArray holidays = obj.optJSONArray("holidays");
            if (holidays != null) for (int i = 0; i < holidays.length(); i++) {
                JSONObject o = holidays.getJSONObject(i);
                c.holidays.add(new Holiday(o.optString("id", ""), o.optString("name", ""), o.optString("startDate", ""), o.optString("endDate", "")));
            }
            JSONArray specials = obj.optJSONArray("specialAlerts");
            if (specials != null) for (int i = 0; i < specials.length(); i++) {
                JSONObject o = specials.getJSONObject(i);
                // Special alerts are parsed by NetworkUtils.parseSpecialAlert instead of inline
                // like the other sections.
                c.specialAlerts.add(NetworkUtils.parseSpecialAlert(o));
            }
            JSONArray logs = obj.optJSONArray("logs");
            if (logs != null) for (int i = 0; i < logs.length(); i++) {
                JSONObject o = logs.getJSONObject(i);
                c.logs.add(new AuditLog(o.optString("id", ""), o.optString("timestamp", ""), o.optString("username", ""), o.optString("role", ""), o.optString("action", ""), o.optString("details", ""), o.optString("ip", "")));
            }
            return c;
        } catch (Throwable t) {
            // Checked exceptions pass through sneakyThrow unchanged; init and importConfig catch
            // Exception and so handle them.
            throw sneakyThrow(t);
        }
    }

    /**
     * Writes the full saved form using the same keys parseConfig reads, including users and logs;
     * getStateJson builds a reduced variant of it.
     */
    public static JSONObject toJson(AppConfig c) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("systemEnabled", c.systemEnabled);
        obj.put("activeProfileId", c.activeProfileId);
        obj.put("port", c.port);
        JSONArray users = new JSONArray();
        for (User u : c.users) {
            JSONObject uo = u.toJson();
            // Hash and salt are added on top of User.toJson so that the saved file keeps the
            // credentials parseConfig reads back.
            uo.put("passwordHash", u.passwordHash);
            uo.put("passwordSalt", u.passwordSalt);
            users.put(uo);
        }
        obj.put("users", users);
        JSONArray profiles = new JSONArray();
        for (ScheduleProfile p : c.profiles) profiles.put(p.toJson());
        obj.put("profiles", profiles);
        JSONArray alarms = new JSONArray();
        for (Alarm a : c.alarms) alarms.put(a.toJson());
        obj.put("alarms", alarms);
        JSONArray audios = new JSONArray();
        for (AudioFile a : c.audioFiles) audios.put(a.toJson());
        obj.put("audioFiles", audios);
        JSONArray playlists = new JSONArray();
        for (Playlist p : c.playlists) playlists.put(p.toJson());
        obj.put("playlists", playlists);
        JSONArray holidays = new JSONArray();
        for (Holiday h : c.holidays) holidays.put(h.toJson());
        obj.put("holidays", holidays);
        JSONArray specials = new JSONArray();
        for (SpecialAlert s : c.specialAlerts) specials.put(s.toJson());
        obj.put("specialAlerts", specials);
        JSONArray logs = new JSONArray();
        for (AuditLog l : c.logs) logs.put(l.toJson());
        obj.put("logs", logs);
        return obj;
    }

    /**
     * Built with toJson, so the export holds the same data as config.json, including password
     * hashes, salts and the log, indented by two spaces.
     */
    public static String exportConfigJson() throws JSONException {
        synchronized (lock) { return toJson(config).toString(2); }
    }

    /**
     * Returns false on any error; config is reassigned only after parseConfig succeeds, so invalid
     * JSON leaves the current config in place.
     */
    public static boolean importConfig(String jsonStr) {
        synchronized (lock) {
            try {
                JSONObject obj = new JSONObject(jsonStr);
                config = parseConfig(obj);
                // seedDefaults runs before saving, so an import that lacks users, profiles or a
                // valid active profile still ends up with usable defaults.
                seedDefaults();
                saveConfig();
                return true;
            } catch (Exception e) { return false; }
        }
    }

    /**
     * Takes an active profile id only when it matches an existing profile; blank or unknown ids
     * are silently ignored, and a null systemEnabled leaves that flag alone. The returned pair
     * shows the values in effect afterwards.
     */
    public static Pair<String, Boolean> updateSystemSettings(String activeProfileId, Boolean systemEnabled) {
        synchronized (lock) {
            if (activeProfileId != null && !StringUtils.isBlank(activeProfileId)) {
                boolean valid = false;
                for (ScheduleProfile p : config.profiles) {
                    if (ArgChecks.areEqual(p.profileId, activeProfileId)) { valid = true; break; }
                }
                if (valid) config.activeProfileId = activeProfileId;
            }
            if (systemEnabled != null) config.systemEnabled = systemEnabled;
            saveConfig();
            return new Pair<>(config.activeProfileId, config.systemEnabled);
        }
    }

    /**
     * Returns Alarm.copyOf of the match, the same call addAlarm and updateAlarm use for their
     * results, or null for an unknown id.
     */
    public static Alarm getAlarm(String id) {
        synchronized (lock) {
            for (Alarm a : config.alarms) {
                if (ArgChecks.areEqual(a.id, id)) return Alarm.copyOf(a, null, 16383);
            }
            return null;
        }
    }

    public static AudioFile getAudioFile(String id) {
        synchronized (lock) {
            for (AudioFile a : config.audioFiles) {
                if (ArgChecks.areEqual(a.id, id)) return AudioFile.copyOf(a);
            }
            return null;
        }
    }

    public static SpecialAlert getSpecialAlert(String id) {
        synchronized (lock) {
            for (SpecialAlert s : config.specialAlerts) {
                if (ArgChecks.areEqual(s.id, id)) return SpecialAlert.copyOf(s);
            }
            return null;
        }
    }

    /**
     * The stored file name is the new id plus ext, so the original name survives only as metadata;
     * the bytes are written before the record is added, so a failed write leaves config unchanged.
     */
    public static AudioFile uploadAudio(String originalName, String ext, byte[] data, String uploadedBy) {
        try {
            synchronized (lock) {
                String id = newId("aud");
                String filename = id + ext;
                File dest = new File(audioDir, filename);
                FileOutputStream fos = new FileOutputStream(dest);
                try { fos.write(data); } finally { fos.close(); }
                // sizeBytes comes from the array length, not from the file on disk.
                AudioFile f = new AudioFile(id, filename, originalName, data.length, uploadedBy, timestamp());
                config.audioFiles.add(f);
                saveConfig();
                return AudioFile.copyOf(f);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Removes the record and its file, and strips the id from every playlist's track list, then
     * saves; returns false only when no audio has that id.
     */
    public static boolean deleteAudio(String id) {
        synchronized (lock) {
            AudioFile target = null;
            for (AudioFile a : config.audioFiles) {
                if (ArgChecks.areEqual(a.id, id)) { target = a; break; }
            }
            if (target == null) return false;
            config.audioFiles.remove(target);
            // getName drops any directory parts of the stored fileName, so the file to delete is
            // resolved directly inside audioDir.
            File file = new File(audioDir, new File(target.fileName).getName());
            if (file.exists()) file.delete();
            for (Playlist pl : config.playlists) {
                MutableCollections.removeIf(pl.trackIds, new MatchFilter(id, 1));
            }
            saveConfig();
            return true;
        }
    }

    /**
     * Stores the given Alarm itself after changing it: any id it carried is replaced by a fresh
     * "alm_" id, and a blank profileId becomes the active profile. The caller should treat that
     * instance as owned by the store and work with the returned copy.
     */
    public static Alarm addAlarm(Alarm a) {
        synchronized (lock) {
            a.id = newId("alm");
            if (StringUtils.isBlank(a.profileId)) a.profileId = config.activeProfileId;
            config.alarms.add(a);
            saveConfig();
            return Alarm.copyOf(a, null, 16383);
        }
    }

    /**
     * The updater runs on the stored alarm while the lock is held and its return value is ignored;
     * the change is saved right after it returns. An unknown id returns null without calling it.
     */
    public static Alarm updateAlarm(String id, Function1 updater) {
        synchronized (lock) {
            Alarm target = null;
            for (Alarm a : config.alarms) {
                if (ArgChecks.areEqual(a.id, id)) { target = a; break; }
            }
            if (target == null) return null;
            updater.invoke(target);
            saveConfig();
            return Alarm.copyOf(target, null, 16383);
        }
    }

    public static boolean removeAlarm(String id) {
        synchronized (lock) {
            // Writes the file only when an alarm was actually removed, so an unknown id causes no
            // disk write.
            boolean removed = MutableCollections.removeIf(config.alarms, new MatchFilter(id, 0));
            if (removed) saveConfig();
            return removed;
        }
    }

    /**
     * Like addAlarm, keeps the given instance after giving it a fresh "pl_" id, and returns a
     * copy.
     */
    public static Playlist addPlaylist(Playlist p) {
        synchronized (lock) {
            p.playlistId = newId("pl");
            config.playlists.add(p);
            saveConfig();
            return Playlist.copyOf(p);
        }
    }

    /**
     * Null arguments leave their fields unchanged and a blank name is ignored; a non-null trackIds
     * replaces the whole list in place, so an empty list clears it.
     */
    public static Playlist updatePlaylist(String id, String name, List<String> trackIds, Boolean shuffle) {
        synchronized (lock) {
            Playlist target = null;
            for (Playlist p : config.playlists) {
                if (ArgChecks.areEqual(p.playlistId, id)) { target = p; break; }
            }
            if (target == null) return null;
            if (name != null && !StringUtils.isBlank(name)) target.playlistName = name;
            if (trackIds != null) {
                target.trackIds.clear();
                target.trackIds.addAll(trackIds);
            }
            if (shuffle != null) target.shuffle = shuffle;
            saveConfig();
            return Playlist.copyOf(target);
        }
    }

    public static boolean removePlaylist(String id) {
        synchronized (lock) {
            boolean removed = MutableCollections.removeIf(config.playlists, new MatchFilter(id, 3));
            if (removed) saveConfig();
            return removed;
        }
    }

    public static Playlist getPlaylist(String id) {
        synchronized (lock) {
            for (Playlist p : config.playlists) {
                if (ArgChecks.areEqual(p.playlistId, id)) return Playlist.copyOf(p);
            }
            return null;
        }
    }

    /**
     * A blank end makes a one-day holiday whose end date equals its start date.
     */
    public static Holiday addHoliday(String name, String start, String end) {
        synchronized (lock) {
            String endDate = StringUtils.isBlank(end) ? start : end;
            Holiday h = new Holiday(newId("hol"), name, start, endDate);
            config.holidays.add(h);
            saveConfig();
            return Holiday.copyOf(h);
        }
    }

    /**
     * Returns nothing and saves only when a holiday was removed.
     */
    public static void removeHoliday(String id) {
        synchronized (lock) {
            if (MutableCollections.removeIf(config.holidays, new MatchFilter(id, 2))) saveConfig();
        }
    }

    /**
     * Same shape as toJson but without users, logs or port.
     */
    public static JSONObject getStateJson() throws JSONException {
        synchronized (lock) {
            JSONObject obj = new JSONObject();
            obj.put("systemEnabled", config.systemEnabled);
            obj.put("activeProfileId", config.activeProfileId);
            JSONArray profiles = new JSONArray();
            for (ScheduleProfile p : config.profiles) profiles.put(p.toJson());
            obj.put("profiles", profiles);
            JSONArray alarms = new JSONArray();
            for (Alarm a : config.alarms) alarms.put(a.toJson());
            obj.put("alarms", alarms);
            JSONArray audios = new JSONArray();
            for (AudioFile a : config.audioFiles) audios.put(a.toJson());
            obj.put("audioFiles", audios);
            JSONArray playlists = new JSONArray();
            for (Playlist p : config.playlists) playlists.put(p.toJson());
            obj.put("playlists", playlists);
            JSONArray holidays = new JSONArray();
            for (Holiday h : config.holidays) holidays.put(h.toJson());
            obj.put("holidays", holidays);
            JSONArray specials = new JSONArray();
            for (SpecialAlert s : config.specialAlerts) specials.put(s.toJson());
            obj.put("specialAlerts", specials);
            return obj;
        }
    }

    /**
     * Collects what the status display needs in one locked pass: whether today falls inside a
     * holiday, the active profile's name, and that profile's alarms.
     */
    public static StatusSnapshot buildDisplayState() {
        synchronized (lock) {
            String today = today();
            Holiday holidayToday = null;
            for (Holiday h : config.holidays) {
                // Dates are compared as yyyy-MM-dd strings, inclusive at both ends, and the first
                // matching holiday wins; when start and end are equal, only that exact day
                // matches.
                if (today.compareTo(h.startDate) >= 0 && today.compareTo(h.endDate) <= 0) { holidayToday = h; break; }
            }
            ScheduleProfile activeProfile = null;
            for (ScheduleProfile p : config.profiles) {
                if (ArgChecks.areEqual(p.profileId, config.activeProfileId)) { activeProfile = p; break; }
            }
            List<Alarm> profileAlarms = new ArrayList<>();
            for (Alarm a : config.alarms) {
                // Only alarms of the active profile are included, each copied together with a
                // separate copy of its days list.
                if (ArgChecks.areEqual(a.profileId, config.activeProfileId)) profileAlarms.add(Alarm.copyOf(a, CollectionUtils.toMutableList(a.days), 16367));
            }
            return new StatusSnapshot(
                    config.systemEnabled,
                    config.activeProfileId,
                    activeProfile != null ? activeProfile.profileName : config.activeProfileId,
                    holidayToday != null,
                    holidayToday != null ? holidayToday.name : "",
                    profileAlarms
            );
        }
    }

    /**
     * Returns null both when no audio record has the id and when its file is missing from disk, so
     * callers need no separate existence check.
     */
    public static File findAudioFilePath(String audioId) {
        synchronized (lock) {
            AudioFile a = null;
            for (AudioFile af : config.audioFiles) {
                if (ArgChecks.areEqual(af.id, audioId)) { a = af; break; }
            }
            if (a == null) return null;
            String name = new File(a.fileName).getName();
            File file = new File(audioDir, name);
            return file.exists() ? file : null;
        }
    }

    /**
     * Must run before any method that touches disk; once loaded is set, later calls return at
     * once.
     */
    public static void init(Context context) {
        synchronized (lock) {
            if (loaded) return;
            dataDir = new File(context.getFilesDir(), "data");
            audioDir = new File(dataDir, "audio");
            configFile = new File(dataDir, "config.json");
            if (!dataDir.exists()) dataDir.mkdirs();
            if (!audioDir.exists()) audioDir.mkdirs();
            // An unreadable or unparsable config.json is replaced by a fresh AppConfig instead of
            // stopping startup, and the save below then overwrites the file with seeded defaults.
            if (configFile.exists()) {
                try {
                    String content = ArgChecks.readText(configFile, CharsetConstants.UTF8);
                    JSONObject obj = new JSONObject(content);
                    config = parseConfig(obj);
                } catch (Exception e) {
                    config = new AppConfig(false, null, 0, 2047);
                }
            }
            // Seeding and saving run even after a successful load, so empty sections and missing
            // tone files are restored and the file is rewritten.
            seedDefaults();
            saveConfig();
            loaded = true;
        }
    }

    /**
     * Takes no lock itself; every caller here holds lock. The config is written in full to
     * config.json.tmp before config.json is touched, so an error while writing leaves the previous
     * file in place.
     */
    public static void saveConfig() {
        try {
            JSONObject obj = toJson(config);
            File tmp = new File(dataDir, "config.json.tmp");
            byte[] bytes = obj.toString(2).getBytes(CharsetConstants.UTF8);
            FileOutputStream fos = new FileOutputStream(tmp);
            try {
                fos.write(bytes);
            } finally { fos.close(); }
            // File.renameTo onto an existing target behaves differently across platforms, so the
            // old file is deleted first.
            if (configFile.exists()) configFile.delete();
            tmp.renameTo(configFile);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Fills only sections that are empty, so existing data survives restarts and imports; it
     * neither locks nor saves, leaving both to init and importConfig.
     */
    public static void seedDefaults() {
        if (config.users.isEmpty()) {
            String adminSalt = AuthHelper.generateToken();
            config.users.add(new User("usr_admin", "admin", "Administrador del Centro", "admin", AuthHelper.hashPassword("Admin123!", adminSalt), adminSalt, timestamp()));
            String gestorSalt = AuthHelper.generateToken();
            config.users.add(new User("usr_gestor", "gestor", "Gestor Musical", "gestor", AuthHelper.hashPassword("Gestor123!", gestorSalt), gestorSalt, timestamp()));
        }
        if (config.profiles.isEmpty()) {
            config.profiles.add(new ScheduleProfile("normal", "Horario Lectivo Normal", "Jornada escolar estándar de lunes a viernes"));
            config.profiles.add(new ScheduleProfile("reducida", "Jornada Intensiva (Junio/Sept)", "Horario reducido de mañana"));
            config.profiles.add(new ScheduleProfile("examenes", "Horario de Exámenes", "Timbres adaptados a periodos de evaluación"));
        }
        // Replaces a blank or dangling activeProfileId with the first profile; the list cannot be
        // empty here because the step above fills it.
        boolean activeExists = false;
        if (!StringUtils.isBlank(config.activeProfileId)) {
            for (ScheduleProfile p : config.profiles) {
                if (ArgChecks.areEqual(p.profileId, config.activeProfileId)) { activeExists = true; break; }
            }
        }
        if (!activeExists) {
            config.activeProfileId = CollectionUtils.first(config.profiles).profileId;
        }
        // The built-in tones are checked on every run and recreated when their file or record is
        // missing; the default playlist, alarms and alerts below refer to these ids.
        createToneAudio("aud_timbre", "timbre_clasico.wav", "Timbre Clásico Escolar.wav", 880.0, 660.0, 3);
        createToneAudio("aud_recreo1", "melodia_recreo_1.wav", "Melodía Recreo 1.wav", 523.25, 659.25, 6);
        createToneAudio("aud_recreo2", "melodia_recreo_2.wav", "Melodía Recreo 2.wav", 587.33, 783.99, 6);
        createToneAudio("aud_sirena", "sirena_emergencia.wav", "Sirena Emergencia.wav", 950.0, 480.0, 5);
        if (config.playlists.isEmpty()) {
            config.playlists.add(new Playlist("pl_recreo", "Música Recreo", ArgChecks.arrayListOf(new String[]{"aud_recreo1", "aud_recreo2"}), true));
        }
        if (config.alarms.isEmpty()) {
            config.alarms.add(new Alarm("alm_entrada", "normal", "Entrada a Clase", "09:00:00", ArgChecks.arrayListOf(new Integer[]{1, 2, 3, 4, 5}), true, "single", "aud_timbre", "", "fixed", 10, 0, 100, true));
            config.alarms.add(new Alarm("alm_recreo_ini", "normal", "Inicio Recreo", "11:00:00", ArgChecks.arrayListOf(new Integer[]{1, 2, 3, 4, 5}), true, "playlist", "", "pl_recreo", "until_next", 1800, 0, 85, true));
            config.alarms.add(new Alarm("alm_recreo_fin", "normal", "Fin Recreo - Entrada", "11:30:00", ArgChecks.arrayListOf(new Integer[]{1, 2, 3, 4, 5}), true, "single", "aud_timbre", "", "fixed", 10, 0, 100, true));
            config.alarms.add(new Alarm("alm_salida", "normal", "Salida del Centro", "14:00:00", ArgChecks.arrayListOf(new Integer[]{1, 2, 3, 4, 5}), true, "single", "aud_timbre", "", "fixed", 12, 0, 100, true));
        }
        if (config.specialAlerts.isEmpty()) {
            config.specialAlerts.add(new SpecialAlert("evacuacion", "Simulacro / Evacuación", "single", "aud_sirena", "", 30, 100));
            config.specialAlerts.add(new SpecialAlert("lluvia", "Recreo en Interior por Lluvia", "single", "aud_recreo1", "", 15, 90));
            config.specialAlerts.add(new SpecialAlert("confinamiento", "Alerta de Confinamiento", "single", "aud_sirena", "", 20, 100));
        }
        // Strips directory parts from every stored fileName so later lookups inside audioDir use
        // plain names.
        for (AudioFile a : config.audioFiles) a.fileName = new File(a.fileName).getName();
    }

    /**
     * Generates a mono 16-bit WAV of durationSec seconds only when the file is absent, then adds
     * an AudioFile record uploaded by "sistema" unless one with this id already exists.
     */
    public static void createToneAudio(String id, String fileName, String originalName, double freqA, double freqB, int durationSec) {
        try {
            File file = new File(audioDir, fileName);
            if (!file.exists()) {
                int sampleRate = 22050;
                int totalSamples = sampleRate * durationSec;
                // Two bytes per sample: at 22050 Hz a 3-second tone has 66150 samples and 132300
                // data bytes, so the file is 132344 bytes including the header.
                int dataSize = totalSamples * 2;
                ByteArrayOutputStream baos = new ByteArrayOutputStream(dataSize + 44);
                // 44-byte PCM WAV header: mono, 16-bit
                ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
                header.put("RIFF".getBytes(CharsetConstants.ASCII));
                // The RIFF chunk size counts everything after this field: the remaining 36 header
                // bytes plus the sample data.
                header.putInt(dataSize + 36);
                header.put("WAVE".getBytes(CharsetConstants.ASCII));
                header.put("fmt ".getBytes(CharsetConstants.ASCII));
                // The fmt chunk is 16 bytes: format 1 (PCM), 1 channel, the sample rate, a byte
                // rate of rate times 2, block align 2 and 16 bits per sample.
                header.putInt(16);
                header.putShort((short) 1);
                header.putShort((short) 1);
                header.putInt(sampleRate);
                header.putInt(sampleRate * 2);
                header.putShort((short) 2);
                header.putShort((short) 16);
                header.put("data".getBytes(CharsetConstants.ASCII));
                header.putInt(dataSize);
                baos.write(header.array());
                ByteBuffer sample = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);
                // Each sample is a sine at the current frequency scaled by 14000, which keeps it
                // inside the 16-bit range of plus or minus 32767.
                for (int i = 0; i < totalSamples; i++) {
                    double t = (double) i / (double) sampleRate;
                    // Alternate between the two frequencies every half second
                    double freq = ((i / (sampleRate / 2)) % 2 == 0) ? freqA : freqB;
                    double val = Math.sin(2 * Math.PI * freq * t) * 14000.0;
                    sample.clear();
                    // The cast truncates toward zero; the two-byte buffer is cleared and reused so
                    // each sample is written as two little-endian bytes.
                    sample.putShort((short) val);
                    baos.write(sample.array());
                }
                FileOutputStream fos = new FileOutputStream(file);
                try { fos.write(baos.toByteArray()); } finally { fos.close(); }
            }
            // This check runs even when the file already existed, so a removed record is restored
            // for a file still on disk.
            for (AudioFile a : config.audioFiles) {
                if (ArgChecks.areEqual(a.id, id)) return;
            }
            config.audioFiles.add(new AudioFile(id, fileName, originalName, file.length(), "sistema", timestamp()));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast is not checked at run time and the original throwable, checked
        // or not, propagates as is; the RuntimeException return type only lets callers write throw
        // sneakyThrow(t).
        throw (T) thrown;
    }
}
