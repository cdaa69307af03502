package viwi.servicemanagement.v1_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.servicemanagement.v1_0.models.OperationObject;

public class OperationObjectJsonConverter extends ViwiJsonConverter<OperationObject> {

    public OperationObjectJsonConverter() {
        super(OperationObject.class);
    }
}
