package viwi.common.v1_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.common.v1_0.models.DataEventObject;

public class DataEventObjectJsonConverter extends ViwiJsonConverter<DataEventObject> {

    public DataEventObjectJsonConverter() {
        super(DataEventObject.class);
    }
}
