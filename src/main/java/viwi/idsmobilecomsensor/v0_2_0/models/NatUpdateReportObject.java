package viwi.idsmobilecomsensor.v0_2_0.models;

import viwi.common.v1_0.models.ViwiObject;

/**
 * ViWi NatUpdateReportObject (JSON model).
 */
public class NatUpdateReportObject extends ViwiObject {
}
