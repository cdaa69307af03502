package viwi.chargingmanagement.core.v0_1_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.chargingmanagement.core.v0_1_0.models.ImmediateChargingOptionObject;

public class ImmediateChargingOptionObjectJsonConverter extends ViwiJsonConverter<ImmediateChargingOptionObject> {

    public ImmediateChargingOptionObjectJsonConverter() {
        super(ImmediateChargingOptionObject.class);
    }
}
