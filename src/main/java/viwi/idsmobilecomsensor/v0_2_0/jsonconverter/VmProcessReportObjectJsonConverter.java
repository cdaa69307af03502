package viwi.idsmobilecomsensor.v0_2_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.idsmobilecomsensor.v0_2_0.models.VmProcessReportObject;

public class VmProcessReportObjectJsonConverter extends ViwiJsonConverter<VmProcessReportObject> {

    public VmProcessReportObjectJsonConverter() {
        super(VmProcessReportObject.class);
    }
}
