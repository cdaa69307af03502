/*
 * Wraps an ISupervisor implementation in an InterfaceProxy keyed by the interface's descriptor.
 */
package coreservices.misc;

import mitetec.os.InterfaceProxy;

public class SupervisorProxy extends InterfaceProxy<ISupervisor>
        implements ISupervisor {

    public SupervisorProxy(ISupervisor impl) {
        super(impl, ISupervisor.DESCRIPTOR);
    }
}
