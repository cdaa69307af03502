package viwi.chargingmanagement.core.v0_1_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.chargingmanagement.core.v0_1_0.models.ValueIndicationObject;

public class ValueIndicationObjectJsonConverter extends ViwiJsonConverter<ValueIndicationObject> {

    public ValueIndicationObjectJsonConverter() {
        super(ValueIndicationObject.class);
    }
}
