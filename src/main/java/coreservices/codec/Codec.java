package coreservices.codec;

/**
 * Hash and hex codec functions; the implementation is installed once at start-up with {@link #setCodec(Codec)}.
 */
public abstract class Codec {
    private static Codec sCodec;

    public static void setCodec(Codec codec) {
        sCodec = codec;
    }

    /**
     * @return the SHA-1 digest of the string's bytes as lower case hex string
     */
    public static String sha1Hex(String data) {
        return sCodec.sha1HexImpl(data);
    }

    public static byte[] sha256(byte[] data) {
        return sCodec.sha256Impl(data);
    }

    public static String encodeHexString(byte[] data) {
        return sCodec.encodeHexStringImpl(data);
    }

    /**
     * @throws DecoderException if data is not an even number of hex digits
     */
    public static byte[] decodeHex(char[] data) throws DecoderException {
        try {
            return sCodec.decodeHexImpl(data);
        } catch (RuntimeException e) {
            throw new DecoderException(e.getMessage());
        }
    }

    protected abstract String sha1HexImpl(String data);

    protected abstract byte[] sha256Impl(byte[] data);

    protected abstract String encodeHexStringImpl(byte[] data);

    protected abstract char[] encodeHexImpl(byte[] data);

    protected abstract byte[] decodeHexImpl(char[] data);
}
