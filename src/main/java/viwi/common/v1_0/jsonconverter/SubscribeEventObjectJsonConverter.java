package viwi.common.v1_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.common.v1_0.models.SubscribeEventObject;

public class SubscribeEventObjectJsonConverter extends ViwiJsonConverter<SubscribeEventObject> {

    public SubscribeEventObjectJsonConverter() {
        super(SubscribeEventObject.class);
    }
}
