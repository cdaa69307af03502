package viwi.idssecenforcersensor.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.idssecenforcersensor.models.AuthenticationErrorsReportsObject;

public class AuthenticationErrorsReportsObjectJsonConverter extends ViwiJsonConverter<AuthenticationErrorsReportsObject> {

    public AuthenticationErrorsReportsObjectJsonConverter() {
        super(AuthenticationErrorsReportsObject.class);
    }
}
