package util.collections;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * List functions handed on to kotlin-stdlib.
 */
public final class ListFunctions {

    public static List emptyList() {
        return CollectionsKt.emptyList();
    }

    /**
     * The last index, size - 1: -1 for an empty list.
     */
    public static int lastIndexOf(List list) {
        return CollectionsKt.getLastIndex(list);
    }

    public static List listOf(Object... elements) {
        return CollectionsKt.listOf(elements);
    }

    public static List reversed(List list) {
        return CollectionsKt.reversed(list);
    }

    /**
     * Is given no list, so there is nothing for it to shuffle.
     */
    public static void shuffle() {
    }
}
