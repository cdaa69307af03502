package domain.backend.mbb.v1.models.keyvaluestore.kvsgetlastupdatedkeysrequest;

import domain.backend.mbb.v1.models.ModelObject;

public class KvsGetLastUpdatedKeysRequestType extends ModelObject {
    private String mUserId;

    public void setUserId(String userId) {
        mUserId = userId;
    }
}
