/*
 * Declares the key value store service's operations: reading values and resources, forwarding item
 * maps with an optional result handler, subscribing observers and keeping a subscription list;
 * DESCRIPTOR is the interface name that KeyValueServiceProxy passes to its base class.
 */
package coreservices.keyvaluestore;

import java.util.Map;
import java.util.Observer;

import mitetec.os.IInterface;

/**
 * The abstract interface implemented by the Key Value Store Service.
 *
 */
public interface IKeyValueService extends IInterface<IKeyValueService> {
    public static final String DESCRIPTOR = "coreservices.keyvaluestore.IKeyValueService";

    Map<String, Object> obtainValue(String key);

    Map<String, Object> obtainResource(String keyname, String owner, String upToDate);

    Map<String, Object> forwardValue(Map<String, Object> itemObjectMap, KeyValueStoreRequestResultHandler kvsRequestResultHandler);

    Map<String, Object> forwardResource(Map<String, Object> itemObjectMap);

    Map<String, Object> subscribe(String key, Observer observer);

    public void addToSubscriptionList(String name);

    public void removeFromSubscriptionList(String key);

    public void deleteObserver(Observer observer);

}
