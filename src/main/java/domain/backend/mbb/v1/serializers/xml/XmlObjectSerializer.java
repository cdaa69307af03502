package domain.backend.mbb.v1.serializers.xml;

import domain.backend.mbb.v1.serializers.SerializerException;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlSerializer;

/**
 * Writes a backend model as an XML document, one element per field:
 * <ul>
 * <li>the root element is named after the model class (first letter in lower case) in the namespace of its package;</li>
 * <li>a field mFooBar becomes the child element fooBar (FOOBar stays FOOBar), a list one element per entry,
 * a List&lt;Byte&gt; one element with the Base64 text, an enum its string value, a Calendar an xsd:dateTime;</li>
 * <li>a field of an abstract type (an XSD choice) is written as an element named after the concrete class,
 * in the namespace of that class's package;</li>
 * <li>null fields, empty lists and static or transient fields are left out.</li>
 * </ul>
 * The binders read the same documents.
 */
public class XmlObjectSerializer {

    public Object serialize(XmlSerializationContext ctx) throws SerializerException {
        final Object model = ctx.getModel();
        final String name = null != ctx.getElementName() ? ctx.getElementName() : getElementName(model.getClass());
        final String namespace = null != ctx.getNamespace() ? ctx.getNamespace() : model.getClass().getPackage().getName();
        final String xml = toXml(model, name, namespace, ctx.getEncoding());
        if (null != ctx.getOutput()) {
            try {
                ctx.getOutput().write(xml.getBytes(ctx.getEncoding()));
            } catch (final IOException ex) {
                throw new SerializerException("could not write " + model.getClass().getName(), ex);
            }
        }
        return xml;
    }

    public static String toXml(Object model) throws SerializerException {
        return toXml(model, getElementName(model.getClass()), model.getClass().getPackage().getName(), "UTF-8");
    }

    private static String toXml(Object model, String name, String namespace, String encoding) throws SerializerException {
        final StringWriter writer = new StringWriter();
        try {
            final XmlSerializer xml = new KXmlSerializer();
            xml.setOutput(writer);
            xml.startDocument(encoding, null);
            xml.setPrefix("", namespace);
            writeElement(xml, namespace, name, model);
            xml.endDocument();
        } catch (final IOException | IllegalAccessException | DatatypeConfigurationException ex) {
            throw new SerializerException("could not serialize " + model.getClass().getName(), ex);
        }
        return writer.toString();
    }

    private static void writeElement(XmlSerializer xml, String namespace, String name, Object value)
            throws IOException, IllegalAccessException, DatatypeConfigurationException {
        xml.startTag(namespace, name);
        if (isSimpleType(value.getClass())) {
            xml.text(toText(value));
        } else {
            for (final Field field : getFields(value.getClass())) {
                final Object fieldValue = field.get(value);
                if (null == fieldValue) {
                    continue;
                }
                if (isByteList(field)) {
                    writeElement(xml, namespace, getElementName(field), Base64.getEncoder().encodeToString(toBytes((List<?>) fieldValue)));
                } else if (fieldValue instanceof List) {
                    for (final Object item : (List<?>) fieldValue) {
                        writeElement(xml, namespace, getElementName(field), item);
                    }
                } else if (!isSimpleType(field.getType()) && Modifier.isAbstract(field.getType().getModifiers())) {
                    writeElement(xml, fieldValue.getClass().getPackage().getName(), getElementName(fieldValue.getClass()), fieldValue);
                } else {
                    writeElement(xml, namespace, getElementName(field), fieldValue);
                }
            }
        }
        xml.endTag(namespace, name);
    }

    private static String toText(Object value) throws DatatypeConfigurationException {
        if (value instanceof Calendar) {
            final GregorianCalendar calendar = new GregorianCalendar(((Calendar) value).getTimeZone());
            calendar.setTimeInMillis(((Calendar) value).getTimeInMillis());
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar).toXMLFormat();
        }
        return value.toString();
    }

    private static byte[] toBytes(List<?> list) {
        final byte[] bytes = new byte[list.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (Byte) list.get(i);
        }
        return bytes;
    }

    /** Values written as element text: strings, numbers, booleans, enums and dates. */
    public static boolean isSimpleType(Class<?> type) {
        return type.isPrimitive() || String.class == type || Number.class.isAssignableFrom(type)
                || Boolean.class == type || type.isEnum() || Calendar.class.isAssignableFrom(type);
    }

    public static boolean isByteList(Field field) {
        return List.class == field.getType() && Byte.class == getListType(field);
    }

    public static Class<?> getListType(Field field) {
        return (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
    }

    /** The fields mapped to elements, those of the superclasses first. */
    public static List<Field> getFields(Class<?> type) {
        final List<Field> fields = new ArrayList<>();
        if (null != type.getSuperclass() && Object.class != type.getSuperclass()) {
            fields.addAll(getFields(type.getSuperclass()));
        }
        for (final Field field : type.getDeclaredFields()) {
            if (0 == (field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) && !field.isSynthetic()) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    public static String getElementName(Field field) {
        final String name = field.getName();
        return decapitalize(name.startsWith("m") && 1 < name.length() && Character.isUpperCase(name.charAt(1)) ? name.substring(1) : name);
    }

    public static String getElementName(Class<?> type) {
        return decapitalize(type.getSimpleName());
    }

    private static String decapitalize(String name) {
        if (1 < name.length() && Character.isUpperCase(name.charAt(1)) && Character.isUpperCase(name.charAt(0))) {
            return name;
        }
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }
}
