package viwi.chargingmanagement.extended.v0_2_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.chargingmanagement.extended.v0_2_0.models.ChargingTimerObject;

public class ChargingTimerObjectJsonConverter extends ViwiJsonConverter<ChargingTimerObject> {

    public ChargingTimerObjectJsonConverter() {
        super(ChargingTimerObject.class);
    }
}
