package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase;

import domain.backend.mbb.v1.models.ModelObject;

public class ValueType extends ModelObject {
    private String mName;
    private String mPrimitiveTypeValue;

    public String getName() {
        return mName;
    }

    public boolean hasName() {
        return null != mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getPrimitiveTypeValue() {
        return mPrimitiveTypeValue;
    }

    public boolean hasPrimitiveTypeValue() {
        return null != mPrimitiveTypeValue;
    }

    public void setPrimitiveTypeValue(String primitiveTypeValue) {
        mPrimitiveTypeValue = primitiveTypeValue;
    }
}
