package viwi.common.v1_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.common.v1_0.models.SubscribeObject;

public class SubscribeObjectJsonConverter extends ViwiJsonConverter<SubscribeObject> {

    public SubscribeObjectJsonConverter() {
        super(SubscribeObject.class);
    }
}
