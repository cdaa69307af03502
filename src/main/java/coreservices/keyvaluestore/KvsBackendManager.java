/*
 * Base for the key value store service's backend interfaces, holding the
 * KeyValueStoreManagerService that each implementation receives at construction. Subclasses supply
 * publish-subscribe subscription, the per-item outcome reports, GET and POST requests, the VIN and
 * an availability switch.
 */
package coreservices.keyvaluestore;

/**
 * KVS service has several interfaces towards backend. This abstract class should
 * be implemented by all these interfaces.
 *
 */
public abstract class KvsBackendManager {

    protected final KeyValueStoreManagerService mKvsService;

    KvsBackendManager(KeyValueStoreManagerService kvsService) {
        mKvsService = kvsService;
    }

    abstract void subscribeToPubSub();

    abstract void unsubscribeFromPubSub();

    abstract void reportOkToBackend(KvsItemObject itemObj);

    abstract void reportWrongUser(KvsItemObject itemObj);

    abstract void reportNoViWiSubscriber(KvsItemObject itemObj);

    abstract void reportDiscardedOldTime(KvsItemObject itemObj);

    abstract void reportDiscaredSameTime(KvsItemObject itemObj);

    abstract void reportDiscardedSameSameTimeAndDevice(KvsItemObject itemObj);

    abstract void getRequest(KvsItemObject itemObj, String userService);

    /**
     * The result handler is handed over with the item; the boolean return is separate from
     * whatever the handler later receives.
     */
    abstract boolean postItem(KvsItemObject itemObj, String userService, String extra, KeyValueStoreRequestResultHandler postRequestResultHandle);

    abstract String getVin();

    abstract void setIaaAvailability(boolean available);
}
