package viwi.chargingmanagement.extended.v0_2_0.models;

import viwi.common.v1_0.models.ViwiObject;

/**
 * ViWi SettingObject (JSON model).
 */
public class SettingObject extends ViwiObject {
}
