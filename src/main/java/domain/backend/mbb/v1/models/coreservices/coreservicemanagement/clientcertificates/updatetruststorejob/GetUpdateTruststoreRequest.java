package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.clientcertificates.updatetruststorejob;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest;

public class GetUpdateTruststoreRequest extends SynchronousRequest {
    private String mHTTPResourceQualifyingURI;

    public GetUpdateTruststoreRequest() {
        super("updateTruststoreJob_v1_0_0", "GET", "updateTruststoreJob_v1_0_0");
    }

    public void setHTTPResourceQualifyingURI(String httpResourceQualifyingURI) {
        mHTTPResourceQualifyingURI = httpResourceQualifyingURI;
    }
}
