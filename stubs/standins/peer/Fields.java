// Stand-in helper for the vehicle/system-ECU peer (standins.VehiclePeer): the C side of the link fills and reads the
// message structures field by field; the Java models have no setters for what the ECU sends, so the peer sets and reads
// the model fields by name ("cpMode" or "mCpMode").
package standins.peer;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

public final class Fields {

    private static final int MAX_TEXT = 160;

    private Fields() {
    }

    /**
     * Creates an instance of the model class and sets the given fields: name, value, name, value, ...
     */
    public static <T> T create(Class<T> modelClass, Object... nameValues) {
        try {
            T model = modelClass.getDeclaredConstructor().newInstance();
            for (int i = 0; i + 1 < nameValues.length; i += 2) {
                set(model, (String) nameValues[i], nameValues[i + 1]);
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + modelClass.getName() + ": " + e, e);
        }
    }

    public static void set(Object model, String name, Object value) {
        Field field = find(model.getClass(), name);
        try {
            field.set(model, convert(value, field.getType()));
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static Object get(Object model, String name) {
        try {
            return find(model.getClass(), name).get(model);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Reads a numeric field as long (0 for null). */
    public static long getLong(Object model, String name) {
        Object value = get(model, name);
        return (value instanceof Number) ? ((Number) value).longValue() : 0L;
    }

    /** The model's class and fields for the log: VIN{value=WVW..., state=0}; a model inside it likewise. */
    public static String describe(Object model) {
        if (model == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(model.getClass().getSimpleName()).append('{');
        String separator = "";
        for (Class<?> c = model.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                Object value;
                try {
                    value = field.get(model);
                } catch (IllegalAccessException e) {
                    value = "?";
                }
                String text;
                if (value != null && value.getClass().getName().startsWith("domain.") && !value.getClass().isEnum()) {
                    // a model inside the model (e.g. the EmergencyNumbers of ECALL_EMERGENCY_NUMBERS_IND)
                    text = describe(value);
                } else {
                    text = java.util.Arrays.deepToString(new Object[] {value});
                    text = text.substring(1, text.length() - 1);
                    if (text.length() > MAX_TEXT) {
                        text = text.substring(0, MAX_TEXT) + "...";
                    }
                }
                String name = field.getName().replaceFirst("^m(?=[A-Z])", "");
                sb.append(separator).append(Character.toLowerCase(name.charAt(0))).append(name.substring(1))
                        .append('=').append(text);
                separator = ", ";
            }
        }
        return sb.append('}').toString();
    }

    private static Field find(Class<?> type, String name) {
        String prefixed = "m" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(name) || field.getName().equals(prefixed)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        throw new IllegalArgumentException(type.getName() + " has no field " + name);
    }

    private static Object convert(Object value, Class<?> type) {
        if (type == String.class && value != null) {
            return value.toString();
        }
        if (type == byte[].class && value != null && !(value instanceof byte[])) {
            return value.toString().getBytes(StandardCharsets.US_ASCII);
        }
        if (type == char[].class && value != null && !(value instanceof char[])) {
            return value.toString().toCharArray();
        }
        if (type == java.util.List.class && value instanceof String) {
            // a list of texts as one word: a,b,c
            return new java.util.ArrayList<>(java.util.Arrays.asList(((String) value).split(",")));
        }
        if (!(value instanceof Number)) {
            return value;
        }
        Number number = (Number) value;
        if (type == long.class || type == Long.class) {
            return number.longValue();
        } else if (type == int.class || type == Integer.class) {
            return number.intValue();
        } else if (type == short.class || type == Short.class) {
            return number.shortValue();
        } else if (type == byte.class || type == Byte.class) {
            return number.byteValue();
        } else if (type == double.class || type == Double.class) {
            return number.doubleValue();
        } else if (type == float.class || type == Float.class) {
            return number.floatValue();
        }
        return value;
    }
}
