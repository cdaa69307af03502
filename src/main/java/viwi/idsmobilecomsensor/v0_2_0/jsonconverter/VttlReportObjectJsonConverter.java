package viwi.idsmobilecomsensor.v0_2_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.idsmobilecomsensor.v0_2_0.models.VttlReportObject;

public class VttlReportObjectJsonConverter extends ViwiJsonConverter<VttlReportObject> {

    public VttlReportObjectJsonConverter() {
        super(VttlReportObject.class);
    }
}
