package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase;

import domain.backend.mbb.v1.models.ModelObject;

import java.util.ArrayList;
import java.util.List;

public class VersionNumberType extends ModelObject {
    private String mServiceID;
    private List<ValueType> mValue = new ArrayList<>();

    public String getServiceID() {
        return mServiceID;
    }

    public boolean hasServiceID() {
        return null != mServiceID;
    }

    public void setServiceID(String serviceID) {
        mServiceID = serviceID;
    }

    public List<ValueType> getValue() {
        return mValue;
    }

    public boolean hasValue() {
        return null != mValue && !mValue.isEmpty();
    }

    public void setValue(List<ValueType> value) {
        mValue = value;
    }
}
