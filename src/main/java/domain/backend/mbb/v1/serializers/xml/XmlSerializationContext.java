package domain.backend.mbb.v1.serializers.xml;

import java.io.OutputStream;

/**
 * What to serialize and where to: the model, an optional output stream that also receives the document, the
 * character encoding (UTF-8 if null) and the root element name and namespace (if null: the model's class name
 * with a lower-case first letter, and its package).
 */
public class XmlSerializationContext {
    private final OutputStream mOutput;
    private final Object mModel;
    private final String mEncoding;
    private final String mElementName;
    private final String mNamespace;

    public XmlSerializationContext(OutputStream output, Object model, String encoding, String elementName, String namespace) {
        mOutput = output;
        mModel = model;
        mEncoding = null != encoding ? encoding : "UTF-8";
        mElementName = elementName;
        mNamespace = namespace;
    }

    public OutputStream getOutput() {
        return mOutput;
    }

    public Object getModel() {
        return mModel;
    }

    public String getEncoding() {
        return mEncoding;
    }

    public String getElementName() {
        return mElementName;
    }

    public String getNamespace() {
        return mNamespace;
    }
}
