package domain.vehicle.codec;

import com.vwif.osal.IModelParser;
import com.vwif.osal.ParserException;

import java.io.IOException;

/**
 * Parser of one model: a subclass named {@code <pkg>.parsers.<Model>Parser} reads the bytes of
 * {@code <pkg>.models.<Model>} (the naming that MessageManager loads parsers by) with {@link ModelCodec}.
 */
public abstract class ModelParser implements IModelParser {

    private final Class<?> mModelClass;

    protected ModelParser() {
        String name = getClass().getName().replace(".parsers.", ".models.");
        try {
            mModelClass = Class.forName(name.substring(0, name.length() - "Parser".length()));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Object parse(byte[] data) throws ParserException {
        try {
            return ModelCodec.decode(mModelClass, data);
        } catch (IOException | RuntimeException e) {
            throw new ParserException(mModelClass.getSimpleName() + ": " + e);
        }
    }
}
