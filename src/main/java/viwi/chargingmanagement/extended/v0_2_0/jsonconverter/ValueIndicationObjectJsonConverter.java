package viwi.chargingmanagement.extended.v0_2_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.chargingmanagement.extended.v0_2_0.models.ValueIndicationObject;

public class ValueIndicationObjectJsonConverter extends ViwiJsonConverter<ValueIndicationObject> {

    public ValueIndicationObjectJsonConverter() {
        super(ValueIndicationObject.class);
    }
}
