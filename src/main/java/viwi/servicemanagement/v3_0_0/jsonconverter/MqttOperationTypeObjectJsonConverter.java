package viwi.servicemanagement.v3_0_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.servicemanagement.v3_0_0.models.MqttOperationTypeObject;

public class MqttOperationTypeObjectJsonConverter extends ViwiJsonConverter<MqttOperationTypeObject> {

    public MqttOperationTypeObjectJsonConverter() {
        super(MqttOperationTypeObject.class);
    }
}
