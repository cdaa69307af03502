package viwi.idsmobilecomsensor.v0_2_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.idsmobilecomsensor.v0_2_0.models.NatUpdateReportObject;

public class NatUpdateReportObjectJsonConverter extends ViwiJsonConverter<NatUpdateReportObject> {

    public NatUpdateReportObjectJsonConverter() {
        super(NatUpdateReportObject.class);
    }
}
