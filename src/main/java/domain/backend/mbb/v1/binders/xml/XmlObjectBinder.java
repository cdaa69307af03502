package domain.backend.mbb.v1.binders.xml;

import domain.backend.mbb.v1.binders.BinderException;
import domain.backend.mbb.v1.models.IValidatableObject;
import domain.backend.mbb.v1.serializers.xml.XmlObjectSerializer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads an XML document written by the XmlObjectSerializer back into a model: the root element's namespace and name
 * give the model class (package and class name), each child element sets the field of the same name. Elements
 * without a field are skipped; an element that names a model class sets the field of that class's abstract supertype.
 */
public class XmlObjectBinder {

    public Object parse(XmlBindingContext ctx) throws BinderException {
        try {
            final XmlPullParser parser = new KXmlParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(ctx.getInput(), ctx.getEncoding());
            parser.nextTag();
            Class<?> type = ctx.getModelClass();
            if (null == type) {
                type = findClass(parser.getNamespace(), parser.getName(), ctx.getClassLoader());
            }
            if (null == type) {
                throw new BinderException("no model for element " + parser.getNamespace() + ":" + parser.getName());
            }
            return readElement(parser, type, ctx.getClassLoader());
        } catch (final XmlPullParserException | IOException | ReflectiveOperationException | DatatypeConfigurationException ex) {
            throw new BinderException("could not parse document", ex);
        }
    }

    /** Reads the element the parser is on, up to its end tag. */
    private Object readElement(XmlPullParser parser, Class<?> type, ClassLoader classLoader)
            throws XmlPullParserException, IOException, ReflectiveOperationException, DatatypeConfigurationException {
        if (XmlObjectSerializer.isSimpleType(type)) {
            return fromText(type, parser.nextText());
        }
        final Object model = type.getDeclaredConstructor().newInstance();
        final Map<String, Field> fields = new HashMap<>();
        for (final Field field : XmlObjectSerializer.getFields(type)) {
            fields.put(XmlObjectSerializer.getElementName(field), field);
        }
        while (XmlPullParser.START_TAG == parser.nextTag()) {
            Field field = fields.get(parser.getName());
            Class<?> fieldType = null;
            if (null != field) {
                fieldType = List.class == field.getType() ? XmlObjectSerializer.getListType(field) : field.getType();
            } else {
                fieldType = findClass(parser.getNamespace(), parser.getName(), classLoader);
                for (final Field choice : fields.values()) {
                    if (null != fieldType && choice.getType() != fieldType && choice.getType().isAssignableFrom(fieldType)) {
                        field = choice;
                    }
                }
            }
            if (null == field) {
                skipElement(parser);
            } else if (XmlObjectSerializer.isByteList(field)) {
                final List<Byte> bytes = new ArrayList<>();
                for (final byte b : Base64.getDecoder().decode(parser.nextText().trim())) {
                    bytes.add(b);
                }
                field.set(model, bytes);
            } else if (List.class == field.getType()) {
                @SuppressWarnings("unchecked")
                final List<Object> list = (List<Object>) field.get(model);
                list.add(readElement(parser, fieldType, classLoader));
            } else {
                field.set(model, readElement(parser, fieldType, classLoader));
            }
        }
        return model;
    }

    private static Object fromText(Class<?> type, String text) throws DatatypeConfigurationException {
        if (String.class == type) {
            return text;
        }
        text = text.trim();
        if (Long.class == type) {
            return Long.valueOf(text);
        } else if (Integer.class == type) {
            return Integer.valueOf(text);
        } else if (Short.class == type) {
            return Short.valueOf(text);
        } else if (Double.class == type) {
            return Double.valueOf(text);
        } else if (Boolean.class == type) {
            return Boolean.valueOf(text);
        } else if (type.isEnum()) {
            for (final Object constant : type.getEnumConstants()) {
                if (constant.toString().equals(text)) {
                    return constant;
                }
            }
            return null;
        }
        return DatatypeFactory.newInstance().newXMLGregorianCalendar(text).toGregorianCalendar();
    }

    private static Class<?> findClass(String namespace, String name, ClassLoader classLoader) {
        try {
            final Class<?> type = Class.forName(namespace + "." + Character.toUpperCase(name.charAt(0)) + name.substring(1), false, classLoader);
            return IValidatableObject.class.isAssignableFrom(type) ? type : null;
        } catch (final ClassNotFoundException ex) {
            return null;
        }
    }

    private static void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = 1;
        while (0 < depth) {
            final int event = parser.next();
            if (XmlPullParser.START_TAG == event) {
                depth++;
            } else if (XmlPullParser.END_TAG == event) {
                depth--;
            }
        }
    }
}
