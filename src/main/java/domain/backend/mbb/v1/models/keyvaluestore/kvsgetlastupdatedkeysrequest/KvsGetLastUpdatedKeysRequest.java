package domain.backend.mbb.v1.models.keyvaluestore.kvsgetlastupdatedkeysrequest;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest;

public class KvsGetLastUpdatedKeysRequest extends SynchronousRequest {
    private KvsGetLastUpdatedKeysRequestType mKvsGetLastUpdatedKeysRequest;

    public KvsGetLastUpdatedKeysRequest() {
        super("kvsGetLastUpdatedKeysRequest_v1_0_0", "POST", "kvsGetLastUpdatedKeysResponse_v1_0_0");
    }

    public void setKvsGetLastUpdatedKeysRequest(KvsGetLastUpdatedKeysRequestType kvsGetLastUpdatedKeysRequest) {
        mKvsGetLastUpdatedKeysRequest = kvsGetLastUpdatedKeysRequest;
    }
}
