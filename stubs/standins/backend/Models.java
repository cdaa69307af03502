// Part of the backend stand-in (standins.Backend): reads and fills the MBB backend models by their fields, as the
// backend fills the documents it sends. The models only carry the getters the unit calls, so the stand-in sets
// their fields (mFooBar, addressed as "fooBar") directly.
package standins.backend;

import domain.backend.mbb.v1.models.ModelObject;
import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.abstractjob.AbstractJob;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public final class Models {

    private Models() {
    }

    /**
     * Sets a field of the model; numbers are converted to the field's type. Returns the model.
     */
    public static <T> T set(T model, String name, Object value) {
        Field field = field(model.getClass(), name);
        try {
            field.set(model, convert(value, field.getType()));
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
        return model;
    }

    /**
     * Appends a value to a list field of the model. Returns the model.
     */
    @SuppressWarnings("unchecked")
    public static <T> T add(T model, String name, Object value) {
        Field field = field(model.getClass(), name);
        try {
            List<Object> list = (List<Object>) field.get(model);
            if (list == null) {
                list = new ArrayList<>();
                field.set(model, list);
            }
            list.add(value);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
        return model;
    }

    /**
     * @return the value of a field of the model, or null if the model has no such field
     */
    public static Object get(Object model, String name) {
        if (model == null) {
            return null;
        }
        Field field = findField(model.getClass(), name);
        try {
            return (field != null) ? field.get(model) : null;
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * A job of the MBB models named by its class ("UpdateTruststoreJob"), with the fields name, value, ... set.
     */
    public static AbstractJob job(String type, Object... nameValues) throws Exception {
        Path root = Paths.get(AbstractJob.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Optional<Path> file;
        try (Stream<Path> files = Files.walk(root.resolve("domain/backend/mbb"))) {
            file = files.filter(f -> f.getFileName().toString().equals(type + ".class")).findFirst();
        }
        String name = root.relativize(file.orElseThrow(() -> new IllegalArgumentException("no job " + type))).toString();
        AbstractJob job = (AbstractJob) create(Class.forName(name.replace('/', '.').replace(".class", "")));
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            set(job, (String) nameValues[i], nameValues[i + 1]);
        }
        return job;
    }

    public static <T> T create(Class<T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("cannot create " + type.getName(), ex);
        }
    }

    /**
     * Copies the fields that both models have from one model to the other: the ids and values a response takes
     * over from its request. A field fooRequest fills fooResponse; a model-typed field of another type is copied
     * into a new model of the target's type the same way.
     */
    public static void copyFields(Object from, Object to) {
        for (Class<?> type = from.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field source : type.getDeclaredFields()) {
                if ((source.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0) {
                    continue;
                }
                Field target = findField(to.getClass(), source.getName());
                if (target == null) {
                    target = findField(to.getClass(), source.getName().replace("Request", "Response"));
                }
                if (target == null || (target.getModifiers() & (Modifier.STATIC | Modifier.FINAL | Modifier.TRANSIENT)) != 0) {
                    continue;
                }
                try {
                    source.setAccessible(true);
                    Object value = source.get(from);
                    if (value == null) {
                        continue;
                    }
                    if (target.getType().isAssignableFrom(source.getType())) {
                        target.set(to, value);
                    } else if (ModelObject.class.isAssignableFrom(target.getType()) && value instanceof ModelObject
                            && !Modifier.isAbstract(target.getType().getModifiers())) {
                        Object nested = create(target.getType());
                        copyFields(value, nested);
                        target.set(to, nested);
                    }
                } catch (IllegalAccessException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }
    }

    /**
     * Finds the response model of a request: a model named after the response id, after the request (…Request ->
     * …Response) or after the response schema, in the request's package or in the sibling package named after
     * the schema or the response id.
     *
     * @return the class, or null if there is none
     */
    public static Class<?> findResponseClass(Class<?> requestType, String responseId, String responseSchema) {
        String requestPackage = requestType.getPackage().getName();
        String parent = requestPackage.substring(0, requestPackage.lastIndexOf('.'));
        String schemaBase = (responseSchema != null && responseSchema.contains("_v"))
                ? responseSchema.substring(0, responseSchema.indexOf("_v")) : responseSchema;
        List<String> packages = new ArrayList<>();
        packages.add(requestPackage);
        if (schemaBase != null) {
            packages.add(parent + "." + schemaBase.toLowerCase());
        }
        if (responseId != null && responseId.endsWith("Response")) {
            packages.add(parent + "." + responseId.substring(0, responseId.length() - "Response".length()).toLowerCase());
        }
        List<String> names = new ArrayList<>();
        if (responseId != null) {
            names.add(responseId);
        }
        names.add(requestType.getSimpleName().replace("Request", "Response"));
        if (schemaBase != null && !schemaBase.isEmpty()) {
            names.add(Character.toUpperCase(schemaBase.charAt(0)) + schemaBase.substring(1) + "Response");
        }
        for (String name : names) {
            for (String pkg : packages) {
                try {
                    Class<?> type = Class.forName(pkg + "." + name);
                    if (!Modifier.isAbstract(type.getModifiers())) {
                        return type;
                    }
                } catch (ClassNotFoundException ex) {
                    // next candidate
                }
            }
        }
        return null;
    }

    private static Object convert(Object value, Class<?> type) {
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == Long.class || type == long.class) {
                return number.longValue();
            } else if (type == Integer.class || type == int.class) {
                return number.intValue();
            } else if (type == Short.class || type == short.class) {
                return number.shortValue();
            } else if (type == Double.class || type == double.class) {
                return number.doubleValue();
            }
        }
        return value;
    }

    private static Field field(Class<?> type, String name) {
        Field field = findField(type, name);
        if (field == null) {
            throw new IllegalArgumentException(type.getName() + " has no field " + name);
        }
        return field;
    }

    private static Field findField(Class<?> type, String name) {
        String member = "m" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Class<?> t = type; t != null && t != Object.class; t = t.getSuperclass()) {
            for (Field field : t.getDeclaredFields()) {
                if (field.getName().equals(member) || field.getName().equals(name)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        return null;
    }
}
