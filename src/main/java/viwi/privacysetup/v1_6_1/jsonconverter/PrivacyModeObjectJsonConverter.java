package viwi.privacysetup.v1_6_1.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.privacysetup.v1_6_1.models.PrivacyModeObject;

public class PrivacyModeObjectJsonConverter extends ViwiJsonConverter<PrivacyModeObject> {

    public PrivacyModeObjectJsonConverter() {
        super(PrivacyModeObject.class);
    }
}
