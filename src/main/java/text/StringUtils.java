package text;

import java.util.List;

import kotlin.text.StringsKt;

/** The program's string helper, handing on to Kotlin's string functions. */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isBlank(CharSequence s) {
        return StringsKt.isBlank(s);
    }

    public static boolean equals(String a, String b) {
        return StringsKt.equals(a, b, false);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return StringsKt.equals(a, b, true);
    }

    public static CharSequence trim(CharSequence s) {
        return StringsKt.trim(s);
    }

    /** Removes the character from both ends. */
    public static String trim(String s, char c) {
        return StringsKt.trim(s, new char[]{c});
    }

    public static String replace(String s, String oldValue, String newValue) {
        return StringsKt.replace(s, oldValue, newValue, false);
    }

    public static boolean contains(CharSequence s, CharSequence other, boolean ignoreCase) {
        return StringsKt.contains(s, other, ignoreCase);
    }

    public static boolean startsWith(String s, String prefix) {
        return StringsKt.startsWith(s, prefix, false);
    }

    public static boolean endsWith(String s, String suffix) {
        return StringsKt.endsWith(s, suffix, false);
    }

    public static int indexOf(CharSequence s, char c) {
        return StringsKt.indexOf(s, c, 0, false);
    }

    /** Index of the last '.', the start of a file name's extension, or -1. */
    public static int lastIndexOf(CharSequence s) {
        return StringsKt.lastIndexOf(s, '.', StringsKt.getLastIndex(s), false);
    }

    /** The part after the last '.', or the given default when there is none. */
    public static String substringAfterLast(String s, String missing) {
        return StringsKt.substringAfterLast(s, '.', missing);
    }

    public static List<String> split(CharSequence s, String[] delimiters) {
        return StringsKt.split(s, delimiters, false, 0);
    }

    public static Integer toIntOrNull(String s) {
        return StringsKt.toIntOrNull(s);
    }
}
