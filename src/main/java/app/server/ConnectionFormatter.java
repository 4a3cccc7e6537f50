package app.server;

import java.util.Arrays;

public final class ConnectionFormatter extends I0.f_2 implements H0.l_2 {
    /**
     * Shared kind 0 instance that formats the IP label.
     */
    public static final ConnectionFormatter ipLabelFormatter = new ConnectionFormatter(0);

    public final int kind;

    public ConnectionFormatter(int i) {
        this.kind = i;
    }

    @Override
    public Object b(Object obj) {
        int kind = this.kind;
        if (kind != 0) {
            // Un byte como dos cifras hexadecimales.
            byte value = ((Number) obj).byteValue();
            // Negative bytes still give two digits, for example -1 gives "ff" and 10 gives "0a".
            return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1));
        }
        String ipLabel = (String) obj;
        B0.a_2.v(ipLabel, "it");
        // The port shown is fixed text, 8080.
        return "IP: " + ipLabel + "  |  Puerto: 8080";
    }
}
