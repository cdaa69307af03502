package viwi.common.v1_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.common.v1_0.models.ResponseSubscribeObject;

public class ResponseSubscribeObjectJsonConverter extends ViwiJsonConverter<ResponseSubscribeObject> {

    public ResponseSubscribeObjectJsonConverter() {
        super(ResponseSubscribeObject.class);
    }
}
