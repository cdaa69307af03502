package viwi.chargingmanagement.core.v0_1_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.chargingmanagement.core.v0_1_0.models.ChargingPlugObject;

public class ChargingPlugObjectJsonConverter extends ViwiJsonConverter<ChargingPlugObject> {

    public ChargingPlugObjectJsonConverter() {
        super(ChargingPlugObject.class);
    }
}
