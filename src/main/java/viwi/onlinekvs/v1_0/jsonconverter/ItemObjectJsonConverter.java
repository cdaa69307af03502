package viwi.onlinekvs.v1_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.onlinekvs.v1_0.models.ItemObject;

public class ItemObjectJsonConverter extends ViwiJsonConverter<ItemObject> {

    public ItemObjectJsonConverter() {
        super(ItemObject.class);
    }
}
