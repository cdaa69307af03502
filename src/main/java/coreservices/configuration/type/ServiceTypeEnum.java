/*
 * Pairs each MBB EnumServiceType with a VIWI Type and resolves a constant from either side. Both
 * lookups return null for null input or no match, with no default constant.
 */
package coreservices.configuration.type;

import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.EnumServiceType;

import viwi.servicemanagement.v1_0.models.Type;

public enum ServiceTypeEnum {
    // MBB ServiceType <> VIWI ServiceType
    APP(EnumServiceType.App, Type.APP),
    EXTERNAL(EnumServiceType.External, Type.EXTERN),
    MBB(EnumServiceType.Mbb, Type.MBB),
    MBB_ESSENTIAL(EnumServiceType.MbbEssential, Type.MBB_ESSENTIAL),
    MBB_INTERNAL(EnumServiceType.MbbInternal, Type.MBB_INTERNAL),
    VEHICLE_ONLY(EnumServiceType.VehicleOnly, Type.VEHICLE_ONLY),
    WEBAPP(EnumServiceType.WebApp, Type.WEB_APP);

    private EnumServiceType mbbValue;
    private Type viwiValue;

    private ServiceTypeEnum(EnumServiceType mbbValue, Type viwiValue) {
        this.mbbValue = mbbValue;
        this.viwiValue = viwiValue;
    }

    public EnumServiceType getMbbValue() {
        return mbbValue;
    }

    public Type getViwiValue() {
        return viwiValue;
    }

    public static ServiceTypeEnum getValueOf(EnumServiceType mbbValue) {
        if (mbbValue == null) {
            return null;
        }
        for (ServiceTypeEnum serviceTypeEnum : ServiceTypeEnum.values()) {
            // The MBB side is compared by string form, so any EnumServiceType instance whose
            // toString() matches is accepted. For example, a value printing as "WebApp" resolves
            // to WEBAPP.
            if (serviceTypeEnum.getMbbValue().toString().equals(mbbValue.toString())) {
                return serviceTypeEnum;
            }
        }
        return null;
    }

    public static ServiceTypeEnum getValueOf(Type viwiValue) {
        if (viwiValue == null) {
            return null;
        }
        for (ServiceTypeEnum serviceTypeEnum : ServiceTypeEnum.values()) {
            // The VIWI side is compared with equals rather than by string form. Every constant has
            // a non-null VIWI value, so this call cannot throw.
            if (serviceTypeEnum.getViwiValue().equals(viwiValue)) {
                return serviceTypeEnum;
            }
        }
        return null;
    }

}
