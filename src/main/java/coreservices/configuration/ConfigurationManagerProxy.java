/*
 * Exposes the configuration manager interface by forwarding each call to the
 * IConfigurationManagerIntern implementation given to the constructor. Most methods wrap the call
 * in an anonymous ProxyMsg whose callImplementation casts mImplementation to
 * IConfigurationManagerIntern and invokes the same method with the captured arguments. Methods
 * that return a value hand the message to callInterfaceImplSync together with their own name,
 * while void methods pass it to callInterfaceImpl and return nothing. Listener registrations first
 * wrap the caller's listener in a matching listener proxy, and the three subscription methods skip
 * ProxyMsg and call mImplementation directly.
 */
package coreservices.configuration;

import coreservices.configuration.type.PrivacyGroupEnum;
import coreservices.diagnostics.ConnectionSteps;
import coreservices.models.BackendTransaction;
import coreservices.models.OnlineServiceListModel;

import java.io.FileWriter;
import java.io.Reader;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import mitetec.os.InterfaceProxy;
import mitetec.os.RemoteException;

import pubsub.PubSubTopic;

public class ConfigurationManagerProxy extends InterfaceProxy<IConfigurationManager> implements IConfigurationManagerIntern {

    /**
     * The implementation must be an IConfigurationManagerIntern because every ProxyMsg below casts
     * mImplementation back to that type; the string passed with it is the fully qualified name of
     * the IConfigurationManager interface.
     */
    public ConfigurationManagerProxy(final IConfigurationManagerIntern implementation) {
        super(implementation, "coreservices.configuration.IConfigurationManager");
    }

    @Override
    public Vehicle getVehicle() {
        ProxyMsg<Vehicle> msg = new ProxyMsg<Vehicle>(this) {
            @Override
            public Vehicle callImplementation() {
                // The cast is what reaches the internal interface's methods, and it relies on the
                // constructor accepting only an IConfigurationManagerIntern.
                return ((IConfigurationManagerIntern)mImplementation).getVehicle();
            }
        };
        // The second argument is the enclosing method's own name, and every synchronous call in
        // this class follows that pattern, so keep the string in step when renaming a method.
        return callInterfaceImplSync(msg, "getVehicle");
    }
    
    @Override
    public String getConfiguration(String id) {
        // The anonymous ProxyMsg captures id, so like every parameter used inside
        // callImplementation it must stay final or effectively final; reassigning it in the method
        // body would stop the class compiling.
        ProxyMsg<String> msg = new ProxyMsg<String>(this) {
            @Override
            public String callImplementation() {
                return ((IConfigurationManagerIntern)mImplementation).getConfiguration(id);
            }
        };
        // IConfigurationManagerIntern gives getConfiguration no default body, so the result always
        // comes from the implementation's own code; the interface names this parameter key.
        return callInterfaceImplSync(msg, "getConfiguration");
    }

    @Override
    public void addConfigurationListener(IConfigurationListener listener) {
        // The wrapping happens before the message is built, so the implementation registers the
        // ConfigurationListenerProxy rather than the caller's object.
        ConfigurationListenerProxy proxy = new ConfigurationListenerProxy(listener);
        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                ((IConfigurationManagerIntern)mImplementation).addConfigurationListener(proxy);
                return null;
            }
        };
        // callInterfaceImpl gives no result back here, so the caller gets no value telling whether
        // registration happened.
        callInterfaceImpl(msg);
    }

    @Override
    public void removeConfigurationListener(IConfigurationListener listener) {
        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                ((IConfigurationManagerIntern)mImplementation).removeConfigurationListener(listener);
                return null;
            }
        };
        callInterfaceImpl(msg);
    }

    /**
     * writeHostNametoWhiteList, sendHostNameToCaiman and removeHostNameFromWhiteList have empty
     * default bodies in IConfigurationManagerIntern, so these forwards have no effect unless the
     * implementation overrides them.
     */
    @Override
    public void writeHostNametoWhiteList(String url, String id) {
        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                ((IConfigurationManagerIntern)mImplementation).writeHostNametoWhiteList(url, id);
                return null;
            }
        };
        callInterfaceImpl(msg);
    }

    @Override
    public void sendHostNameToCaiman(String url) {
        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                ((IConfigurationManagerIntern)mImplementation).sendHostNameToCaiman(url);
                return null;
            }
        };
        callInterfaceImpl(msg);
    }

    @Override
    public void removeHostNameFromWhiteList(String id) {
        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                ((IConfigurationManagerIntern)mImplementation).removeHostNameFromWhiteList(id);
                return null;
            }
        };
        callInterfaceImpl(msg);
    }

    /**
     * Despite the get prefix this returns void; the interface describes it as triggering a request
     * to the backend, and its default body is empty.
     */
    @Override
    public void getServiceListFromBackend() {
        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                ((IConfigurationManagerIntern)mImplementation).getServiceListFromBackend();
                return null;
            }
        };
        callInterfaceImpl(msg);
    }

    @Override
    public void putInstalledBaseToBackend() {
        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                ((IConfigurationManagerIntern)mImplementation).putInstalledBaseToBackend();
                return null;
            }
        };
        callInterfaceImpl(msg);
    }
    
    @Override
    public void notifyCapabilitiesChanged() {
        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                ((IConfigurationManagerIntern)mImplementation).notifyCapabilitiesChanged();
                return null;
            }
        };
        callInterfaceImpl(msg);
    }

    /**
     * The interface default returns a new empty HashMap, so an implementation that keeps it yields
     * an empty map here rather than null.
     */
    @Override
    public Map<String, OnlineServiceListModel> getActiveServiceList() {
        ProxyMsg<Map<String, OnlineServiceListModel>> msg = new ProxyMsg<Map<String, OnlineServiceListModel>>(this) {
            @Override
            public Map<String, OnlineServiceListModel> callImplementation() {
                return ((IConfigurationManagerIntern)mImplementation).getActiveServiceList();
            }
        };
        return callInterfaceImplSync(msg, "getActiveServiceList");
    }

    @Override
    public void saveConnectionSteps(ConnectionSteps updatedStep,int status, boolean isSuccess) {
        // The step, status and success flag are captured as given and forwarded in the same order.
        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                ((IConfigurationManagerIntern)mImplementation).saveConnectionSteps(updatedStep,status,isSuccess);
                return null;
	        }
        };
        callInterfaceImpl(msg);
    }

    /**
     * The Boolean from callInterfaceImplSync is unboxed into the primitive return, so the
     * synchronous call must produce a non-null value; the interface default answers false.
     */
    @Override
    public boolean setEnabledPrivacyGroups(EnumSet<PrivacyGroupEnum> privacyGroupSettings) {
        ProxyMsg<Boolean> msg = new ProxyMsg<Boolean>(this) {
            @Override
            public Boolean callImplementation() {
                return ((IConfigurationManagerIntern)mImplementation).setEnabledPrivacyGroups(privacyGroupSettings);
            }
        };
        return callInterfaceImplSync(msg, "setEnabledPrivacyGroups");
    }

    /**
     * As with setEnabledPrivacyGroups, the Boolean result is unboxed, and an implementation
     * keeping the interface default returns false for every service.
     */
    @Override
    public boolean setServiceState(String serviceId, String diagAddr, boolean state) {
        ProxyMsg<Boolean> msg = new ProxyMsg<Boolean>(this) {
            @Override
            public Boolean callImplementation() {
                return ((IConfigurationManagerIntern)mImplementation).setServiceState(serviceId, diagAddr, state);
            }
        };
        return callInterfaceImplSync(msg, "setServiceState");
    }
    
    /**
     * Unlike getActiveServiceList, the interface default here returns null, so callers must be
     * ready for a null set.
     */
    @Override
    public EnumSet<PrivacyGroupEnum> getEnabledPrivacyGroups() {
        ProxyMsg<EnumSet<PrivacyGroupEnum>> msg = new ProxyMsg<EnumSet<PrivacyGroupEnum>>(this) {
            @Override
            public EnumSet<PrivacyGroupEnum> callImplementation() {
                return ((IConfigurationManagerIntern)mImplementation).getEnabledPrivacyGroups();
            }
        };
        return callInterfaceImplSync(msg, "getEnabledPrivacyGroups");
    }

    /**
     * Subscription calls go to mImplementation without a ProxyMsg or the cast; only the listener
     * is wrapped, in a SubscriptionListenerProxy.
     */
    @Override
    public void addSubscriptionListener(OnlineServiceId onlineService, ISubscriptionListener listener) {
        SubscriptionListenerProxy proxy = new SubscriptionListenerProxy(listener);
        mImplementation.addSubscriptionListener(onlineService, proxy);
    }

    @Override
    public void removeSubscriptionListener(OnlineServiceId onlineService, ISubscriptionListener listener) {
        // A RemoteException thrown by the implementation is caught and dropped, so the caller sees
        // a normal return in that case too.
        try {
            mImplementation.removeSubscriptionListener(onlineService, listener);
        } catch (RemoteException e) {
        }
    }

    @Override
    public Subscription getSubscription(OnlineServiceId onlineService) {
        // The Subscription is returned exactly as the implementation gives it, with no message
        // wrapping.
        return mImplementation.getSubscription(onlineService);
    }

    @Override
    public boolean getPrivacyGroupSetting(PrivacyGroup privacyGroup) {
        ProxyMsg<Boolean> msg = new ProxyMsg<Boolean>(this) {
            @Override
            public Boolean callImplementation() {
                return ((IConfigurationManagerIntern)mImplementation).getPrivacyGroupSetting(privacyGroup);
            }
        };
        return callInterfaceImplSync(msg, "getPrivacyGroupSetting");
    }

    @Override
    public PubSubTopicState getState(final PubSubTopic pubSubTopic) {
        ProxyMsg<PubSubTopicState> msg = new ProxyMsg<PubSubTopicState>(this) {
            @Override
            public PubSubTopicState callImplementation() {
                return ((IConfigurationManagerIntern)mImplementation).getState(pubSubTopic);
            }
        };
        return callInterfaceImplSync(msg, "getState");
    }

    @Override
    public void addStateListener(IPubSubTopicStateListener listener, Set<PubSubTopic> pubSubTopics) {
        // Only the listener is wrapped; the same Set object of topics is passed on to the
        // implementation.
        PubSubTopicStateListenerProxy proxy = new PubSubTopicStateListenerProxy(listener);
        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                ((IConfigurationManagerIntern)mImplementation).addStateListener(proxy, pubSubTopics);
                return null;
            }
        };
        callInterfaceImpl(msg);
    }

    @Override
    public void removeStateListener(IPubSubTopicStateListener listener) {
        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                ((IConfigurationManagerIntern)mImplementation).removeStateListener(listener);
                return null;
            }
        };
        callInterfaceImpl(msg);
    }

    /**
     * The FileWriter is passed through unchanged; this proxy neither flushes nor closes it.
     */
    @Override
    public boolean serializeModel(final Object osamModel, final FileWriter output,final String rootTag) {
        ProxyMsg<Boolean> msg = new ProxyMsg<Boolean>(this) {
            @Override
            public Boolean callImplementation() {
                return ((IConfigurationManagerIntern) mImplementation).serializeModel(osamModel, output, rootTag);
            }
        };
        return callInterfaceImplSync(msg, "serializeModel");
    }

    /**
     * The result is typed as Object, so callers cast it to the class they passed as modelClass.
     */
    @Override
    public Object parseModel(final Reader input,final Class modelClass,final String rootTag) {
        ProxyMsg<Object> msg = new ProxyMsg<Object>(this) {
            @Override
            public Object callImplementation() {
                return ((IConfigurationManagerIntern) mImplementation).parseModel(input,modelClass,rootTag);
            }
        };
        return callInterfaceImplSync(msg, "parseModel");
    }

    @Override
    public void confirmLicenseExpiryWarning(String serviceId, String licenseId) {
        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                ((IConfigurationManagerIntern)mImplementation).confirmLicenseExpiryWarning(serviceId, licenseId);
                return null;
            }
        };
        callInterfaceImpl(msg);
    }

    /**
     * getPubSubIdForOperationId has no default in IConfigurationManagerIntern, so the returned id
     * always comes from the implementation.
     */
    @Override
    public String getPubSubIdForOperationId(String diagnosisAddress, String serviceId, String operationId) {
        ProxyMsg<String> msg = new ProxyMsg<String>(this) {
            @Override
            public String callImplementation() {
                return ((IConfigurationManagerIntern)mImplementation).getPubSubIdForOperationId(diagnosisAddress, serviceId, operationId);
            }
        };
        return callInterfaceImplSync(msg, "getPubSubIdForOperationId");
    }
    
    /**
     * The interface default returns null, so an implementation that keeps it makes this proxy
     * return null rather than an empty map.
     */
    @Override
    public Map<String, BackendTransaction> getBackendTransactionList() {
        ProxyMsg<Map<String, BackendTransaction>> msg = new ProxyMsg<Map<String, BackendTransaction>>(this) {
            @Override
            public Map<String, BackendTransaction> callImplementation() {
                return ((IConfigurationManagerIntern)mImplementation).getBackendTransactionList();
            }
        };
        return callInterfaceImplSync(msg, "getBackendTransactionList");
    }

    /**
     * The hash value is forwarded unchanged; the interface default body is empty.
     */
    @Override
    public void setInstalledBaseHash(String installedBaseHashValue) {
        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                ((IConfigurationManagerIntern)mImplementation).setInstalledBaseHash(installedBaseHashValue);
                return null;
            }
        };
        callInterfaceImpl(msg);
    }
}
