package viwi.backendjobs.v1_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.backendjobs.v1_0.models.OperationEntryObject;

public class OperationEntryObjectJsonConverter extends ViwiJsonConverter<OperationEntryObject> {

    public OperationEntryObjectJsonConverter() {
        super(OperationEntryObject.class);
    }
}
