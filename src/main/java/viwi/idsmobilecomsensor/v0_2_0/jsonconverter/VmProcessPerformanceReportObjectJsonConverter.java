package viwi.idsmobilecomsensor.v0_2_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.idsmobilecomsensor.v0_2_0.models.VmProcessPerformanceReportObject;

public class VmProcessPerformanceReportObjectJsonConverter extends ViwiJsonConverter<VmProcessPerformanceReportObject> {

    public VmProcessPerformanceReportObjectJsonConverter() {
        super(VmProcessPerformanceReportObject.class);
    }
}
