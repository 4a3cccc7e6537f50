package app.server;

// Predicados de igualdad para filtrar colecciones.
public final class MatchFilter extends I0.f_2 implements H0.l_2 {
    public final int kind;
    public final String value;

    public MatchFilter(String value, int kind) {
        this.kind = kind;
        this.value = value;
    }

    /**
     * kind picks the element type: 0 matches an Alarm id, 1 a plain string, 2 a Holiday id, and
     * any other value a Playlist's playlistId. An element of another type throws
     * ClassCastException.
     */
    @Override
    public Object b(Object obj) {
        switch (this.kind) {
            case 0:
                Alarm alarm = (Alarm) obj;
                B0.a_2.v(alarm, "it");
                return Boolean.valueOf(B0.a_2.j(alarm.id, this.value));
            case 1:
                String text = (String) obj;
                B0.a_2.v(text, "it");
                return Boolean.valueOf(B0.a_2.j(text, this.value));
            case 2:
                Holiday holiday = (Holiday) obj;
                B0.a_2.v(holiday, "it");
                return Boolean.valueOf(B0.a_2.j(holiday.id, this.value));
            default:
                Playlist playlist = (Playlist) obj;
                B0.a_2.v(playlist, "it");
                return Boolean.valueOf(B0.a_2.j(playlist.playlistId, this.value));
        }
    }
}
