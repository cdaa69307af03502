package viwi.chargingmanagement.extended.v0_2_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.chargingmanagement.extended.v0_2_0.models.ChargingProfileObject;

public class ChargingProfileObjectJsonConverter extends ViwiJsonConverter<ChargingProfileObject> {

    public ChargingProfileObjectJsonConverter() {
        super(ChargingProfileObject.class);
    }
}
