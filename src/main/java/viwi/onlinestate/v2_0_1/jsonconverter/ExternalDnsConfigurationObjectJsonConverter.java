package viwi.onlinestate.v2_0_1.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.onlinestate.v2_0_1.models.ExternalDnsConfigurationObject;

public class ExternalDnsConfigurationObjectJsonConverter extends ViwiJsonConverter<ExternalDnsConfigurationObject> {

    public ExternalDnsConfigurationObjectJsonConverter() {
        super(ExternalDnsConfigurationObject.class);
    }
}
