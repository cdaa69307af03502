package viwi.onlinestate.v1_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.onlinestate.v1_0.models.SimDataObject;

public class SimDataObjectJsonConverter extends ViwiJsonConverter<SimDataObject> {

    public SimDataObjectJsonConverter() {
        super(SimDataObject.class);
    }
}
