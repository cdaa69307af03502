package viwi.chargingmanagement.extended.v0_2_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.chargingmanagement.extended.v0_2_0.models.PreferredChargingTimeObject;

public class PreferredChargingTimeObjectJsonConverter extends ViwiJsonConverter<PreferredChargingTimeObject> {

    public PreferredChargingTimeObjectJsonConverter() {
        super(PreferredChargingTimeObject.class);
    }
}
