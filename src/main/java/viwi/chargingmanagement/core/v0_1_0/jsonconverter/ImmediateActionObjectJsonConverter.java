package viwi.chargingmanagement.core.v0_1_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.chargingmanagement.core.v0_1_0.models.ImmediateActionObject;

public class ImmediateActionObjectJsonConverter extends ViwiJsonConverter<ImmediateActionObject> {

    public ImmediateActionObjectJsonConverter() {
        super(ImmediateActionObject.class);
    }
}
