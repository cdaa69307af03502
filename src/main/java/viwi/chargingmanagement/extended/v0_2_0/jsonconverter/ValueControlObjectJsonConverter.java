package viwi.chargingmanagement.extended.v0_2_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.chargingmanagement.extended.v0_2_0.models.ValueControlObject;

public class ValueControlObjectJsonConverter extends ViwiJsonConverter<ValueControlObject> {

    public ValueControlObjectJsonConverter() {
        super(ValueControlObject.class);
    }
}
