/*
 * An IOException subtype carrying only a message, set through its single constructor.
 */
package vwif.vehicle.services.val;

import java.io.IOException;

@SuppressWarnings("serial")
public class ApplicationErrorException extends IOException {

    public ApplicationErrorException(String sMsg) {
        super(sMsg);
    }
}
