package viwi.privacysetup.v1_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.privacysetup.v1_0.models.PrivacyGroupObject;

public class PrivacyGroupObjectJsonConverter extends ViwiJsonConverter<PrivacyGroupObject> {

    public PrivacyGroupObjectJsonConverter() {
        super(PrivacyGroupObject.class);
    }
}
