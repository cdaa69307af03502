package coreservices.codec;

/**
 * Thrown when data cannot be decoded (e.g. invalid hex digits).
 */
public class DecoderException extends Exception {
    public DecoderException(String message) {
        super(message);
    }
}
