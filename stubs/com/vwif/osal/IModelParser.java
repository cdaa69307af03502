// Stand-in for com.vwif.osal.IModelParser (OSAL model library): parses a model from its binary form.
package com.vwif.osal;

public interface IModelParser {

    Object parse(byte[] data) throws ParserException;
}
