package viwi.chargingmanagement.extended.v0_2_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.chargingmanagement.extended.v0_2_0.models.SwitchControlObject;

public class SwitchControlObjectJsonConverter extends ViwiJsonConverter<SwitchControlObject> {

    public SwitchControlObjectJsonConverter() {
        super(SwitchControlObject.class);
    }
}
