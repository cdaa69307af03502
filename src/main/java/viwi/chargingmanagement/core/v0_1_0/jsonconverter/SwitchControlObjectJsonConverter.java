package viwi.chargingmanagement.core.v0_1_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.chargingmanagement.core.v0_1_0.models.SwitchControlObject;

public class SwitchControlObjectJsonConverter extends ViwiJsonConverter<SwitchControlObject> {

    public SwitchControlObjectJsonConverter() {
        super(SwitchControlObject.class);
    }
}
