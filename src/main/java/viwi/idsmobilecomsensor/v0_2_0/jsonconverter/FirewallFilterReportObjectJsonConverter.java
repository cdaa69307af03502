package viwi.idsmobilecomsensor.v0_2_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.idsmobilecomsensor.v0_2_0.models.FirewallFilterReportObject;

public class FirewallFilterReportObjectJsonConverter extends ViwiJsonConverter<FirewallFilterReportObject> {

    public FirewallFilterReportObjectJsonConverter() {
        super(FirewallFilterReportObject.class);
    }
}
