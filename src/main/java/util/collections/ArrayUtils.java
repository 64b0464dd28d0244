/*
 * Static facade in which each method forwards its arguments unchanged to JvmArrayFunctions or
 * ArrayFunctions. It adds no checks of its own, so results and exceptions come from those classes.
 */
package util.collections;

import java.util.List;

public final class ArrayUtils extends ArrayFunctions {

    public static List asList(Object[] objects) {
        return JvmArrayFunctions.asList(objects);
    }

    /**
     * All seven arguments are passed on in the same order, including mask and marker.
     */
    public static Object[] concat(Object[] source, Object[] destination, int destinationOffset, int startIndex, int endIndex, int mask, Object marker) {
        return JvmArrayFunctions.concat(source,destination,destinationOffset,startIndex,endIndex,mask,marker);
    }

    public static void fill(Object[] array, Object value, int start, int end) {
        JvmArrayFunctions.fill(array,value,start,end);
    }

    public static void fillWithMask(Object[] array, Object value, int fromIndex, int toIndex , int mask, Object marker) {
        JvmArrayFunctions.fillWithMask(array,value,fromIndex,toIndex,mask,marker);
    }

    /**
     * Both single variants delegate straight to ArrayFunctions.
     */
    public static Object single(Object[] array) {
        return ArrayFunctions.single(array);
    }

    public static char singleChar(char[] array) {
        return ArrayFunctions.singleChar(array);
    }

    /**
     * The return value is exactly what ArrayFunctions.singleOrNull returns.
     */
    public static Object singleOrNull(Object[] array) {
        return ArrayFunctions.singleOrNull(array);
    }
}
