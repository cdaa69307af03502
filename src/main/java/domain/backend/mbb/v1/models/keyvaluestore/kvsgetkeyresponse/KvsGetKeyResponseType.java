package domain.backend.mbb.v1.models.keyvaluestore.kvsgetkeyresponse;

import domain.backend.mbb.v1.models.ModelObject;

public class KvsGetKeyResponseType extends ModelObject {
    private String mUserId;
    private String mKeyName;
    private String mValue;

    public String getUserId() {
        return mUserId;
    }

    public String getKeyName() {
        return mKeyName;
    }

    public String getValue() {
        return mValue;
    }
}
