package viwi.common.v1_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.common.v1_0.models.ResponseObject;

public class ResponseObjectJsonConverter extends ViwiJsonConverter<ResponseObject> {

    public ResponseObjectJsonConverter() {
        super(ResponseObject.class);
    }
}
