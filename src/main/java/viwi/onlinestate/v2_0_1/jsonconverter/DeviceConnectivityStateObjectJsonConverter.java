package viwi.onlinestate.v2_0_1.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.onlinestate.v2_0_1.models.DeviceConnectivityStateObject;

public class DeviceConnectivityStateObjectJsonConverter extends ViwiJsonConverter<DeviceConnectivityStateObject> {

    public DeviceConnectivityStateObjectJsonConverter() {
        super(DeviceConnectivityStateObject.class);
    }
}
