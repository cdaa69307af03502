package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.vehiclemanagement.pairing;

import domain.backend.mbb.v1.models.ModelObject;

public class Pid extends ModelObject {
    private UserProxy mPType;
    private String mPrimitiveTypeValue;

    public void setPType(UserProxy pType) {
        mPType = pType;
    }

    public void setPrimitiveTypeValue(String primitiveTypeValue) {
        mPrimitiveTypeValue = primitiveTypeValue;
    }
}
