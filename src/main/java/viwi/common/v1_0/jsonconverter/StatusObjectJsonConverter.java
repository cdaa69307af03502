package viwi.common.v1_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.common.v1_0.models.StatusObject;

public class StatusObjectJsonConverter extends ViwiJsonConverter<StatusObject> {

    public StatusObjectJsonConverter() {
        super(StatusObject.class);
    }
}
