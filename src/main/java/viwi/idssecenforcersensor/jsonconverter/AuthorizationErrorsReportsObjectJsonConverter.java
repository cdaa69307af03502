package viwi.idssecenforcersensor.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.idssecenforcersensor.models.AuthorizationErrorsReportsObject;

public class AuthorizationErrorsReportsObjectJsonConverter extends ViwiJsonConverter<AuthorizationErrorsReportsObject> {

    public AuthorizationErrorsReportsObjectJsonConverter() {
        super(AuthorizationErrorsReportsObject.class);
    }
}
