package domain.backend.mbb.v1.models.keyvaluestore.kvsgetlastupdatedkeysresponse;

import domain.backend.mbb.v1.models.ModelObject;

import java.util.ArrayList;
import java.util.List;

public class KvsGetLastUpdatedKeysResponseType extends ModelObject {
    private String mUserId;
    private List<String> mLastUpdatedKey = new ArrayList<>();

    public String getUserId() {
        return mUserId;
    }

    public List<String> getLastUpdatedKey() {
        return mLastUpdatedKey;
    }
}
