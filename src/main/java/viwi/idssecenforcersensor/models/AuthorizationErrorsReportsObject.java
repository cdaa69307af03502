package viwi.idssecenforcersensor.models;

import viwi.common.v1_0.models.ViwiObject;

/**
 * ViWi AuthorizationErrorsReportsObject (JSON model).
 */
public class AuthorizationErrorsReportsObject extends ViwiObject {
}
