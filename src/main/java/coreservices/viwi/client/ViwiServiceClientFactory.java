/*
 * Keeps one ViwiServiceClient per service definition. A client is created on the first request for
 * any resource of that service, given a retry delay of 500 ms and a retry amount of 4, started,
 * and then cached. stopAllViwiServiceClients stops each client and empties the map, so a later
 * request builds and starts a new client. setLooper should be called before the first request,
 * because each new client takes the looper held at that time.
 */
package coreservices.viwi.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import mitetec.os.Looper;
import mitetec.util.Log;

import viwi.ViwiServiceDefinition;
import viwi.common.v1_0.ViwiResource;

public class ViwiServiceClientFactory {
    private static final String LOG_TAG = ViwiServiceClientFactory.class.getSimpleName();

    /**
     * Passed to every new client as its HTTP request retry delay in milliseconds; the constant
     * below is the retry amount.
     */
    private static final int T_CONNECTSERVICE_RETRY = 500; // ms
    private static final int N_CONNECTSERVICE_RETRY = 4;
    private Looper mLooper; 

    private final Map<ViwiServiceDefinition, ViwiServiceClient> clientMap;
    private static ViwiServiceClientFactory sInstance = null;

    private ViwiServiceClientFactory() {
        // private constructor
        clientMap = new HashMap<>();
    }

    public static ViwiServiceClientFactory getInstance() {
        if (sInstance == null) {
            sInstance = new ViwiServiceClientFactory();
        }
        return sInstance;

    }

    public void setLooper(Looper looper) {
      mLooper = looper;
    }

    public ViwiServiceClient getViwiServiceClient(ViwiResource resource) {

        // The resource must not be null; resources that share a service definition get the same
        // client.
        ViwiServiceDefinition viwiServiceDefinition = resource.getServiceDefinition();
        ViwiServiceClient viwiServiceClient = clientMap.get(viwiServiceDefinition);

        if (viwiServiceClient == null) {
            viwiServiceClient = new ViwiServiceClient(viwiServiceDefinition, mLooper);
            viwiServiceClient.setHttpRequestRetryDelay(T_CONNECTSERVICE_RETRY);
            viwiServiceClient.setHttpRequestRetryAmount(N_CONNECTSERVICE_RETRY);
            // The client is started before it is cached, so every client returned from the map has
            // already been started.
            viwiServiceClient.startServiceClient();

            clientMap.put(viwiServiceDefinition, viwiServiceClient);
        }

        return viwiServiceClient;
    }

    public void stopAllViwiServiceClients() {
        Log.d(LOG_TAG, "Stop all ViwiServiceClients, count = " + clientMap.size());
        Iterator<Map.Entry<ViwiServiceDefinition, ViwiServiceClient>> it = clientMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<ViwiServiceDefinition, ViwiServiceClient> pair = it.next();
            ViwiServiceClient client = pair.getValue();
            client.stopServiceClient();
            it.remove(); // avoids a ConcurrentModificationException
        }
    }

}
