package domain.backend.mbb.v1.binders;

public class BinderException extends Exception {

    public BinderException(String message) {
        super(message);
    }

    public BinderException(String message, Throwable cause) {
        super(message, cause);
    }
}
