package viwi.cdn.v0_2_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.cdn.v0_2_0.models.CertificateObject;

public class CertificateObjectJsonConverter extends ViwiJsonConverter<CertificateObject> {

    public CertificateObjectJsonConverter() {
        super(CertificateObject.class);
    }
}
