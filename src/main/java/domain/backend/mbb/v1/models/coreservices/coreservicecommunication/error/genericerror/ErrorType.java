package domain.backend.mbb.v1.models.coreservices.coreservicecommunication.error.genericerror;

import domain.backend.mbb.v1.models.ModelObject;

public class ErrorType extends ModelObject {
    private String mErrorCode;
    private String mDescription;

    public String getErrorCode() {
        return mErrorCode;
    }

    public String getDescription() {
        return mDescription;
    }
}
