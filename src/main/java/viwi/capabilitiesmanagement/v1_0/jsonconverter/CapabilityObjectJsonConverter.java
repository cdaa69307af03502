package viwi.capabilitiesmanagement.v1_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.capabilitiesmanagement.v1_0.models.CapabilityObject;

public class CapabilityObjectJsonConverter extends ViwiJsonConverter<CapabilityObject> {

    public CapabilityObjectJsonConverter() {
        super(CapabilityObject.class);
    }
}
