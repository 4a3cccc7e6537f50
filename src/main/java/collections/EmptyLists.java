/*
 * One shared immutable empty list; adding to it throws UnsupportedOperationException.
 */
package collections;

import java.util.Collections;
import java.util.List;

public final class EmptyLists {
    public static final List EMPTY = Collections.emptyList();

    private EmptyLists() {
    }
}
