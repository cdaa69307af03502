package viwi.servicemanagement.v1_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.servicemanagement.v1_0.models.ServiceListSyncStateObject;

public class ServiceListSyncStateObjectJsonConverter extends ViwiJsonConverter<ServiceListSyncStateObject> {

    public ServiceListSyncStateObjectJsonConverter() {
        super(ServiceListSyncStateObject.class);
    }
}
