package viwi.idssecenforcersensor.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.idssecenforcersensor.models.VttlCheckErrorsReportsObject;

public class VttlCheckErrorsReportsObjectJsonConverter extends ViwiJsonConverter<VttlCheckErrorsReportsObject> {

    public VttlCheckErrorsReportsObjectJsonConverter() {
        super(VttlCheckErrorsReportsObject.class);
    }
}
