package util.collections;

import java.util.List;

/**
 * A static facade. Every method passes its arguments unchanged to JvmArrayFunctions or
 * ArrayFunctions, so null, empty and out-of-range inputs are handled there.
 */
public final class ArrayUtils extends ArrayFunctions {

    public static List asList(Object[] objects) {
        return JvmArrayFunctions.asList(objects);
    }

    public static Object[] concat(Object[] objects, Object[] objects1, int count, int a, int b, int c, Object o) {
        return JvmArrayFunctions.concat(objects,objects1,count,a,b,c,o);
    }

    public static void fill(Object[] array, Object value, int start, int end) {
        JvmArrayFunctions.fill(array,value,start,end);
    }

    public static void fillWithMask(Object[] array, Object value, int offset, int length , int last, Object o) {
        JvmArrayFunctions.fillWithMask(array,value,offset,length,last,o);
    }

    public static Object single(Object[] array) {
        // The call is qualified because this class hides the inherited static of the same name. An
        // unqualified call here would recurse.
        return ArrayFunctions.single(array);
    }

    public static char singleChar(char[] array) {
        return ArrayFunctions.singleChar(array);
    }

    public static Object singleOrNull(Object[] array) {
        return ArrayFunctions.singleOrNull(array);
    }
}
