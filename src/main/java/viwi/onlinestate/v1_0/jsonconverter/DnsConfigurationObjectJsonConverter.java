package viwi.onlinestate.v1_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.onlinestate.v1_0.models.DnsConfigurationObject;

public class DnsConfigurationObjectJsonConverter extends ViwiJsonConverter<DnsConfigurationObject> {

    public DnsConfigurationObjectJsonConverter() {
        super(DnsConfigurationObject.class);
    }
}
