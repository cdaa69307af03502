package viwi.chargingmanagement.extended.v0_2_0.models;

import viwi.common.v1_0.models.ViwiObject;

/**
 * ViWi PreferredChargingTimeObject (JSON model).
 */
public class PreferredChargingTimeObject extends ViwiObject {
}
