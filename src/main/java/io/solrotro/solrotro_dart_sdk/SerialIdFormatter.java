/*
 * Turns a non-negative integer index into a fixed-length base-30 string over a 30-character
 * alphabet, using B as the zero digit.
 */
package io.solrotro.solrotro_dart_sdk;

public class SerialIdFormatter {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    private static final int BASE =  30;
    public static String toShortId(Integer uid) {

        // 30^5 is 24300000, so five digits hold every smaller value. Seven digits cover the whole
        // accepted range. For example, 31 becomes BBBCC.
        int l = (uid < 24300000) ? 5 : 7;
        String hashid = "";
        // A negative value or one above 134217727 skips the loop, and an empty string is returned.
        if (uid >= 0 && uid <= 268435455 / 2) {
            while (hashid.length() < l) {
                int index = uid % BASE;
                String digit = "BCDFGHJKLMNPQRSTVWXYZ123456789".substring(index, index+1);
                hashid = digit + hashid;

                uid = uid / BASE;
            }
        }
        return hashid;
    }
}
