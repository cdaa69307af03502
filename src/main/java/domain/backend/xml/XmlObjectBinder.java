package domain.backend.xml;

import domain.backend.mbb.v1.binders.BinderException;
import domain.backend.mbb.v1.binders.xml.XmlBindingContext;
import domain.backend.mbb.v1.models.IValidatableObject;
import domain.backend.mbb.v1.models.ValidationException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import mitetec.util.Log;

/**
 * Reads a plain XML document into its model (the mapping of the MBB XmlObjectBinder).
 */
public class XmlObjectBinder {
    private static final String LOG_TAG = "XmlObjectBinder";

    /**
     * @return the model, or null if the document cannot be parsed or the model is not valid
     */
    public Object parseXmlData(String data, boolean validate) {
        try {
            final Object model = new domain.backend.mbb.v1.binders.xml.XmlObjectBinder().parse(new XmlBindingContext(null,
                    new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)), null, null));
            if (validate && model instanceof IValidatableObject) {
                ((IValidatableObject) model).validate();
            }
            return model;
        } catch (final BinderException | ValidationException ex) {
            Log.e(LOG_TAG, "could not parse " + data, ex);
            return null;
        }
    }
}
