package domain.backend.xml;

import domain.backend.mbb.v1.models.ValidationException;
import domain.backend.mbb.v1.serializers.SerializerException;
import domain.backend.xml.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest;

import mitetec.util.Log;

/**
 * Writes a plain XML request as an XML document (the mapping of the MBB XmlObjectSerializer).
 */
public class XmlObjectSerializer {
    private static final String LOG_TAG = "XmlObjectSerializer";

    /**
     * @return the document, or null if the request is not valid or cannot be serialized
     */
    public String serializeXmlData(SynchronousRequest request, boolean validate) {
        try {
            if (validate) {
                request.validate();
            }
            return domain.backend.mbb.v1.serializers.xml.XmlObjectSerializer.toXml(request);
        } catch (final ValidationException | SerializerException ex) {
            Log.e(LOG_TAG, "could not serialize " + request.getClass().getName(), ex);
            return null;
        }
    }
}
