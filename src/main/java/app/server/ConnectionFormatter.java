/*
 * Formats values for display. Kind 0 turns an IP string into a label with a fixed port of 8080,
 * and any other kind turns a number into two lowercase hex digits.
 */
package app.server;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import checks.ArgChecks;

public final class ConnectionFormatter extends Lambda<CharSequence> implements Function1<Object, CharSequence> {
    public static final ConnectionFormatter ipLabelFormatter = new ConnectionFormatter(0);

    public final int kind;

    public ConnectionFormatter(int kind) {
        super(1);
        this.kind = kind;
    }

    @Override
    public CharSequence invoke(Object obj) {
        int kind = this.kind;
        if (kind != 0) {
            // Un byte como dos cifras hexadecimales.
            byte value = ((Number) obj).byteValue();
            return String.format("%02x", value);
        }
        String ipLabel = (String) obj;
        ArgChecks.checkNotNullParameter(ipLabel, "it");
        return "IP: " + ipLabel + "  |  Puerto: 8080";
    }
}
