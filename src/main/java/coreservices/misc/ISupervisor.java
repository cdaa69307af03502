/*
 * Marker interface with no methods; the proxy wraps implementations under DESCRIPTOR.
 */
package coreservices.misc;

import mitetec.os.IInterface;

public interface ISupervisor extends IInterface<ISupervisor> {

    static final String DESCRIPTOR = "coreservices.misc.ISupervisor";
}
