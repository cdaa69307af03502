/*
 * Mirrors TTBUNCONCTNotifyCustomerDataplanJobV1.StatusType as a local enum, with each constant
 * holding its external counterpart. Lookups find a constant by comparing the toString() of the
 * stored external value with the given value or string.
 */
package coreservices.configuration.type;

import domain.backend.proto.TTBUNCONCTNotifyCustomerDataplanJobV1;

public enum DataPlanStatusEnum {
    UNKNOWN(TTBUNCONCTNotifyCustomerDataplanJobV1.StatusType.STATUS_TYPE_UNKNOWN),
    LOW_DATA_BALANCE(TTBUNCONCTNotifyCustomerDataplanJobV1.StatusType.STATUS_TYPE_LOW_DATA_BALANCE),
    TIME_IS_EXPIRING(TTBUNCONCTNotifyCustomerDataplanJobV1.StatusType.STATUS_TYPE_TIME_IS_EXPIRING),
    NO_DATA_BALANCE(TTBUNCONCTNotifyCustomerDataplanJobV1.StatusType.STATUS_TYPE_NO_DATA_BALANCE),
    TIME_EXPIRED(TTBUNCONCTNotifyCustomerDataplanJobV1.StatusType.STATUS_TYPE_TIME_EXPIRED),
    OUT_OF_REGION(TTBUNCONCTNotifyCustomerDataplanJobV1.StatusType.STATUS_TYPE_OUT_OF_REGION),
    NOT_CONFIGURED(TTBUNCONCTNotifyCustomerDataplanJobV1.StatusType.STATUS_TYPE_NOT_CONFIGURED),
    OK(TTBUNCONCTNotifyCustomerDataplanJobV1.StatusType.STATUS_TYPE_OK);

    private TTBUNCONCTNotifyCustomerDataplanJobV1.StatusType externalStatusType;

    DataPlanStatusEnum(TTBUNCONCTNotifyCustomerDataplanJobV1.StatusType externalStatusTypeValue) {
        externalStatusType = externalStatusTypeValue;
    }

    private TTBUNCONCTNotifyCustomerDataplanJobV1.StatusType getExternalStatusType() {
        return externalStatusType;
    }

    public static DataPlanStatusEnum fromExternalStatusType(TTBUNCONCTNotifyCustomerDataplanJobV1.StatusType value) {
        // A null value throws NullPointerException here, because toString() runs before the null
        // check in fromString.
        return fromString(value.toString());
    }

    public static DataPlanStatusEnum fromString(String value) {
        DataPlanStatusEnum dataPlanStatusFromValue = null;
        if (value != null) {
            // The loop has no break, so if two constants' external values printed alike, the last
            // one would win. A null value or a string that matches nothing returns null.
            for (DataPlanStatusEnum dataPlanStatus : values()) {
                if (dataPlanStatus.getExternalStatusType().toString().equals(value)) {
                    dataPlanStatusFromValue = dataPlanStatus;
                }
            }
        }
        return dataPlanStatusFromValue;
    }
}
