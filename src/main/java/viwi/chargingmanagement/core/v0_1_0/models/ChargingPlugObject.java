package viwi.chargingmanagement.core.v0_1_0.models;

import viwi.common.v1_0.models.ViwiObject;

/**
 * ViWi ChargingPlugObject (JSON model).
 */
public class ChargingPlugObject extends ViwiObject {
}
