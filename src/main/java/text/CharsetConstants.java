package text;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class CharsetConstants {
    public static final Charset UTF8 = StandardCharsets.UTF_8;
    /** For HTTP headers. */
    public static final Charset ASCII = StandardCharsets.US_ASCII;
    /** Maps every byte to one char and back, so binary multipart bodies survive as text. */
    public static final Charset ISO_8859_1 = StandardCharsets.ISO_8859_1;

    private CharsetConstants() {
    }
}
