// Stand-in for the platform's mitetec.util.Base64: flags as on Android (DEFAULT wraps lines at 76
// characters and ends with a newline; 1 no padding, 2 no wrap, 4 CRLF line ends); decoding skips line breaks.
package mitetec.util;

import java.nio.charset.StandardCharsets;

public class Base64 {

    public static final int DEFAULT = 0;
    private static final int NO_PADDING = 1;
    private static final int NO_WRAP = 2;
    private static final int CRLF = 4;

    public static byte[] encode(byte[] input, int flags) {
        return encodeToString(input, flags).getBytes(StandardCharsets.US_ASCII);
    }

    public static String encodeToString(byte[] input, int flags) {
        java.util.Base64.Encoder encoder;
        if ((flags & NO_WRAP) != 0) {
            encoder = java.util.Base64.getEncoder();
        } else {
            encoder = java.util.Base64.getMimeEncoder(76, ((flags & CRLF) != 0) ? new byte[] {'\r', '\n'} : new byte[] {'\n'});
        }
        if ((flags & NO_PADDING) != 0) {
            encoder = encoder.withoutPadding();
        }
        String encoded = encoder.encodeToString(input);
        return ((flags & NO_WRAP) == 0 && input.length > 0) ? encoded + ((flags & CRLF) != 0 ? "\r\n" : "\n") : encoded;
    }

    public static byte[] decode(String input, int flags) {
        return java.util.Base64.getMimeDecoder().decode(input);
    }

    public static byte[] decode(byte[] input, int flags) {
        return java.util.Base64.getMimeDecoder().decode(input);
    }
}
