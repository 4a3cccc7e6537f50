package util;

/** Steps of the generated equals/hashCode/toString code. */
public final class HashUtils {
    private HashUtils() {
    }

    /** One hash step: (hash + value's hash, 0 for null) * multiplier. */
    public static int combine(Object value, int hash, int multiplier) {
        return (hash + (value == null ? 0 : value.hashCode())) * multiplier;
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    public static int ordinalOf(Enum<?> value) {
        return value.ordinal();
    }
}
