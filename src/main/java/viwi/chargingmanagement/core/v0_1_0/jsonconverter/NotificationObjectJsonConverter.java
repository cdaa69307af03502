package viwi.chargingmanagement.core.v0_1_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.chargingmanagement.core.v0_1_0.models.NotificationObject;

public class NotificationObjectJsonConverter extends ViwiJsonConverter<NotificationObject> {

    public NotificationObjectJsonConverter() {
        super(NotificationObject.class);
    }
}
