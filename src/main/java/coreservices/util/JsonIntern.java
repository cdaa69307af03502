package coreservices.util;

import org.eclipse.jetty.util.ajax.JSON;

/**
 * A JSON-Codec that uses Internal JSON parsing
 */
public class JsonIntern extends Json {

    /**
     * Overrides the default and sets a Internal JSON as JSON encoder/parser.
     */
    public static void setAsJson() {
        // Every codec created through setAsJson() replaces the codec installed in Json.
        Json.setJson(new JsonIntern());
    }

    @Override
    protected Object fromJsonString(String json) throws JsonParseException {
        try {
            return JSON.parse(json);
        } catch (Exception ex) {
            // Any parser failure is rethrown as JsonParseException with only the original message,
            // so callers deal with one exception type.
            throw new JsonParseException(ex.getMessage());
        }
    }

    @Override
    protected String toJsonString(Object object) {
        return JSON.toString(object);
    }
}
