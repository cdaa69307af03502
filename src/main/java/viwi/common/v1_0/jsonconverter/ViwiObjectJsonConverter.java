package viwi.common.v1_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.common.v1_0.models.ViwiObject;

public class ViwiObjectJsonConverter extends ViwiJsonConverter<ViwiObject> {

    public ViwiObjectJsonConverter() {
        super(ViwiObject.class);
    }
}
