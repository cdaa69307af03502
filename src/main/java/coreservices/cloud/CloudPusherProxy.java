package coreservices.cloud;

import coreservices.cloud.config.CloudPusherMessageConfigUrlItem;
import coreservices.cloud.config.MessageQueueConfig;

import java.util.List;

import mitetec.os.Bundle;
import mitetec.os.InterfaceProxy;

public class CloudPusherProxy extends InterfaceProxy<ICloudPusher> implements ICloudPusher {
    public CloudPusherProxy(final ICloudPusher implementation) {
        // The descriptor string passed to the base class is the fully qualified name of
        // ICloudPusher.
        super(implementation, "coreservices.cloud.ICloudPusher");
    }

    /**
     * Notifies the listeners in the provided channel about a specific event or
     * request.
     *
     * @param channel PubSubChannel or message queue
     * @param id The requested operation or the occurred event.
     * @param message The event to be send to the listeners
     * @param metadata The annotated metadata as bundleData
     */
    @Override
    public void notifyListeners(final String channel, final String id, final Object message, final Bundle metadata) {
        // Each call is wrapped in a ProxyMsg whose callImplementation forwards to mImplementation
        // with the same arguments.
        ProxyMsg msg = new ProxyMsg() {
            @Override
            public Void callImplementation() {
                mImplementation.notifyListeners(channel, id, message, metadata);
                return null;
            }
        };
        callInterfaceImpl(msg);
    }

    /**
     * Notifies the listeners about a specific event or request.
     *
     * @param channel PubSubChannel or message queue
     * @param id The requested operation or the occurred event.
     * @param message The event to be send to the listeners
     */
    @Override
    public void notifyListeners(final String channel, final String id, final Object message) {
        ProxyMsg msg = new ProxyMsg() {
            @Override
            public Void callImplementation() {
                mImplementation.notifyListeners(channel, id, message);
                return null;
            }
        };
        callInterfaceImpl(msg);
    }

    @Override
    public void setHttpMessageConfig(final List<CloudPusherMessageConfigUrlItem> config, final String connectionPassword) {
        ProxyMsg msg = new ProxyMsg() {
            @Override
            public Void callImplementation() {
                mImplementation.setHttpMessageConfig(config, connectionPassword);
                return null;
            }
        };
        callInterfaceImpl(msg);
    }

    /**
     * @return the message queue configuration
     */
    @Override
    public MessageQueueConfig getMsgQueueConfig() {
        // This is the only method here that returns a value, so it goes through
        // callInterfaceImplSync and casts the Object result back to MessageQueueConfig.
        ProxyMsg msg = new ProxyMsg() {
            @Override
            public MessageQueueConfig callImplementation() {
                return mImplementation.getMsgQueueConfig();
            }
        };
        return (MessageQueueConfig) callInterfaceImplSync(msg, "getMsgQueueConfig");
    }

}
