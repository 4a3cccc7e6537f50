/*
 * Static helpers that pass Java calls on to Kotlin's standard-library functions and to AppCompat,
 * so Java code can use Kotlin's checks, collections, ranges and I/O directly.
 */
package checks;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

/**
 * The program's null-check, equality and small I/O helper. check* methods throw
 * NullPointerException as Kotlin's intrinsics do; require* methods throw IllegalArgumentException.
 */
public final class ArgChecks {
    private ArgChecks() {
    }

    /**
     * Null-safe: true when both are null, otherwise the result of a.equals(b).
     */
    public static boolean areEqual(Object a, Object b) {
        return Intrinsics.areEqual(a, b);
    }

    public static void checkNotNull(Object value, String name) {
        Intrinsics.checkNotNull(value, name);
    }

    public static void checkNotNullParameter(Object value, String name) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    public static void checkNotNullExpressionValue(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    /**
     * Always throws; it never returns normally.
     */
    public static void throwUninitializedPropertyAccessException(String property) {
        Intrinsics.throwUninitializedPropertyAccessException(property);
    }

    public static void requireNotNull(Object value) {
        if (value == null) throw new IllegalArgumentException("Required value was null.");
    }

    public static void requireNotNull(Object value, String name) {
        if (value == null) throw new IllegalArgumentException(name + " must not be null");
    }

    /**
     * A null string counts as empty and throws too.
     */
    public static void requireNotEmpty(String value) {
        if (value == null || value.isEmpty()) throw new IllegalArgumentException("Required value was empty.");
    }

    public static <T> List<T> listOf(T[] elements) {
        return CollectionsKt.listOf(elements);
    }

    public static <T> ArrayList<T> arrayListOf(T[] elements) {
        return CollectionsKt.arrayListOf(elements);
    }

    /**
     * For example, clamp(500, 10, 100) gives 100 and clamp(5, 10, 100) gives 10; coerceIn throws
     * IllegalArgumentException when min is greater than max.
     */
    public static int clamp(int value, int min, int max) {
        return RangesKt.coerceIn(value, min, max);
    }

    /** The fade level: the progress, but never below the floor. */
    public static float fadeCurve(float progress, float floor) {
        // For example, with floor 0.3, progress 0.1 gives 0.3 and progress 0.8 stays 0.8.
        return RangesKt.coerceAtLeast(progress, floor);
    }

    /** The capacity a hash set needs to hold the expected number of elements without growing. */
    public static int capacityFor(int expectedSize) {
        // Sized for the 0.75 load factor: 12 expected gives 12 / 0.75 + 1 = 17, and below 3 it
        // adds one, so 2 gives 3.
        return expectedSize < 3 ? expectedSize + 1 : (int) (expectedSize / 0.75F + 1.0F);
    }

    /** Closes the resource; a close error is added to the failure that ends the block, if any. */
    public static void closeQuietly(Closeable closeable, Throwable failure) {
        // A null closeable is skipped; with a null failure any close exception propagates,
        // otherwise it is added to the failure as suppressed.
        CloseableKt.closeFinally(closeable, failure);
    }

    public static Drawable getDrawable(Context context, int resId) {
        return AppCompatResources.getDrawable(context, resId);
    }

    public static String readText(File file, Charset charset) {
        return FilesKt.readText(file, charset);
    }

    public static byte[] readBytes(File file) {
        return FilesKt.readBytes(file);
    }

    public static long copy(InputStream in, OutputStream out) throws IOException {
        // Copies until end of stream through an 8192-byte buffer and returns the byte count;
        // neither stream is closed.
        return ByteStreamsKt.copyTo(in, out, 8192);
    }
}
