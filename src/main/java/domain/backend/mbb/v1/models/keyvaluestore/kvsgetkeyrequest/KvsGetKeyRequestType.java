package domain.backend.mbb.v1.models.keyvaluestore.kvsgetkeyrequest;

import domain.backend.mbb.v1.models.ModelObject;

public class KvsGetKeyRequestType extends ModelObject {
    private String mUserId;
    private String mKeyName;

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public void setKeyName(String keyName) {
        mKeyName = keyName;
    }
}
