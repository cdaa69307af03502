package coreservices.diagnostics;

import coreservices.codec.Codec;

/**
 * Utility to provide prettyfied strings  
 */
public class Strings
{
    /**
     * Converts a byte array in a hex encoded string consisting of line breaks and byte hex values 
     * @param bytes Value to be converted.
     * @return String A string consisting of line breaks and byte hex values.
     */
    public static String toString(byte[]bytes)
 {
        StringBuffer sb = new StringBuffer();
        // The leading newline puts the hex text on its own line when the result is appended to
        // other text.
        sb.append("\nHex: ");
        sb.append(Codec.encodeHexString(bytes));
        return sb.toString();
    }

}
