package viwi.servicemanagement.v1_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.servicemanagement.v1_0.models.ServiceObject;

public class ServiceObjectJsonConverter extends ViwiJsonConverter<ServiceObject> {

    public ServiceObjectJsonConverter() {
        super(ServiceObject.class);
    }
}
