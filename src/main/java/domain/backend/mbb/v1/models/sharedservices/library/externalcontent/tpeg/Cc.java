package domain.backend.mbb.v1.models.sharedservices.library.externalcontent.tpeg;

import domain.backend.mbb.v1.models.ModelObject;

public class Cc extends ModelObject {
    private String mPrimitiveTypeValue;
    private String mUnit;

    public String getPrimitiveTypeValue() {
        return mPrimitiveTypeValue;
    }

    public boolean hasPrimitiveTypeValue() {
        return null != mPrimitiveTypeValue;
    }

    public void setPrimitiveTypeValue(String primitiveTypeValue) {
        mPrimitiveTypeValue = primitiveTypeValue;
    }

    public String getUnit() {
        return mUnit;
    }

    public boolean hasUnit() {
        return null != mUnit;
    }

    public void setUnit(String unit) {
        mUnit = unit;
    }
}
