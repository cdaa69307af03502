package viwi.idssecenforcersensor.models;

import viwi.common.v1_0.models.ViwiObject;

/**
 * ViWi TransportSecurityFailureReportsObject (JSON model).
 */
public class TransportSecurityFailureReportsObject extends ViwiObject {
}
