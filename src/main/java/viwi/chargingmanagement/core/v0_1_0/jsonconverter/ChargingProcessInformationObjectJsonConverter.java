package viwi.chargingmanagement.core.v0_1_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.chargingmanagement.core.v0_1_0.models.ChargingProcessInformationObject;

public class ChargingProcessInformationObjectJsonConverter extends ViwiJsonConverter<ChargingProcessInformationObject> {

    public ChargingProcessInformationObjectJsonConverter() {
        super(ChargingProcessInformationObject.class);
    }
}
