package coreservices.util;

/**
 * JSON encoder/parser; the implementation is installed once at start-up with {@link #setJson(Json)}.
 */
public abstract class Json {
    private static Json sJson;

    public static void setJson(Json json) {
        sJson = json;
    }

    protected abstract Object fromJsonString(String json) throws JsonParseException;

    protected abstract String toJsonString(Object object);
}
