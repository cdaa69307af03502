package viwi.idsmobilecomsensor.v0_2_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.idsmobilecomsensor.v0_2_0.models.OsLogReportObject;

public class OsLogReportObjectJsonConverter extends ViwiJsonConverter<OsLogReportObject> {

    public OsLogReportObjectJsonConverter() {
        super(OsLogReportObject.class);
    }
}
