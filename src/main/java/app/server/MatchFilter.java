/*
 * Each instance compares one identifier of an element with a fixed value. Kind 0 checks an Alarm's
 * id, kind 1 the string itself, kind 2 a Holiday's id, and any other kind a Playlist's playlistId.
 */
package app.server;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import checks.ArgChecks;

// Predicados de igualdad para filtrar colecciones.
public final class MatchFilter extends Lambda<Boolean> implements Function1<Object, Boolean> {
    public final int kind;
    public final String value;

    public MatchFilter(String value, int kind) {
        super(1);
        this.kind = kind;
        this.value = value;
    }

    @Override
    public Boolean invoke(Object obj) {
        // The kind must match the element type, because the element is cast without a check. A
        // Holiday passed to a kind 0 filter throws ClassCastException.
        switch (this.kind) {
            case 0:
                Alarm alarm = (Alarm) obj;
                ArgChecks.checkNotNullParameter(alarm, "it");
                return Boolean.valueOf(ArgChecks.areEqual(alarm.id, this.value));
            case 1:
                String text = (String) obj;
                ArgChecks.checkNotNullParameter(text, "it");
                return Boolean.valueOf(ArgChecks.areEqual(text, this.value));
            case 2:
                Holiday holiday = (Holiday) obj;
                ArgChecks.checkNotNullParameter(holiday, "it");
                return Boolean.valueOf(ArgChecks.areEqual(holiday.id, this.value));
            default:
                Playlist playlist = (Playlist) obj;
                ArgChecks.checkNotNullParameter(playlist, "it");
                return Boolean.valueOf(ArgChecks.areEqual(playlist.playlistId, this.value));
        }
    }
}
