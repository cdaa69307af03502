package domain.backend.mbb.v1.models;

public class ValidationException extends Exception {

    public ValidationException(String message) {
        super(message);
    }
}
