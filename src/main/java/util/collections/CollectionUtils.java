/*
 * Static facade in which each method forwards its arguments unchanged to ListFunctions,
 * IterableAccess, MutableCollectionFunctions or IterableFunctions. It adds no validation, copying
 * or caching. The signatures use raw types, so callers receive unchecked List, Set and Object
 * results.
 */
package util.collections;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kotlin.jvm.functions.Function1;

public final class CollectionUtils extends IterableFunctions {

    public static List emptyList() {
        return ListFunctions.emptyList();
    }

    public static int lastIndexOf(List list) {
        return ListFunctions.lastIndexOf(list);
    }

    public static List listOf(Object... elements) {
        return ListFunctions.listOf(elements);
    }

    public static List reversed(List list) {
        return ListFunctions.reversed(list);
    }

    /**
     * Takes no arguments and makes the no-argument ListFunctions.shuffle call.
     */
    public static void shuffle() {
        ListFunctions.shuffle();
    }

    /**
     * The element comes back typed as int through IterableAccess.elementAt.
     */
    public static int elementAt(Iterable iterable, int index) {
        return IterableAccess.elementAt(iterable,index );
    }

    /**
     * The boolean result comes straight from MutableCollectionFunctions.addAll.
     */
    public static boolean addAll(Collection collection, Iterable elements) {
        return MutableCollectionFunctions.addAll(collection,elements);
    }

    public static Object lastElement(List list) {
        return IterableFunctions.lastElement(list);
    }

    /**
     * All ten arguments, including mask and marker, are passed through in the same order; the
     * result is whatever IterableFunctions.joinTo returns.
     */
    public static Appendable joinTo(Iterable iterable, Appendable buffer, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Function1 transform, int mask, Object marker){
        return IterableFunctions.joinTo(iterable, buffer, separator, prefix, postfix, limit, truncated, transform, mask, marker);
    }

    /**
     * Takes the same arguments as joinTo except the buffer, and returns a String instead of an
     * Appendable.
     */
    public static String joinToString(Iterable iterable, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Function1 transform, int mask, Object marker) {
        return IterableFunctions.joinToString(iterable, separator, prefix, postfix, limit, truncated, transform, mask, marker);
    }

    /**
     * The Iterable is passed unchanged, and the result is typed as Comparable.
     */
    public static Comparable maxElement(Iterable iterable) {
        return IterableFunctions.maxElement(iterable);
    }

    public static Object singleElement(Iterable iterable) {
        return IterableFunctions.singleElement(iterable);
    }

    /**
     * The int array is whatever IterableFunctions.toIntArray builds from the collection.
     */
    public static int[] toIntArray(Collection collection) {
        return IterableFunctions.toIntArray(collection);
    }

    public static List toList(Iterable iterable) {
        return IterableFunctions.toList(iterable);
    }

    /**
     * toList and toSet both return IterableFunctions' results without copying them again.
     */
    public static Set toSet(Iterable iterable) {
        return IterableFunctions.toSet(iterable);
    }
}
