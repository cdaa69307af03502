package domain.vehicle.codec;

import com.vwif.osal.IModelSerializer;
import com.vwif.osal.SerializerException;

import java.io.IOException;

/**
 * Serializer of one model: a subclass named {@code <pkg>.serializers.<Model>Serializer} writes
 * {@code <pkg>.models.<Model>} with {@link ModelCodec}.
 */
public abstract class ModelSerializer implements IModelSerializer {

    @Override
    public byte[] serialize(Object model) throws SerializerException {
        try {
            return ModelCodec.encode(model);
        } catch (IOException | RuntimeException e) {
            throw new SerializerException(getClass().getSimpleName() + ": " + e);
        }
    }
}
