package viwi.privacysetup.v1_6_1.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.privacysetup.v1_6_1.models.PrivacyGroupObject;

public class PrivacyGroupObjectJsonConverter extends ViwiJsonConverter<PrivacyGroupObject> {

    public PrivacyGroupObjectJsonConverter() {
        super(PrivacyGroupObject.class);
    }
}
