// Stand-in for com.vwif.osal.SerializerException (OSAL model library).
package com.vwif.osal;

public class SerializerException extends Exception {

    public SerializerException(String message) {
        super(message);
    }
}
