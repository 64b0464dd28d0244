/*
 * Three static wrappers that pass an array unchanged to kotlin-stdlib's single or singleOrNull.
 */
package util.collections;

import kotlin.collections.ArraysKt;

/**
 * Single-element reads of arrays, handed on to kotlin-stdlib.
 */
public class ArrayFunctions {

    public static Object single(Object[] array) {
        return ArraysKt.single(array);
    }

    public static char singleChar(char[] array) {
        return ArraysKt.single(array);
    }

    /**
     * Gives null where single would throw, when the array does not hold exactly one element.
     */
    public static Object singleOrNull(Object[] array) {
        return ArraysKt.singleOrNull(array);
    }
}
