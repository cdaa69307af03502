package viwi.idsmobilecomsensor.v0_2_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.idsmobilecomsensor.v0_2_0.models.SmackAuditReportObject;

public class SmackAuditReportObjectJsonConverter extends ViwiJsonConverter<SmackAuditReportObject> {

    public SmackAuditReportObjectJsonConverter() {
        super(SmackAuditReportObject.class);
    }
}
