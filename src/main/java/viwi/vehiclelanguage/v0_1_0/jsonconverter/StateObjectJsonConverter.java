package viwi.vehiclelanguage.v0_1_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.vehiclelanguage.v0_1_0.models.StateObject;

public class StateObjectJsonConverter extends ViwiJsonConverter<StateObject> {

    public StateObjectJsonConverter() {
        super(StateObject.class);
    }
}
