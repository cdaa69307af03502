package domain.backend.mbb.v1.models;

/**
 * A backend model that can check its content before it is serialized or after it has been parsed.
 */
public interface IValidatableObject {

    void validate() throws ValidationException;
}
