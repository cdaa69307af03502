package domain.vehicle.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The byte encoding of the vehicle and system models on the link to the vehicle and the system ECU.
 *
 * A model is written as its instance fields (those of its superclasses first, each class in declaration
 * order), big endian as by {@link DataOutputStream}:
 * primitives as they are; every other value starts with one byte, 0 for null and 1 otherwise, followed by
 * the boxed primitive, a String as int length and UTF-8 bytes, an enum as its name (writeUTF), an array or
 * List as int length and the elements, a Map as int size and key/value pairs, any other object as its fields.
 */
public final class ModelCodec {

    private static final Map<Class<?>, List<Field>> sFields = new HashMap<>();

    private ModelCodec() {
    }

    public static byte[] encode(Object model) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (model != null) {
            DataOutputStream out = new DataOutputStream(bytes);
            writeFields(out, model);
            out.flush();
        }
        return bytes.toByteArray();
    }

    public static <T> T decode(Class<T> modelClass, byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data != null ? data : new byte[0]));
        return modelClass.cast(readFields(in, modelClass));
    }

    private static synchronized List<Field> fields(Class<?> type) {
        List<Field> fields = sFields.get(type);
        if (fields == null) {
            fields = new ArrayList<>();
            if (type.getSuperclass() != null && type.getSuperclass() != Object.class) {
                fields.addAll(fields(type.getSuperclass()));
            }
            for (Field field : type.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
            sFields.put(type, fields);
        }
        return fields;
    }

    private static void writeFields(DataOutputStream out, Object model) throws IOException {
        try {
            for (Field field : fields(model.getClass())) {
                write(out, field.get(model), field.getType(), field.getGenericType());
            }
        } catch (IllegalAccessException e) {
            throw new IOException(e);
        }
    }

    private static Object readFields(DataInputStream in, Class<?> type) throws IOException {
        try {
            Object model = type.getDeclaredConstructor().newInstance();
            for (Field field : fields(type)) {
                field.set(model, read(in, field.getType(), field.getGenericType()));
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IOException("Cannot create " + type.getName() + ": " + e, e);
        }
    }

    private static Type typeArgument(Type generic, int index) {
        if (generic instanceof ParameterizedType) {
            return ((ParameterizedType) generic).getActualTypeArguments()[index];
        }
        return Object.class;
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        return Object.class;
    }

    private static void write(DataOutputStream out, Object value, Class<?> type, Type generic)
            throws IOException {
        if (type == boolean.class) {
            out.writeBoolean((Boolean) value);
        } else if (type == byte.class) {
            out.writeByte((Byte) value);
        } else if (type == short.class) {
            out.writeShort((Short) value);
        } else if (type == char.class) {
            out.writeChar((Character) value);
        } else if (type == int.class) {
            out.writeInt((Integer) value);
        } else if (type == long.class) {
            out.writeLong((Long) value);
        } else if (type == float.class) {
            out.writeFloat((Float) value);
        } else if (type == double.class) {
            out.writeDouble((Double) value);
        } else if (value == null) {
            out.writeByte(0);
        } else {
            out.writeByte(1);
            if (type == Object.class) {
                throw new IOException("Untyped value: " + value.getClass().getName());
            } else if (type.isPrimitive() || Number.class.isAssignableFrom(type) || type == Boolean.class
                    || type == Character.class) {
                write(out, value, unboxed(type), type);
            } else if (type == String.class) {
                byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
                out.writeInt(bytes.length);
                out.write(bytes);
            } else if (type.isEnum()) {
                out.writeUTF(((Enum<?>) value).name());
            } else if (type.isArray()) {
                int length = Array.getLength(value);
                out.writeInt(length);
                for (int i = 0; i < length; i++) {
                    write(out, Array.get(value, i), type.getComponentType(), type.getComponentType());
                }
            } else if (List.class.isAssignableFrom(type)) {
                Type element = typeArgument(generic, 0);
                out.writeInt(((List<?>) value).size());
                for (Object item : (List<?>) value) {
                    write(out, item, rawClass(element), element);
                }
            } else if (Map.class.isAssignableFrom(type)) {
                Type key = typeArgument(generic, 0);
                Type val = typeArgument(generic, 1);
                out.writeInt(((Map<?, ?>) value).size());
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    write(out, entry.getKey(), rawClass(key), key);
                    write(out, entry.getValue(), rawClass(val), val);
                }
            } else {
                writeFields(out, value);
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object read(DataInputStream in, Class<?> type, Type generic) throws IOException {
        if (type == boolean.class) {
            return in.readBoolean();
        } else if (type == byte.class) {
            return in.readByte();
        } else if (type == short.class) {
            return in.readShort();
        } else if (type == char.class) {
            return in.readChar();
        } else if (type == int.class) {
            return in.readInt();
        } else if (type == long.class) {
            return in.readLong();
        } else if (type == float.class) {
            return in.readFloat();
        } else if (type == double.class) {
            return in.readDouble();
        } else if (in.readByte() == 0) {
            return null;
        } else if (Number.class.isAssignableFrom(type) || type == Boolean.class || type == Character.class) {
            return read(in, unboxed(type), type);
        } else if (type == String.class) {
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        } else if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, in.readUTF());
        } else if (type.isArray()) {
            int length = in.readInt();
            Object array = Array.newInstance(type.getComponentType(), length);
            for (int i = 0; i < length; i++) {
                Array.set(array, i, read(in, type.getComponentType(), type.getComponentType()));
            }
            return array;
        } else if (List.class.isAssignableFrom(type)) {
            Type element = typeArgument(generic, 0);
            int size = in.readInt();
            List<Object> list = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                list.add(read(in, rawClass(element), element));
            }
            return list;
        } else if (Map.class.isAssignableFrom(type)) {
            Type key = typeArgument(generic, 0);
            Type val = typeArgument(generic, 1);
            int size = in.readInt();
            Map<Object, Object> map = new HashMap<>();
            for (int i = 0; i < size; i++) {
                map.put(read(in, rawClass(key), key), read(in, rawClass(val), val));
            }
            return map;
        } else {
            return readFields(in, type);
        }
    }

    private static Class<?> unboxed(Class<?> type) {
        if (type == Boolean.class) {
            return boolean.class;
        } else if (type == Byte.class) {
            return byte.class;
        } else if (type == Short.class) {
            return short.class;
        } else if (type == Character.class) {
            return char.class;
        } else if (type == Integer.class) {
            return int.class;
        } else if (type == Long.class) {
            return long.class;
        } else if (type == Float.class) {
            return float.class;
        }
        return double.class;
    }
}
