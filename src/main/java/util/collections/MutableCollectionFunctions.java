/*
 * Adds every element of an Iterable to a collection through kotlin-stdlib's addAll.
 */
package util.collections;

import java.util.Collection;

import kotlin.collections.CollectionsKt;

public final class MutableCollectionFunctions {

    /**
     * Returns whether the collection changed.
     */
    public static boolean addAll(Collection collection, Iterable elements) {
        return CollectionsKt.addAll(collection, elements);
    }
}
