package domain.backend.mbb.v1.models.keyvaluestore.kvsgetkeyrequest;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest;

public class KvsGetKeyRequest extends SynchronousRequest {
    private KvsGetKeyRequestType mKvsGetKeyRequest;

    public KvsGetKeyRequest() {
        super("kvsGetKeyRequest_v1_0_0", "POST", "kvsGetKeyResponse_v1_0_0");
    }

    public void setKvsGetKeyRequest(KvsGetKeyRequestType kvsGetKeyRequest) {
        mKvsGetKeyRequest = kvsGetKeyRequest;
    }
}
