package viwi.onlinestate.v1_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.onlinestate.v1_0.models.NetworkProviderObject;

public class NetworkProviderObjectJsonConverter extends ViwiJsonConverter<NetworkProviderObject> {

    public NetworkProviderObjectJsonConverter() {
        super(NetworkProviderObject.class);
    }
}
