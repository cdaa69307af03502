package viwi.idsmobilecomsensor.v0_2_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.idsmobilecomsensor.v0_2_0.models.SmsLogReportObject;

public class SmsLogReportObjectJsonConverter extends ViwiJsonConverter<SmsLogReportObject> {

    public SmsLogReportObjectJsonConverter() {
        super(SmsLogReportObject.class);
    }
}
