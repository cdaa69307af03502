package domain.backend.mbb.v1.models.coreservices.coreservicecommunication.error.genericerror;

import domain.backend.mbb.v1.models.ModelObject;

public class ErrorResponse extends ModelObject {
    private ErrorType mError;

    public ErrorType getError() {
        return mError;
    }
}
