package domain.backend.mbb.v1.binders.xml;

import java.io.InputStream;

/**
 * What to parse: the input stream, its character encoding (UTF-8 if null), the class of the root element (if null
 * it is found from the root element's namespace and name) and the class loader to find model classes with.
 */
public class XmlBindingContext {
    private final Class<?> mModelClass;
    private final InputStream mInput;
    private final String mEncoding;
    private final ClassLoader mClassLoader;

    public XmlBindingContext(Class<?> modelClass, InputStream input, String encoding, ClassLoader classLoader) {
        mModelClass = modelClass;
        mInput = input;
        mEncoding = null != encoding ? encoding : "UTF-8";
        mClassLoader = null != classLoader ? classLoader : XmlBindingContext.class.getClassLoader();
    }

    public Class<?> getModelClass() {
        return mModelClass;
    }

    public InputStream getInput() {
        return mInput;
    }

    public String getEncoding() {
        return mEncoding;
    }

    public ClassLoader getClassLoader() {
        return mClassLoader;
    }
}
