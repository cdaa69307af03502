package viwi.maintenance.v1_0_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.maintenance.v1_0_0.models.ServiceObject;

public class ServiceObjectJsonConverter extends ViwiJsonConverter<ServiceObject> {

    public ServiceObjectJsonConverter() {
        super(ServiceObject.class);
    }
}
