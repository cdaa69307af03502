/*
 * Forwards IMqttService calls to a wrapped implementation through the InterfaceProxy message
 * mechanism. Each method captures its arguments in a ProxyMsg whose callImplementation runs the
 * real method on mImplementation. Calls with no result go to callInterfaceImpl. Calls that return
 * a value go to callInterfaceImplSync along with the method name, and the Object it returns is
 * cast back to the interface's return type. publishAtcMessage also wraps the caller's observer, so
 * the implementation receives a MessageObserverProxy instead of the original.
 */
package coreservices.mqtt;

import coreservices.models.MqttBroker;
import coreservices.models.MqttOperation;
import coreservices.pubsub.IMessageObserver;
import coreservices.pubsub.MessageObserverProxy;
import coreservices.pubsub.PublicationReportPubSubTopic;

import java.util.List;
import java.util.Map;

import mitetec.os.Bundle;
import mitetec.os.InterfaceProxy;

import pubsub.PubSubTopic;

public class MqttServiceProxy extends InterfaceProxy<IMqttService> implements IMqttService {
    /**
     * Constructor.
     * @param impl The implementation of the interface.
     */
    public MqttServiceProxy(IMqttService impl) {
        // Passes the implementation and the fully qualified interface name to InterfaceProxy.
        super(impl, "coreservices.mqtt.IMqttService");
    }

    @Override
    public void setMqttMessageConfig(final Map<String, MqttBroker> brokers, final List<MqttOperation> publishOps,
                                     final List<MqttOperation> subscribeOps) {
        // Parameters are final so the anonymous message can capture them; the map and lists are
        // passed on as the same references, not copies.
        InterfaceProxy.ProxyMsg msg = new ProxyMsg(this) {
            @Override
            public Void callImplementation() {
                mImplementation.setMqttMessageConfig(brokers, publishOps, subscribeOps);
                return null;
            }
        };

        // The Void result of callImplementation is discarded.
        callInterfaceImpl(msg);
    }

        @Override
        public void stopHandlers() {
            InterfaceProxy.ProxyMsg msg = new ProxyMsg(this) {
                @Override
                public Void callImplementation() {
                    mImplementation.stopHandlers();
                    return null;
                }
            };

            callInterfaceImpl(msg);
        }

    @Override
    public MqttRoute routeForPubSubTopic(final String pst) {
        // A new message is built on each call and carries only the captured pst.
        InterfaceProxy.ProxyMsg msg = new ProxyMsg(this) {
            @Override
            public MqttRoute callImplementation() {
                return mImplementation.routeForPubSubTopic(pst);
            }
        };

        // The string passed with the message is the method name; the cast must match what
        // callImplementation returns.
        return (MqttRoute)callInterfaceImplSync(msg, "routeForPubSubTopic");
    }

        @Override
        public MqttRoute routeForSubscribeTopic(final String topic) {
            // Returns one route, while routeListForSubscribeTopic below returns a list for the
            // same topic argument.
            InterfaceProxy.ProxyMsg msg = new ProxyMsg(this) {
                @Override
                public MqttRoute callImplementation() {
                    return mImplementation.routeForSubscribeTopic(topic);
                }
            };

            return (MqttRoute)callInterfaceImplSync(msg, "routeForSubscribeTopic");
        }

        @Override
        public List<MqttRoute> routeListForSubscribeTopic(final String topic) {
            InterfaceProxy.ProxyMsg msg = new ProxyMsg(this) {
                @Override
                public List<MqttRoute> callImplementation() {
                    return mImplementation.routeListForSubscribeTopic(topic);
                }
            };

            // Unchecked cast: the Object result is taken to be the List of routes that
            // routeListForSubscribeTopic returns.
            return (List<MqttRoute>)callInterfaceImplSync(msg, "routeListForSubscribeTopic");
        }

        @Override
        public MqttRoute routeForPublishTopic(final String topic) {
            InterfaceProxy.ProxyMsg msg = new ProxyMsg(this) {
                @Override
                public MqttRoute callImplementation() {
                    return mImplementation.routeForPublishTopic(topic);
                }
            };

            return (MqttRoute)callInterfaceImplSync(msg, "routeForPublishTopic");
        }

        @Override
        public List<MqttRoute> subscribeRoutes(final String brokerId, final String scope) {
            InterfaceProxy.ProxyMsg msg = new ProxyMsg(this) {
                @Override
                public List<MqttRoute> callImplementation() {
                    return mImplementation.subscribeRoutes(brokerId, scope);
                }
            };

            // Same pattern as the single-route lookups, with an unchecked List cast.
            return (List<MqttRoute>)callInterfaceImplSync(msg, "subscribeRoutes");
        }

        @Override
        public List<MqttRoute> getRoutesForMqttHandler(final String brokerId, final String scope) {
            // Forwards brokerId and scope in the same order as subscribeRoutes; only the
            // implementation tells the two lookups apart.
            InterfaceProxy.ProxyMsg msg = new ProxyMsg(this) {
                @Override
                public List<MqttRoute> callImplementation() {
                    return mImplementation.getRoutesForMqttHandler(brokerId,scope);
                }
            };

            return (List<MqttRoute>)callInterfaceImplSync(msg, "getRoutesForMqttHandler");
        }

    @Override
    public void notifyListeners(final PubSubTopic pubSubTopic, final Object obj, final Bundle metadata) {
        InterfaceProxy.ProxyMsg msg = new ProxyMsg(this) {
            @Override
            public Void callImplementation() {
                mImplementation.notifyListeners(pubSubTopic, obj, metadata);
                return null;
            }
        };

        callInterfaceImpl(msg);
    }

        @Override
        public boolean removeMqttHandler(final String key) {
            InterfaceProxy.ProxyMsg msg = new ProxyMsg(this) {
                @Override
                public Boolean callImplementation() {
                    return mImplementation.removeMqttHandler(key);
                }
            };

            // The boxed Boolean from callImplementation is unboxed to the primitive return type.
            return (Boolean) callInterfaceImplSync(msg, "removeMqttHandler");
        }

        @Override
        public void publishAtcMessage(final String serviceId, final String operationId,
                                      final Map<String, Object> message, final int publicationId,
                                      final int timeOutMs, IMessageObserver observer) {
            // The wrapper is created on the calling thread before the message is built, and the
            // implementation receives it in place of the raw observer.
            final IMessageObserver proxy = new MessageObserverProxy(observer);
            InterfaceProxy.ProxyMsg msg = new ProxyMsg(this) {
                @Override
                public Void callImplementation() {
                    // publicationId and timeOutMs are primitives captured at call time.
                    mImplementation.publishAtcMessage(serviceId, operationId, message, publicationId, timeOutMs, proxy);
                    return null;
                }
            };

            callInterfaceImpl(msg);
        }

        @Override
        public void notifyObserver(final String pubSubId, final PublicationReportPubSubTopic report) {
            InterfaceProxy.ProxyMsg msg = new ProxyMsg(this) {
                @Override
                public Void callImplementation() {
                    // Forwards the report for the given pub/sub id unchanged.
                    mImplementation.notifyObserver(pubSubId, report);
                    return null;
                }
            };

            callInterfaceImpl(msg);
        }

}
