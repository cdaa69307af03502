package viwi.idsmobilecomsensor.v0_2_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.idsmobilecomsensor.v0_2_0.models.ApnConfigurationChangeReportObject;

public class ApnConfigurationChangeReportObjectJsonConverter extends ViwiJsonConverter<ApnConfigurationChangeReportObject> {

    public ApnConfigurationChangeReportObjectJsonConverter() {
        super(ApnConfigurationChangeReportObject.class);
    }
}
