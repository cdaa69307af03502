package viwi.maintenance.v1_0_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.maintenance.v1_0_0.models.ValueIndicationObject;

public class ValueIndicationObjectJsonConverter extends ViwiJsonConverter<ValueIndicationObject> {

    public ValueIndicationObjectJsonConverter() {
        super(ValueIndicationObject.class);
    }
}
