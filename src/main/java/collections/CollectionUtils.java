/*
 * Static helpers that copy a collection into a new list or take its first element, using ArrayList
 * and Kotlin's collection functions.
 */
package collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static <T> ArrayList<T> toMutableList(Collection<? extends T> elements) {
        return new ArrayList<>(elements);
    }

    public static <T> List<T> copyOf(Iterable<? extends T> elements) {
        return CollectionsKt.toList(elements);
    }

    /**
     * Throws NoSuchElementException when the list is empty.
     */
    public static <T> T first(List<? extends T> elements) {
        return CollectionsKt.first(elements);
    }
}
