/*
 * Static helpers that convert between bytes and hex strings, byte lists, unsigned short arrays,
 * UTF-8 strings and JSON decoded from base64url. Most of them return an empty string or null on
 * null or bad input instead of throwing. The base64url helpers form a chain:
 * getStringFromBase64Url decodes the bytes, getJSONObjectFromBase64URL parses the result with
 * Jetty JSON, and the array and map variants keep only results of their type.
 */
package coreservices.util;

import coreservices.codec.Codec;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.util.ajax.JSON;

public class TypeConvertUtils {


    /********************************************************************************************************************
     * Characters used for obtaining a hex string for a byte array
     *******************************************************************************************************************/

    static final char[] hexChars = "0123456789abcdef".toCharArray();

    /********************************************************************************************************************
     * Method for returning the String equivalent of a byte array. Lowercase.
     *******************************************************************************************************************/

    public static String getHexStringFromByteArray(byte[] bytes) {
        // A null array gives an empty string rather than an exception.
        if (null != bytes)
            return getHexStringFromByteArray(bytes, bytes.length);
        return "";
    }

    public static String getHexStringFromByteArray(byte[] bytes, int length) {

        // A length larger than the array gives "" instead of a partial string; a zero or negative
        // length skips the loop and also gives "".
        if (bytes == null || bytes.length < length) {
            return "";
        }

        StringBuilder hexString = new StringBuilder();
        int value;

        for (int i = 0; i < length; i++) {
            // The mask makes the byte non-negative so both indexes stay in range: 0x3C is 60,
            // which gives hexChars[3] and hexChars[12], producing "3c"; the byte -1 becomes 255
            // and produces "ff".
            value = (int) (bytes[i]) & 0xff;
            hexString.append(hexChars[value >>> 4]);
            hexString.append(hexChars[value & 0x0f]);
        }

        return hexString.toString();

    }

    /********************************************************************************************************************
     * Placeholder for a CRC16 checksum of the passed in byte array; always returns 0.
     * @param bytes
     * @return int
     *******************************************************************************************************************/

    public static int getChecksumCRC16(byte[] bytes) {
        int checksum = 0;
        return checksum;
    }

    /**
     * Null is handled here, so Codec.encodeHexString only ever receives a non-null array.
     */
    public static String byteArrayToString(byte[] bytes) {
        if (bytes != null) {
            return Codec.encodeHexString(bytes);
        } else {
            return "";
        }
    }

    /**
     * Null input gives null, not an empty list.
     */
    public static List<Byte> toByteList(byte[] byteArray) {
        List<Byte> byteList = null;
        if (byteArray != null) {
            byteList = new ArrayList<Byte>();
            for (int i = 0; i < byteArray.length; i++) {
                byteList.add(Byte.valueOf(byteArray[i]));
            }
        }
        return byteList;
    }

    public static byte[] toByteArray(List<Byte> byteList) {
        byte[] byteArray = null;
        if (byteList != null) {
            byteArray = new byte[byteList.size()];
            for (int i = 0; i < byteList.size(); i++) {
                // A null element throws NullPointerException when it is unboxed.
                byteArray[i] = byteList.get(i);
            }
        }
        return byteArray;
    }

    /**
     * Converts unsigned byte array, represented by signed byte array, to unsigned short array
     *
     * @param byteArr signed byte array
     * @return unsigned short array
     */
    public static short[] byteArrayToShortArray(byte[] byteArr) {
        if (byteArr == null) {
            return null;
        }
        ShortBuffer shortBuffer = ShortBuffer.allocate(byteArr.length);
        for (int i = 0; i < byteArr.length; i++) {
            // Each byte is read as unsigned: -1 becomes 255 and -128 becomes 128.
            short newshort = (short) (Byte.toUnsignedInt(byteArr[i]));
            shortBuffer.put(newshort);
        }
        return shortBuffer.array();
    }

    /**
     * Converts unsigned short array to unsigned byte array, represented by signed byte array
     *
     * @param shortArr unsigned short array
     * @return signed byte array
     */
    public static byte[] shortArrayToByteArray(short[] shortArr) {
        if (shortArr == null) {
            return null;
        }
        ByteBuffer byteBuffer = ByteBuffer.allocate(shortArr.length);
        for (int i = 0; i < shortArr.length; i++) {
            // Only the low 8 bits are kept: 200 becomes the byte -56 (0xC8) and 256 becomes 0.
            byte newByte = (byte) (Byte.toUnsignedInt((byte) shortArr[i]));
            byteBuffer.put(newByte);
        }
        return byteBuffer.array();
    }

    public static String convertASCIIBytesToUTF8String(byte[] input) {
        String convString = null;
        try {
            // Decodes as UTF-8. ASCII input gives the same characters, because ASCII is a subset
            // of UTF-8.
            convString = new String(input, "UTF-8");
        } catch (UnsupportedEncodingException e) {

        }
        return convString;
    }

    public static Object[] getJSONArrayFromBase64URL(byte[] inputBytes) {
        Object[] jsonArray = null;
        Object jsonObject = getJSONObjectFromBase64URL(inputBytes);

        // Jetty JSON parses a JSON array into Object[]; any other parsed type, or a failed parse,
        // gives null.
        if ((null != jsonObject) && (jsonObject instanceof Object[])) {
            jsonArray = (Object[]) jsonObject;
        }

        return jsonArray;
    }

    public static Map<String, Object> getJSONMapFromBase64URL(byte[] inputBytes) {
        Map<String, Object> jsonMap = null;
        Object jsonObject = getJSONObjectFromBase64URL(inputBytes);

        if ((null != jsonObject) && (jsonObject instanceof Map)) {
            try {
                // The generic cast is unchecked, so the key and value types are only checked when
                // the caller reads the entries.
                jsonMap = ((Map<String, Object>) jsonObject);
            } catch (ClassCastException cce) {
            }
        }

        return jsonMap;
    }

    public static Object getJSONObjectFromBase64URL(byte[] inputBytes) {

        Object jsonObject = null;
        String decodedStr = getStringFromBase64Url(inputBytes);

        try {
            // Any exception from parsing is swallowed, and null is returned.
            jsonObject = JSON.parse(decodedStr);
        } catch (Exception e) {

        }

        return jsonObject;
    }

    public static String getStringFromBase64Url(byte[] input) {
        String decodedStr = "";

        if (input != null) {

            try {
                // Uses the URL-safe base64 alphabet. Input with characters outside it throws
                // IllegalArgumentException, which leaves the empty string as the result.
                decodedStr = new String(Base64.getUrlDecoder().decode(input), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException iae) {

            }

        }

        return decodedStr;
    }
}
