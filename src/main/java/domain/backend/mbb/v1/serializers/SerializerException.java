package domain.backend.mbb.v1.serializers;

public class SerializerException extends Exception {

    public SerializerException(String message, Throwable cause) {
        super(message, cause);
    }
}
