package viwi.vehiclelanguage.v0_1_0.models;

import viwi.common.v1_0.models.ViwiObject;

/**
 * ViWi StateObject (JSON model).
 */
public class StateObject extends ViwiObject {
}
