package domain.backend.mbb.v1.models;

import domain.backend.mbb.v1.serializers.SerializerException;
import domain.backend.mbb.v1.serializers.xml.XmlObjectSerializer;

/**
 * Base of the MBB backend models (one class per XSD type). The models are plain beans: the XML and EXI
 * binders and serializers map their fields to elements, so equality and the string form follow the XML document.
 */
public abstract class ModelObject implements IValidatableObject {

    @Override
    public void validate() throws ValidationException {
        // the models carry no constraints of their own
    }

    @Override
    public String toString() {
        try {
            return XmlObjectSerializer.toXml(this);
        } catch (final SerializerException ex) {
            return super.toString();
        }
    }

    @Override
    public boolean equals(Object other) {
        return this == other || (null != other && getClass() == other.getClass() && toString().equals(other.toString()));
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
