package viwi.common.v1_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.common.v1_0.models.ErrorEventObject;

public class ErrorEventObjectJsonConverter extends ViwiJsonConverter<ErrorEventObject> {

    public ErrorEventObjectJsonConverter() {
        super(ErrorEventObject.class);
    }
}
