package viwi.chargingmanagement.extended.v0_2_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.chargingmanagement.extended.v0_2_0.models.SettingObject;

public class SettingObjectJsonConverter extends ViwiJsonConverter<SettingObject> {

    public SettingObjectJsonConverter() {
        super(SettingObject.class);
    }
}
