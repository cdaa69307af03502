package domain.backend.mbb.v1.models.keyvaluestore.kvsgetkeyresponse;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousResponse;

public class KvsGetKeyResponse extends SynchronousResponse {
    private KvsGetKeyResponseType mKvsGetKeyResponse;

    public KvsGetKeyResponseType getKvsGetKeyResponse() {
        return mKvsGetKeyResponse;
    }
}
