package domain.backend.atc.v1_0.jsonconverter;

import domain.backend.atc.v1_0.models.error.ErrorMessage;

/**
 * JSON converter of the ATC ErrorMessage.
 */
public class ErrorMessageJsonConverter extends AtcModelJsonConverter {
    public ErrorMessageJsonConverter() {
        super(ErrorMessage.class);
    }
}
