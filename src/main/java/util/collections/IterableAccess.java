package util.collections;

import kotlin.collections.CollectionsKt;

public final class IterableAccess {

    /**
     * The element at index, read as an int.
     */
    public static int elementAt(Iterable iterable, int index) {
        return (Integer) CollectionsKt.elementAt(iterable, index);
    }
}
