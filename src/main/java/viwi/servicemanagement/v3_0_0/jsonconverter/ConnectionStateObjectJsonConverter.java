package viwi.servicemanagement.v3_0_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.servicemanagement.v3_0_0.models.ConnectionStateObject;

public class ConnectionStateObjectJsonConverter extends ViwiJsonConverter<ConnectionStateObject> {

    public ConnectionStateObjectJsonConverter() {
        super(ConnectionStateObject.class);
    }
}
