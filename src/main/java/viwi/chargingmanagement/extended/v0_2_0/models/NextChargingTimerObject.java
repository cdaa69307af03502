package viwi.chargingmanagement.extended.v0_2_0.models;

import viwi.common.v1_0.models.ViwiObject;

/**
 * ViWi NextChargingTimerObject (JSON model).
 */
public class NextChargingTimerObject extends ViwiObject {
}
