/*
 * A remote-callable interface, identified by its DESCRIPTOR string, with one method that registers
 * an IMessageListener against a list of module names.
 */
package coreservices.pubsub;

import java.util.List;

import mitetec.os.IInterface;

public interface IServiceMangagerObserver extends IInterface<IServiceMangagerObserver> {

    String DESCRIPTOR = "coreservices.pubsub.IServiceMangagerObserver";
    void addServicesReadyObserver(List<String> modNames, IMessageListener observer);
}
