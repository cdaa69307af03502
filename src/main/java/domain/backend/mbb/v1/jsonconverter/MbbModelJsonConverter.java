package domain.backend.mbb.v1.jsonconverter;

import coreservices.util.JsonConverter;

import java.util.Map;

import mitetec.util.Log;

import org.eclipse.jetty.util.ajax.JSON;

/**
 * JSON converter of a backend model with the property names of ModelJsonMapper, as the ATC backend takes the register
 * and pairing and the service management messages: the converters extend it with their model class.
 */
public abstract class MbbModelJsonConverter implements JsonConverter {
    private static final String LOG_TAG = "MbbModelJsonConverter";

    private final Class<?> mModelClass;

    protected MbbModelJsonConverter(Class<?> modelClass) {
        mModelClass = modelClass;
    }

    @Override
    public String toJsonString(Object object) {
        final Map<String, Object> map = toJsonMap(object);
        return null != map ? JSON.toString(map) : null;
    }

    @Override
    public Object fromJsonString(String jsonString) {
        try {
            final Object map = JSON.parse(jsonString);
            return map instanceof Map ? fromJsonMap((Map<String, Object>) map) : null;
        } catch (final RuntimeException ex) {
            Log.e(LOG_TAG, "could not parse " + jsonString, ex);
            return null;
        }
    }

    @Override
    public Map<String, Object> toJsonMap(Object object) {
        if (!mModelClass.isInstance(object)) {
            return null;
        }
        try {
            return ModelJsonMapper.toJsonMap(object);
        } catch (final IllegalAccessException | RuntimeException ex) {
            Log.e(LOG_TAG, "could not convert " + object, ex);
            return null;
        }
    }

    @Override
    public Object fromJsonMap(Map<String, Object> jsonMap) {
        try {
            return ModelJsonMapper.fromJsonMap(jsonMap, mModelClass);
        } catch (final ReflectiveOperationException | RuntimeException ex) {
            Log.e(LOG_TAG, "could not convert " + jsonMap, ex);
            return null;
        }
    }
}
