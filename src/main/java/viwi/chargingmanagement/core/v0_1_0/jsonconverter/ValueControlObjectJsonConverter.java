package viwi.chargingmanagement.core.v0_1_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.chargingmanagement.core.v0_1_0.models.ValueControlObject;

public class ValueControlObjectJsonConverter extends ViwiJsonConverter<ValueControlObject> {

    public ValueControlObjectJsonConverter() {
        super(ValueControlObject.class);
    }
}
