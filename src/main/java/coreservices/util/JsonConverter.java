package coreservices.util;

import java.util.Map;

/**
 * Converts a model object to JSON (a string or a property map) and back.
 */
public interface JsonConverter {

    String toJsonString(Object obj);

    Object fromJsonString(String json);

    Map<String, Object> toJsonMap(Object obj);

    Object fromJsonMap(Map<String, Object> json);
}
