package coreservices.util;

/**
 * Array helpers.
 */
public class ArrayUtils {
    private ArrayUtils() {
    }

    /**
     * @return a new array holding the elements of first followed by those of second
     */
    public static byte[] concatenate(byte[] first, byte[] second) {
        byte[] result = new byte[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
