package viwi.servicemanagement.v3_0_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.servicemanagement.v3_0_0.models.HttpOperationTypeObject;

public class HttpOperationTypeObjectJsonConverter extends ViwiJsonConverter<HttpOperationTypeObject> {

    public HttpOperationTypeObjectJsonConverter() {
        super(HttpOperationTypeObject.class);
    }
}
