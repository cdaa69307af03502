package domain.backend.mbb.v1.jsonconverter;

import domain.backend.mbb.v1.serializers.xml.XmlObjectSerializer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps a backend model to a JSON property map and back, with the property names of its XML elements
 * (see XmlObjectSerializer): nested models become maps, lists arrays, List&lt;Byte&gt; a Base64 string and
 * enums their string value. Maps parsed by Jetty's JSON hold arrays as Object[] and numbers as Long or Double.
 */
public final class ModelJsonMapper {

    private ModelJsonMapper() {
    }

    public static Map<String, Object> toJsonMap(Object model) throws IllegalAccessException {
        final Map<String, Object> output = new LinkedHashMap<>();
        for (final Field field : XmlObjectSerializer.getFields(model.getClass())) {
            final Object value = field.get(model);
            if (null == value) {
                continue;
            }
            if (XmlObjectSerializer.isByteList(field)) {
                final List<?> list = (List<?>) value;
                final byte[] bytes = new byte[list.size()];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = (Byte) list.get(i);
                }
                output.put(XmlObjectSerializer.getElementName(field), Base64.getEncoder().encodeToString(bytes));
            } else if (value instanceof List) {
                final List<Object> list = new ArrayList<>();
                for (final Object item : (List<?>) value) {
                    list.add(toJsonValue(item));
                }
                if (!list.isEmpty()) {
                    output.put(XmlObjectSerializer.getElementName(field), list);
                }
            } else {
                output.put(XmlObjectSerializer.getElementName(field), toJsonValue(value));
            }
        }
        return output;
    }

    public static <T> T fromJsonMap(Map<?, ?> input, Class<T> type) throws ReflectiveOperationException {
        final T model = type.getDeclaredConstructor().newInstance();
        for (final Field field : XmlObjectSerializer.getFields(type)) {
            final Object value = input.get(XmlObjectSerializer.getElementName(field));
            if (null == value) {
                continue;
            }
            if (XmlObjectSerializer.isByteList(field)) {
                final List<Byte> bytes = new ArrayList<>();
                for (final byte b : Base64.getDecoder().decode((String) value)) {
                    bytes.add(b);
                }
                field.set(model, bytes);
            } else if (List.class == field.getType()) {
                final List<Object> list = new ArrayList<>();
                for (final Object item : value instanceof Object[] ? (Object[]) value : ((List<?>) value).toArray()) {
                    list.add(fromJsonValue(item, XmlObjectSerializer.getListType(field)));
                }
                field.set(model, list);
            } else {
                field.set(model, fromJsonValue(value, field.getType()));
            }
        }
        return model;
    }

    private static Object toJsonValue(Object value) throws IllegalAccessException {
        if (value instanceof Enum) {
            return value.toString();
        }
        return XmlObjectSerializer.isSimpleType(value.getClass()) ? value : toJsonMap(value);
    }

    private static Object fromJsonValue(Object value, Class<?> type) throws ReflectiveOperationException {
        if (value instanceof Map) {
            return fromJsonMap((Map<?, ?>) value, type);
        } else if (type.isEnum()) {
            for (final Object constant : type.getEnumConstants()) {
                if (constant.toString().equals(value)) {
                    return constant;
                }
            }
            return null;
        } else if (Long.class == type || long.class == type) {
            return ((Number) value).longValue();
        } else if (Integer.class == type || int.class == type) {
            return ((Number) value).intValue();
        } else if (Double.class == type || double.class == type) {
            return ((Number) value).doubleValue();
        }
        return value;
    }
}
