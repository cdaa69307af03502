package domain.vehicle.v1.models;

public class KeyReferenceList {

    private UserKeyReference[] mKeyReferenceList;

    public void setKeyReferenceList(UserKeyReference[] keyReferenceList) {
        mKeyReferenceList = keyReferenceList;
    }
}
