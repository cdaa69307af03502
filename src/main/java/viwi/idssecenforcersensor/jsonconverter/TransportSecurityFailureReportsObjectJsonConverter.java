package viwi.idssecenforcersensor.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.idssecenforcersensor.models.TransportSecurityFailureReportsObject;

public class TransportSecurityFailureReportsObjectJsonConverter extends ViwiJsonConverter<TransportSecurityFailureReportsObject> {

    public TransportSecurityFailureReportsObjectJsonConverter() {
        super(TransportSecurityFailureReportsObject.class);
    }
}
