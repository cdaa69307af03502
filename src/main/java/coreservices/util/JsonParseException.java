package coreservices.util;

/**
 * Thrown when a string is not valid JSON.
 */
public class JsonParseException extends Exception {
    public JsonParseException(String message) {
        super(message);
    }
}
