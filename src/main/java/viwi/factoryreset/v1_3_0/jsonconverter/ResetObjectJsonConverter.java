package viwi.factoryreset.v1_3_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.factoryreset.v1_3_0.models.ResetObject;

public class ResetObjectJsonConverter extends ViwiJsonConverter<ResetObject> {

    public ResetObjectJsonConverter() {
        super(ResetObject.class);
    }
}
