package viwi.idssecenforcersensor.models;

import viwi.common.v1_0.models.ViwiObject;

/**
 * ViWi VttlCheckErrorsReportsObject (JSON model).
 */
public class VttlCheckErrorsReportsObject extends ViwiObject {
}
