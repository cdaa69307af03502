package domain.backend.mbb.v1.models.keyvaluestore.kvsupdatekeyrequest;

import domain.backend.mbb.v1.models.ModelObject;

public class KvsUpdateKeyRequestType extends ModelObject {
    private String mUserId;
    private String mKeyName;
    private String mValue;
    private String mNotify;

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public void setKeyName(String keyName) {
        mKeyName = keyName;
    }

    public void setValue(String value) {
        mValue = value;
    }

    public void setNotify(String notify) {
        mNotify = notify;
    }
}
