package viwi.cdn.v0_2_0.models;

import viwi.common.v1_0.models.ViwiObject;

/**
 * ViWi CertificateObject (JSON model).
 */
public class CertificateObject extends ViwiObject {
}
