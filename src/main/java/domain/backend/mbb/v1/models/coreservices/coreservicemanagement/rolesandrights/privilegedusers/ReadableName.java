package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.privilegedusers;

import domain.backend.mbb.v1.models.ModelObject;

public class ReadableName extends ModelObject {
    private String mPrimitiveTypeValue;
    private VehicleUserType mVehicleUserType;

    public String getPrimitiveTypeValue() {
        return mPrimitiveTypeValue;
    }

    public boolean hasPrimitiveTypeValue() {
        return null != mPrimitiveTypeValue;
    }

    public VehicleUserType getVehicleUserType() {
        return mVehicleUserType;
    }

    public boolean hasVehicleUserType() {
        return null != mVehicleUserType;
    }
}
