package viwi.apnmanagement.v1_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.apnmanagement.v1_0.models.ApnObject;

public class ApnObjectJsonConverter extends ViwiJsonConverter<ApnObject> {

    public ApnObjectJsonConverter() {
        super(ApnObject.class);
    }
}
