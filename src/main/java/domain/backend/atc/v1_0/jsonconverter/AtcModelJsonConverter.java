package domain.backend.atc.v1_0.jsonconverter;

import coreservices.util.JsonConverter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mitetec.util.Log;

import org.eclipse.jetty.util.ajax.JSON;

/**
 * JSON converter of the ATC backend models: each model field mFooBar is the JSON property "fooBar" (strings, numbers,
 * booleans, enums by name, lists of these or of models as arrays, models as objects). The converters named in
 * AtcPubSubIdMappings.json extend it with their model class.
 */
public abstract class AtcModelJsonConverter implements JsonConverter {
    private static final String LOG_TAG = "AtcModelJsonConverter";

    private final Class<?> mModelClass;

    protected AtcModelJsonConverter(Class<?> modelClass) {
        mModelClass = modelClass;
    }

    @Override
    public String toJsonString(Object obj) {
        Map<String, Object> map = toJsonMap(obj);
        return map != null ? JSON.toString(map) : null;
    }

    @Override
    public Object fromJsonString(String json) {
        Object map = JSON.parse(json);
        return map instanceof Map ? fromJsonMap((Map<String, Object>) map) : null;
    }

    @Override
    public Map<String, Object> toJsonMap(Object obj) {
        if (!mModelClass.isInstance(obj)) {
            return null;
        }
        return (Map<String, Object>) toJson(obj);
    }

    @Override
    public Object fromJsonMap(Map<String, Object> json) {
        try {
            return fromJson(json, mModelClass, null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.e(LOG_TAG, "Cannot convert to " + mModelClass.getSimpleName() + ": " + json, e);
            return null;
        }
    }

    private static String property(Field field) {
        String name = field.getName();
        if (name.length() > 1 && name.charAt(0) == 'm' && Character.isUpperCase(name.charAt(1))) {
            name = Character.toLowerCase(name.charAt(1)) + name.substring(2);
        }
        return name;
    }

    private static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Field field : clazz.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static Object toJson(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(toJson(item));
            }
            return list.toArray();
        }
        Map<String, Object> map = new HashMap<>();
        try {
            for (Field field : fields(value.getClass())) {
                Object fieldValue = field.get(value);
                if (fieldValue != null) {
                    map.put(property(field), toJson(fieldValue));
                }
            }
        } catch (IllegalAccessException e) {
            Log.e(LOG_TAG, "Cannot convert " + value.getClass().getSimpleName(), e);
        }
        return map;
    }

    private static Object fromJson(Object json, Class<?> type, Type genericType) throws ReflectiveOperationException {
        if (json == null) {
            return null;
        }
        if (type == String.class) {
            return json.toString();
        }
        if (type == int.class || type == Integer.class) {
            return ((Number) json).intValue();
        }
        if (type == long.class || type == Long.class) {
            return ((Number) json).longValue();
        }
        if (type == short.class || type == Short.class) {
            return ((Number) json).shortValue();
        }
        if (type == double.class || type == Double.class) {
            return ((Number) json).doubleValue();
        }
        if (type == boolean.class || type == Boolean.class) {
            return json instanceof Boolean ? json : Boolean.valueOf(json.toString());
        }
        if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, json.toString());
        }
        if (List.class.isAssignableFrom(type)) {
            Class<?> itemType = Object.class;
            if (genericType instanceof ParameterizedType) {
                itemType = (Class<?>) ((ParameterizedType) genericType).getActualTypeArguments()[0];
            }
            Object[] items = json instanceof Object[] ? (Object[]) json : ((Collection<?>) json).toArray();
            List<Object> list = new ArrayList<>();
            for (Object item : items) {
                list.add(fromJson(item, itemType, null));
            }
            return list;
        }
        if (!(json instanceof Map)) {
            return json;
        }
        Object model = type.getDeclaredConstructor().newInstance();
        Map<String, Object> map = (Map<String, Object>) json;
        for (Field field : fields(type)) {
            String name = property(field);
            if (map.containsKey(name)) {
                field.set(model, fromJson(map.get(name), field.getType(), field.getGenericType()));
            }
        }
        return model;
    }
}
