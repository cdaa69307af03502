// Stand-in for com.vwif.osal.ParserException (OSAL model library).
package com.vwif.osal;

public class ParserException extends Exception {

    public ParserException(String message) {
        super(message);
    }
}
