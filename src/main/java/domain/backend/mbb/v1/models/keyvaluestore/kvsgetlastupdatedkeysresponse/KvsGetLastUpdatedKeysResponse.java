package domain.backend.mbb.v1.models.keyvaluestore.kvsgetlastupdatedkeysresponse;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousResponse;

public class KvsGetLastUpdatedKeysResponse extends SynchronousResponse {
    private KvsGetLastUpdatedKeysResponseType mKvsGetLastUpdatedKeysResponse;

    public KvsGetLastUpdatedKeysResponseType getKvsGetLastUpdatedKeysResponse() {
        return mKvsGetLastUpdatedKeysResponse;
    }
}
