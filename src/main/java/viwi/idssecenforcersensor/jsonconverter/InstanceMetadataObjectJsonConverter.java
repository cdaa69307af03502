package viwi.idssecenforcersensor.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.idssecenforcersensor.models.InstanceMetadataObject;

public class InstanceMetadataObjectJsonConverter extends ViwiJsonConverter<InstanceMetadataObject> {

    public InstanceMetadataObjectJsonConverter() {
        super(InstanceMetadataObject.class);
    }
}
