package viwi.idssecenforcersensor.models;

import viwi.common.v1_0.models.ViwiObject;

/**
 * ViWi AuthenticationErrorsReportsObject (JSON model).
 */
public class AuthenticationErrorsReportsObject extends ViwiObject {
}
