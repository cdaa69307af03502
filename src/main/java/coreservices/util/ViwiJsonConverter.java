package coreservices.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import mitetec.util.Log;

import org.eclipse.jetty.util.ajax.JSON;

import viwi.common.v1_0.models.ViwiObject;
import viwi.common.v1_0.models.ViwiReference;

/**
 * The JSON converter shared by the ViWi models (and the ViWi configuration).
 * A model is a bean: each field with a public getter (getX/isX) and setter (setX) is a JSON property named like the
 * field without its "m" prefix. Enums are written with toString() and read back by toString() or name(); references to
 * other ViWi elements are written as {id, name, uri} unless they are expanded.
 *
 * @param <T> the model class
 */
public abstract class ViwiJsonConverter<T> implements JsonConverter {
    private static final String LOG_TAG = "ViwiJsonConverter";

    private static final Map<Class<?>, List<Property>> sProperties = new ConcurrentHashMap<>();

    private final Class<T> mModelClass;

    protected ViwiJsonConverter(Class<T> modelClass) {
        mModelClass = modelClass;
    }

    @Override
    public String toJsonString(Object obj) {
        return obj == null ? null : JSON.toString(toJsonMap(obj));
    }

    /**
     * @param viwiObject the element to write
     * @param fields the properties to write, all if null
     * @param skipNullValues true to leave out the properties without a value
     * @param expandLevel the number of reference levels written as the referenced element
     * @return the JSON string
     */
    public String toJsonString(ViwiObject viwiObject, Collection<String> fields, boolean skipNullValues,
                               int expandLevel) {
        if (viwiObject == null) {
            return null;
        }
        Map<String, Object> map = toMap(viwiObject, expandLevel, skipNullValues);
        if (fields != null) {
            map.keySet().retainAll(fields);
        }
        return JSON.toString(map);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T fromJsonString(String json) {
        try {
            Object parsed = JSON.parse(json);
            if (parsed instanceof Map) {
                return fromJsonMap((Map<String, Object>) parsed);
            }
        } catch (RuntimeException ex) {
            Log.w(LOG_TAG, "No " + mModelClass.getSimpleName() + " in JSON: " + ex);
        }
        return null;
    }

    @Override
    public Map<String, Object> toJsonMap(Object obj) {
        return obj == null ? null : toMap(obj, 0, true);
    }

    @Override
    public T fromJsonMap(Map<String, Object> json) {
        try {
            return mModelClass.cast(fromJsonValue(json, mModelClass));
        } catch (RuntimeException ex) {
            Log.w(LOG_TAG, "No " + mModelClass.getSimpleName() + " in JSON map: " + ex);
            return null;
        }
    }

    /**
     * Converts a value to what org.eclipse.jetty.util.ajax.JSON writes: strings, numbers, booleans, lists and maps.
     */
    public static Object toJsonValue(Object value, int expandLevel, boolean skipNullValues) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Enum || value instanceof Character) {
            return value.toString();
        }
        if (value instanceof ViwiReference) {
            ViwiReference<?> reference = (ViwiReference<?>) value;
            if (expandLevel > 0 && reference.getData() != null) {
                return toMap(reference.getData(), expandLevel - 1, skipNullValues);
            }
            Map<String, Object> map = new LinkedHashMap<>();
            putIfSet(map, "id", reference.getId());
            putIfSet(map, "name", reference.getName());
            putIfSet(map, "uri", reference.getUri());
            return map;
        }
        if (value instanceof Collection || value.getClass().isArray()) {
            Collection<?> elements = value instanceof Collection ? (Collection<?>) value : arrayToList(value);
            List<Object> list = new ArrayList<>(elements.size());
            for (Object element : elements) {
                list.add(toJsonValue(element, expandLevel, skipNullValues));
            }
            return list;
        }
        return toMap(value, expandLevel, skipNullValues);
    }

    /**
     * Converts a parsed JSON value (map, Object[], string, number, boolean) to the given Java type.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object fromJsonValue(Object json, Type type) {
        Class<?> raw = rawClass(type);
        if (json == null) {
            return null;
        }
        if (raw == Object.class) {
            return json;
        }
        if (raw == String.class || raw == CharSequence.class) {
            return json.toString();
        }
        if (raw == Boolean.class || raw == boolean.class) {
            if (json instanceof Boolean) {
                return json;
            }
            if (!"true".equalsIgnoreCase(json.toString()) && !"false".equalsIgnoreCase(json.toString())) {
                throw new IllegalArgumentException("Boolean expected, found " + json);
            }
            return Boolean.valueOf(json.toString());
        }
        if (Number.class.isAssignableFrom(raw) || raw.isPrimitive()) {
            Number number = json instanceof Number ? (Number) json : new BigDecimal(json.toString());
            if (raw == Integer.class || raw == int.class) {
                return number.intValue();
            } else if (raw == Long.class || raw == long.class) {
                return number.longValue();
            } else if (raw == Double.class || raw == double.class) {
                return number.doubleValue();
            } else if (raw == Float.class || raw == float.class) {
                return number.floatValue();
            } else if (raw == Short.class || raw == short.class) {
                return number.shortValue();
            } else if (raw == Byte.class || raw == byte.class) {
                return number.byteValue();
            }
            return number;
        }
        if (raw.isEnum()) {
            return toEnum((Class<Enum>) raw, json.toString());
        }
        if (raw == ViwiReference.class) {
            return toReference(json, rawClass(typeArgument(type, 0)));
        }
        if (Collection.class.isAssignableFrom(raw)) {
            Collection<Object> collection;
            if (EnumSet.class.isAssignableFrom(raw)) {
                collection = EnumSet.noneOf((Class<Enum>) rawClass(typeArgument(type, 0)));
            } else if (Set.class.isAssignableFrom(raw)) {
                collection = new LinkedHashSet<>();
            } else if (LinkedList.class.isAssignableFrom(raw)) {
                collection = new LinkedList<>();
            } else {
                collection = new ArrayList<>();
            }
            for (Object element : toList(json)) {
                collection.add(fromJsonValue(element, typeArgument(type, 0)));
            }
            return collection;
        }
        if (raw.isArray()) {
            Type componentType = type instanceof GenericArrayType
                    ? ((GenericArrayType) type).getGenericComponentType() : raw.getComponentType();
            List<?> elements = toList(json);
            Object array = Array.newInstance(raw.getComponentType(), elements.size());
            for (int i = 0; i < elements.size(); i++) {
                Array.set(array, i, fromJsonValue(elements.get(i), componentType));
            }
            return array;
        }
        if (!(json instanceof Map)) {
            throw new IllegalArgumentException(raw.getSimpleName() + " expected, found " + json);
        }
        Map<String, Object> jsonMap = (Map<String, Object>) json;
        if (Map.class.isAssignableFrom(raw)) {
            Map<String, Object> map = raw.isInterface() ? new LinkedHashMap<>() : (Map<String, Object>) newInstance(raw);
            for (Map.Entry<String, Object> entry : jsonMap.entrySet()) {
                map.put(entry.getKey(), fromJsonValue(entry.getValue(), typeArgument(type, 1)));
            }
            return map;
        }
        Object bean = newInstance(raw);
        Map<String, Object> otherProperties = new LinkedHashMap<>(jsonMap);
        for (Property property : getProperties(raw)) {
            if (jsonMap.containsKey(property.mName)) {
                Object value = fromJsonValue(otherProperties.remove(property.mName), property.mType);
                if (value != null || !rawClass(property.mType).isPrimitive()) {
                    property.set(bean, value);
                }
            }
        }
        if (bean instanceof ViwiObject) {
            ((ViwiObject) bean).getOtherProperties().putAll(otherProperties);
        }
        return bean;
    }

    /**
     * @return the values of the bean's JSON properties by property name, as the getters return them
     */
    public static Map<String, Object> getPropertyValues(Object bean) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Property property : getProperties(bean.getClass())) {
            values.put(property.mName, property.get(bean));
        }
        return values;
    }

    private static Map<String, Object> toMap(Object bean, int expandLevel, boolean skipNullValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (bean instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) bean).entrySet()) {
                map.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue(), expandLevel, skipNullValues));
            }
            return map;
        }
        for (Property property : getProperties(bean.getClass())) {
            Object value = toJsonValue(property.get(bean), expandLevel, skipNullValues);
            if (value != null || !skipNullValues) {
                map.put(property.mName, value);
            }
        }
        if (bean instanceof ViwiObject) {
            for (Map.Entry<String, Object> entry : ((ViwiObject) bean).getOtherProperties().entrySet()) {
                if (!map.containsKey(entry.getKey())) {
                    map.put(entry.getKey(), toJsonValue(entry.getValue(), expandLevel, skipNullValues));
                }
            }
        }
        return map;
    }

    private static void putIfSet(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object toEnum(Class<Enum> enumClass, String value) {
        for (Enum constant : enumClass.getEnumConstants()) {
            if (constant.toString().equals(value) || constant.name().equals(value)) {
                return constant;
            }
        }
        for (Enum constant : enumClass.getEnumConstants()) {
            if (constant.toString().equalsIgnoreCase(value)) {
                return constant;
            }
        }
        throw new IllegalArgumentException("Unknown " + enumClass.getSimpleName() + ": " + value);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static ViwiReference<?> toReference(Object json, Class<?> dataClass) {
        ViwiReference reference = new ViwiReference(null, null, dataClass);
        if (json instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) json;
            reference.setId((String) fromJsonValue(map.get("id"), String.class));
            reference.setName((String) fromJsonValue(map.get("name"), String.class));
            reference.setUri((String) fromJsonValue(map.get("uri"), String.class));
            // more than id, name and uri: the referenced element is expanded
            Set<Object> keys = new LinkedHashSet<Object>(map.keySet());
            keys.removeAll(Arrays.asList("id", "name", "uri"));
            if (!keys.isEmpty()) {
                reference.setData((ViwiObject) fromJsonValue(map, dataClass));
            }
        } else {
            reference.setUri(json.toString());
        }
        return reference;
    }

    private static List<?> toList(Object json) {
        if (json instanceof List) {
            return (List<?>) json;
        }
        if (json instanceof Collection) {
            return new ArrayList<>((Collection<?>) json);
        }
        if (json.getClass().isArray()) {
            return arrayToList(json);
        }
        return Collections.singletonList(json);
    }

    private static List<Object> arrayToList(Object array) {
        int length = Array.getLength(array);
        List<Object> list = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            list.add(Array.get(array, i));
        }
        return list;
    }

    private static Object newInstance(Class<?> cls) {
        try {
            return cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("Cannot create " + cls.getName(), ex);
        }
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        if (type instanceof GenericArrayType) {
            return Array.newInstance(rawClass(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
        }
        if (type instanceof WildcardType) {
            return rawClass(((WildcardType) type).getUpperBounds()[0]);
        }
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
            if (index < arguments.length) {
                return arguments[index];
            }
        }
        return index == 0 && rawClass(type) == ViwiReference.class ? ViwiObject.class : Object.class;
    }

    private static List<Property> getProperties(Class<?> cls) {
        List<Property> properties = sProperties.get(cls);
        if (properties == null) {
            properties = new ArrayList<>();
            List<Class<?>> hierarchy = new ArrayList<>();
            for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
                hierarchy.add(0, c);
            }
            for (Class<?> c : hierarchy) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    String name = field.getName();
                    if (name.length() > 1 && name.charAt(0) == 'm' && Character.isUpperCase(name.charAt(1))) {
                        name = name.substring(1);
                    }
                    String capitalized = Character.toUpperCase(name.charAt(0)) + name.substring(1);
                    Method getter = findMethod(cls, "get" + capitalized);
                    if (getter == null) {
                        getter = findMethod(cls, "is" + capitalized);
                    }
                    Method setter = findMethod(cls, "set" + capitalized, field.getType());
                    if (getter != null && setter != null) {
                        properties.add(new Property(Character.toLowerCase(name.charAt(0)) + name.substring(1),
                                getter, setter, field.getGenericType()));
                    }
                }
            }
            sProperties.put(cls, properties);
        }
        return properties;
    }

    private static Method findMethod(Class<?> cls, String name, Class<?>... parameterTypes) {
        try {
            return cls.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException ex) {
            return null;
        }
    }

    /** A JSON property of a bean class. */
    private static final class Property {
        private final String mName;
        private final Method mGetter;
        private final Method mSetter;
        private final Type mType;

        private Property(String name, Method getter, Method setter, Type type) {
            mName = name;
            mGetter = getter;
            mSetter = setter;
            mType = type;
        }

        private Object get(Object bean) {
            try {
                return mGetter.invoke(bean);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("Cannot read " + mName, ex);
            }
        }

        private void set(Object bean, Object value) {
            try {
                mSetter.invoke(bean, value);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalArgumentException("Cannot set " + mName, ex);
            }
        }
    }
}
