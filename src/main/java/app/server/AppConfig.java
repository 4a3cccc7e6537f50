/*
 * Holds the whole application configuration: a system switch, the active profile, a port, and the
 * lists of users, profiles, alarms, audio files, playlists, holidays, special alerts and audit
 * logs. The constructor fills the three scalars from its arguments or from defaults chosen by a
 * bit mask, and starts every list empty. Every list reference is final except logs, which can be
 * replaced. equals and hashCode cover all eleven fields.
 */
package app.server;

import checks.ArgChecks;
import util.HashUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Application configuration.
 */
public final class AppConfig {
    public boolean systemEnabled;
    public String activeProfileId;
    /**
     * Final, so a different port needs a new AppConfig.
     */
    public final int port;
    public final List<User> users;
    public final List<ScheduleProfile> profiles;
    public final List<Alarm> alarms;
    public final List<AudioFile> audioFiles;
    public final List<Playlist> playlists;
    public final List<Holiday> holidays;
    public final List<SpecialAlert> specialAlerts;

    /**
     * The only list field that can be replaced as a whole.
     */
    public List<AuditLog> logs;

    /**
     * Bit 1 forces systemEnabled true, bit 2 activeProfileId "normal", and bit 4 port 8080. For
     * example, mask 7 ignores all three arguments and gives true, "normal", 8080, while mask 0
     * keeps the arguments.
     */
    public AppConfig(boolean systemEnabled, String activeProfileId, int port, int defaultMask) {
        if ((defaultMask & 1) != 0) {
            systemEnabled = true;
        }
        if ((defaultMask & 2) != 0) {
            activeProfileId = "normal";
        }

        // Each instance gets its own new, empty lists, not shared with any other config.
        ArrayList users = new ArrayList<>();
        ArrayList profiles = new ArrayList<>();
        ArrayList alarms = new ArrayList<>();
        ArrayList audioFiles = new ArrayList<>();
        ArrayList playlists = new ArrayList<>();
        ArrayList holidays = new ArrayList<>();
        ArrayList specialAlerts = new ArrayList<>();
        ArrayList logs = new ArrayList<>();
        // Checked after the mask, so a null activeProfileId is accepted only when bit 2 is set.
        ArgChecks.requireNotNull(activeProfileId, "activeProfileId");
        int resolvedPort = (defaultMask & 4) != 0 ? 8080 : port;

        this.systemEnabled = systemEnabled;
        this.activeProfileId = activeProfileId;
        this.port = resolvedPort;
        this.users = users;
        this.profiles = profiles;
        this.alarms = alarms;
        this.audioFiles = audioFiles;
        this.playlists = playlists;
        this.holidays = holidays;
        this.specialAlerts = specialAlerts;
        this.logs = logs;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof AppConfig)) {
            return false;
        } else {
            AppConfig config = (AppConfig) other;
            // Fields are compared in declaration order and the first difference returns false.
            // logs counts too, so two configs with identical settings but different audit logs are
            // unequal.
            if (this.systemEnabled != config.systemEnabled) {
                return false;
            } else if (!ArgChecks.areEqual(this.activeProfileId, config.activeProfileId)) {
                return false;
            } else if (this.port != config.port) {
                return false;
            } else if (!ArgChecks.areEqual(this.users, config.users)) {
                return false;
            } else if (!ArgChecks.areEqual(this.profiles, config.profiles)) {
                return false;
            } else if (!ArgChecks.areEqual(this.alarms, config.alarms)) {
                return false;
            } else if (!ArgChecks.areEqual(this.audioFiles, config.audioFiles)) {
                return false;
            } else if (!ArgChecks.areEqual(this.playlists, config.playlists)) {
                return false;
            } else if (!ArgChecks.areEqual(this.holidays, config.holidays)) {
                return false;
            } else if (!ArgChecks.areEqual(this.specialAlerts, config.specialAlerts)) {
                return false;
            } else if (!ArgChecks.areEqual(this.logs, config.logs)) {
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public final int hashCode() {
        // Uses the same fields as equals; each list adds its own hashCode, so a change to any
        // list, logs included, changes the result.
        int hash = (this.systemEnabled ? 1231 : 1237) * 31;
        hash = (HashUtils.combine(this.activeProfileId, hash, 31) + this.port) * 31;
        hash = (this.users.hashCode() + hash) * 31;
        hash = (this.profiles.hashCode() + hash) * 31;
        hash = (this.alarms.hashCode() + hash) * 31;
        hash = (this.audioFiles.hashCode() + hash) * 31;
        hash = (this.playlists.hashCode() + hash) * 31;
        hash = (this.holidays.hashCode() + hash) * 31;
        hash = (this.specialAlerts.hashCode() + hash) * 31;
        return hash + this.logs.hashCode();
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("AppConfig(systemEnabled=");
        builder.append(this.systemEnabled);
        builder.append(", activeProfileId=");
        builder.append(this.activeProfileId);
        builder.append(", port=");
        builder.append(this.port);
        builder.append(", users=");
        builder.append(this.users);
        builder.append(", profiles=");
        builder.append(this.profiles);
        builder.append(", alarms=");
        builder.append(this.alarms);
        builder.append(", audioFiles=");
        builder.append(this.audioFiles);
        builder.append(", playlists=");
        builder.append(this.playlists);
        builder.append(", holidays=");
        builder.append(this.holidays);
        builder.append(", specialAlerts=");
        builder.append(this.specialAlerts);
        builder.append(", logs=");
        builder.append(this.logs);
        builder.append(')');
        return builder.toString();
    }
}
