package viwi.chargingmanagement.extended.v0_2_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.chargingmanagement.extended.v0_2_0.models.NextChargingTimerObject;

public class NextChargingTimerObjectJsonConverter extends ViwiJsonConverter<NextChargingTimerObject> {

    public NextChargingTimerObjectJsonConverter() {
        super(NextChargingTimerObject.class);
    }
}
