package util.collections;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/**
 * Iterable functions handed on to kotlin-stdlib. mask follows Kotlin's default-argument
 * convention: bit i set means parameter i (the first one counted as 0) takes its default.
 */
public class IterableFunctions {

    public static Object lastElement(List list) {
        return CollectionsKt.last(list);
    }

    /**
     * Defaults: separator ", ", prefix "", postfix "", limit -1, truncated "..." and no transform.
     */
    public static Appendable joinTo(Iterable iterable, Appendable buffer, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Function1 transform, int mask, Object marker) {
        if ((mask & 4) != 0) separator = ", ";
        if ((mask & 8) != 0) prefix = "";
        if ((mask & 16) != 0) postfix = "";
        if ((mask & 32) != 0) limit = -1;
        if ((mask & 64) != 0) truncated = "...";
        if ((mask & 128) != 0) transform = null;
        return CollectionsKt.joinTo(iterable, buffer, separator, prefix, postfix, limit, truncated, transform);
    }

    /**
     * The same defaults as joinTo, with the bits one lower since there is no buffer.
     */
    public static String joinToString(Iterable iterable, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Function1 transform, int mask, Object marker) {
        return joinTo(iterable, new StringBuilder(), separator, prefix, postfix, limit, truncated, transform, mask << 1, marker).toString();
    }

    public static Comparable maxElement(Iterable iterable) {
        return CollectionsKt.maxOrThrow((Iterable<Comparable>) iterable);
    }

    public static Object singleElement(Iterable iterable) {
        return CollectionsKt.single(iterable);
    }

    public static int[] toIntArray(Collection collection) {
        return CollectionsKt.toIntArray(collection);
    }

    public static List toList(Iterable iterable) {
        return CollectionsKt.toList(iterable);
    }

    public static Set toSet(Iterable iterable) {
        return CollectionsKt.toSet(iterable);
    }
}
