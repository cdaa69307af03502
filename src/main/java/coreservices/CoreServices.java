package coreservices;

import coreservices.pubsub.Messenger;

import mitetec.content.Context;

/**
 * Access to the core services' client objects.
 */
public class CoreServices {
    private CoreServices() {
    }

    /**
     * @return a new pub/sub messenger for the context
     */
    public static Messenger getMessenger(Context context) {
        return new Messenger(context);
    }
}
