// Stand-in for com.vwif.osal.IModelSerializer (OSAL model library): writes a model in its binary form (byte[]).
package com.vwif.osal;

public interface IModelSerializer {

    Object serialize(Object model) throws SerializerException;
}
