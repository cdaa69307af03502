package viwi.chargingmanagement.core.v0_1_0.models;

import viwi.common.v1_0.models.ViwiObject;

/**
 * ViWi NotificationObject (JSON model).
 */
public class NotificationObject extends ViwiObject {
}
