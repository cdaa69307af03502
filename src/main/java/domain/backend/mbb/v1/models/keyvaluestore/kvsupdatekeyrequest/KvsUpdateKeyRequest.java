package domain.backend.mbb.v1.models.keyvaluestore.kvsupdatekeyrequest;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest;

public class KvsUpdateKeyRequest extends SynchronousRequest {
    private KvsUpdateKeyRequestType mKvsUpdateKeyRequest;

    public KvsUpdateKeyRequest() {
        super("kvsUpdateKeyRequest_v1_0_0", "POST", "kvsUpdateKeyRequest_v1_0_0");
    }

    public void setKvsUpdateKeyRequest(KvsUpdateKeyRequestType kvsUpdateKeyRequest) {
        mKvsUpdateKeyRequest = kvsUpdateKeyRequest;
    }
}
