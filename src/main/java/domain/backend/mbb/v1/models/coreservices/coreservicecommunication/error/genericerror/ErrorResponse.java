package domain.backend.mbb.v1.models.coreservices.coreservicecommunication.error.genericerror;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousResponse;

public class ErrorResponse extends SynchronousResponse {
    private ErrorType mError;

    public ErrorType getError() {
        return mError;
    }
}
