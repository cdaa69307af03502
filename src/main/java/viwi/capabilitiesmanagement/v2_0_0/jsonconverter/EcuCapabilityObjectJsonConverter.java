package viwi.capabilitiesmanagement.v2_0_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.capabilitiesmanagement.v2_0_0.models.EcuCapabilityObject;

public class EcuCapabilityObjectJsonConverter extends ViwiJsonConverter<EcuCapabilityObject> {

    public EcuCapabilityObjectJsonConverter() {
        super(EcuCapabilityObject.class);
    }
}
