package viwi.onlinekvs.v1_0.models;

import viwi.common.v1_0.models.ViwiObject;

/**
 * ViWi ItemObject (JSON model).
 */
public class ItemObject extends ViwiObject {
    private String mValue;
    private Boolean mUpToDate;
    private Owner mOwner;
    private NewJobFromBackend mNewJobFromBackend;

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

    public Boolean getUpToDate() {
        return mUpToDate;
    }

    public void setUpToDate(Boolean upToDate) {
        mUpToDate = upToDate;
    }

    public Owner getOwner() {
        return mOwner;
    }

    public void setOwner(Owner owner) {
        mOwner = owner;
    }

    public NewJobFromBackend getNewJobFromBackend() {
        return mNewJobFromBackend;
    }

    public void setNewJobFromBackend(NewJobFromBackend newJobFromBackend) {
        mNewJobFromBackend = newJobFromBackend;
    }
}
