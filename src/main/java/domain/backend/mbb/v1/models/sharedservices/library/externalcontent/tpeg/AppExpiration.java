package domain.backend.mbb.v1.models.sharedservices.library.externalcontent.tpeg;

import domain.backend.mbb.v1.models.ModelObject;

public class AppExpiration extends ModelObject {
    private Long mPrimitiveTypeValue;
    private String mUnit;

    public long getPrimitiveTypeValue() {
        return null != mPrimitiveTypeValue ? mPrimitiveTypeValue : 0L;
    }

    public boolean hasPrimitiveTypeValue() {
        return null != mPrimitiveTypeValue;
    }

    public void setPrimitiveTypeValue(long primitiveTypeValue) {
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
