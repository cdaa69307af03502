package domain.javasystem.v1.models;

public class CaimanActivationReqds {

    private CaimanCertData mActivationRequest;

    public CaimanActivationReqds() {
    }

    public CaimanActivationReqds(CaimanCertData activationRequest) {
        mActivationRequest = activationRequest;
    }
}
