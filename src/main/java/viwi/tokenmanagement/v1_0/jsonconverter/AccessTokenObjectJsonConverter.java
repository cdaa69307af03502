package viwi.tokenmanagement.v1_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.tokenmanagement.v1_0.models.AccessTokenObject;

public class AccessTokenObjectJsonConverter extends ViwiJsonConverter<AccessTokenObject> {

    public AccessTokenObjectJsonConverter() {
        super(AccessTokenObject.class);
    }
}
