package viwi.servicemanagement.v1_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.servicemanagement.v1_0.models.LicenseObject;

public class LicenseObjectJsonConverter extends ViwiJsonConverter<LicenseObject> {

    public LicenseObjectJsonConverter() {
        super(LicenseObject.class);
    }
}
