package viwi.onlinestate.v1_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.onlinestate.v1_0.models.ModemDeviceObject;

public class ModemDeviceObjectJsonConverter extends ViwiJsonConverter<ModemDeviceObject> {

    public ModemDeviceObjectJsonConverter() {
        super(ModemDeviceObject.class);
    }
}
