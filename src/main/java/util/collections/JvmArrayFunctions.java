package util.collections;

import java.util.List;

import kotlin.collections.ArraysKt;

/**
 * Array functions handed on to kotlin-stdlib. mask follows Kotlin's default-argument convention:
 * bit i set means parameter i (the first one counted as 0) takes its default.
 */
public final class JvmArrayFunctions {

    public static List asList(Object[] array) {
        return ArraysKt.asList(array);
    }

    /**
     * Copies source[startIndex, endIndex) into destination at destinationOffset and returns
     * destination; defaults are 0, 0 and source.length.
     */
    public static Object[] concat(Object[] source, Object[] destination, int destinationOffset, int startIndex, int endIndex, int mask, Object marker) {
        if ((mask & 4) != 0) destinationOffset = 0;
        if ((mask & 8) != 0) startIndex = 0;
        if ((mask & 16) != 0) endIndex = source.length;
        return ArraysKt.copyInto(source, destination, destinationOffset, startIndex, endIndex);
    }

    public static void fill(Object[] array, Object value, int fromIndex, int toIndex) {
        ArraysKt.fill(array, value, fromIndex, toIndex);
    }

    /**
     * fill with defaults fromIndex 0 and toIndex array.length.
     */
    public static void fillWithMask(Object[] array, Object value, int fromIndex, int toIndex, int mask, Object marker) {
        if ((mask & 4) != 0) fromIndex = 0;
        if ((mask & 8) != 0) toIndex = array.length;
        fill(array, value, fromIndex, toIndex);
    }
}
