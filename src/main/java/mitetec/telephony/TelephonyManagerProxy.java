package mitetec.telephony;

import java.util.List;

import mitetec.os.IInterface;
import mitetec.os.InterfaceProxy;

/**
 * Proxy of the telephony service. Callbacks passed in are wrapped on the caller's thread, so the service's
 * calls on them run on the caller's Looper.
 */
public class TelephonyManagerProxy extends InterfaceProxy<ITelephonyManager> implements ITelephonyManager {

    public TelephonyManagerProxy(ITelephonyManager impl) {
        super(impl, DESCRIPTOR);
    }

    @Override
    public void dial(final IPhoneCall call, final String number) {
        final IPhoneCall callProxy = new PhoneCallProxy(call);
        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                mImplementation.dial(callProxy, number);
                return null;
            }
        };
        callInterfaceImpl(msg);
    }

    @Override
    public void accept(final IPhoneCall call) {
        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                mImplementation.accept(call);
                return null;
            }
        };
        callInterfaceImpl(msg);
    }

    @Override
    public void hangUp(final IPhoneCall call) {
        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                mImplementation.hangUp(call);
                return null;
            }
        };
        callInterfaceImpl(msg);
    }

    @Override
    public void addPhoneCallListener(final IPhoneCallListener listener) {
        final IPhoneCallListener listenerProxy = new PhoneCallListenerProxy(listener);
        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                mImplementation.addPhoneCallListener(listenerProxy);
                return null;
            }
        };
        callInterfaceImpl(msg);
    }

    @Override
    public void removePhoneCallListener(final IPhoneCallListener listener) {
        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                mImplementation.removePhoneCallListener(listener);
                return null;
            }
        };
        callInterfaceImpl(msg);
    }

    @Override
    public boolean sendTextMessage(final String destination, final String smsc, final String text) {
        ProxyMsg<Boolean> msg = new ProxyMsg<Boolean>(this) {
            @Override
            public Boolean callImplementation() {
                return mImplementation.sendTextMessage(destination, smsc, text);
            }
        };
        return this.<Boolean>callInterfaceImplSync(msg, "sendTextMessage");
    }

    @Override
    public boolean sendMultipartTextMessage(final String destination, final String smsc, final List parts) {
        ProxyMsg<Boolean> msg = new ProxyMsg<Boolean>(this) {
            @Override
            public Boolean callImplementation() {
                return mImplementation.sendMultipartTextMessage(destination, smsc, parts);
            }
        };
        return this.<Boolean>callInterfaceImplSync(msg, "sendMultipartTextMessage");
    }

    @Override
    public boolean sendDataMessage(final String destination, final String smsc, final short port, final byte[] data) {
        ProxyMsg<Boolean> msg = new ProxyMsg<Boolean>(this) {
            @Override
            public Boolean callImplementation() {
                return mImplementation.sendDataMessage(destination, smsc, port, data);
            }
        };
        return this.<Boolean>callInterfaceImplSync(msg, "sendDataMessage");
    }

    @Override
    public void addSmsListener(final ISmsListener listener) {
        final ISmsListener listenerProxy = new SmsListenerProxy(listener);
        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                mImplementation.addSmsListener(listenerProxy);
                return null;
            }
        };
        callInterfaceImpl(msg);
    }

    @Override
    public void removeSmsListener(final ISmsListener listener) {
        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                mImplementation.removeSmsListener(listener);
                return null;
            }
        };
        callInterfaceImpl(msg);
    }

    @Override
    public String getDeviceSoftwareVersion() {
        ProxyMsg<String> msg = new ProxyMsg<String>(this) {
            @Override
            public String callImplementation() {
                return mImplementation.getDeviceSoftwareVersion();
            }
        };
        return this.<String>callInterfaceImplSync(msg, "getDeviceSoftwareVersion");
    }

    @Override
    public String getDeviceId() {
        ProxyMsg<String> msg = new ProxyMsg<String>(this) {
            @Override
            public String callImplementation() {
                return mImplementation.getDeviceId();
            }
        };
        return this.<String>callInterfaceImplSync(msg, "getDeviceId");
    }

    @Override
    public CellLocation getCellLocation() {
        ProxyMsg<CellLocation> msg = new ProxyMsg<CellLocation>(this) {
            @Override
            public CellLocation callImplementation() {
                return mImplementation.getCellLocation();
            }
        };
        return this.<CellLocation>callInterfaceImplSync(msg, "getCellLocation");
    }

    @Override
    public void enableLocationUpdates() {
        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                mImplementation.enableLocationUpdates();
                return null;
            }
        };
        callInterfaceImpl(msg);
    }

    @Override
    public void disableLocationUpdates() {
        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                mImplementation.disableLocationUpdates();
                return null;
            }
        };
        callInterfaceImpl(msg);
    }

    @Override
    public List getNeighboringCellInfo() {
        ProxyMsg<List> msg = new ProxyMsg<List>(this) {
            @Override
            public List callImplementation() {
                return mImplementation.getNeighboringCellInfo();
            }
        };
        return this.<List>callInterfaceImplSync(msg, "getNeighboringCellInfo");
    }

    @Override
    public int getCurrentPhoneType() {
        ProxyMsg<Integer> msg = new ProxyMsg<Integer>(this) {
            @Override
            public Integer callImplementation() {
                return mImplementation.getCurrentPhoneType();
            }
        };
        return this.<Integer>callInterfaceImplSync(msg, "getCurrentPhoneType");
    }

    @Override
    public String getNetworkOperatorName() {
        ProxyMsg<String> msg = new ProxyMsg<String>(this) {
            @Override
            public String callImplementation() {
                return mImplementation.getNetworkOperatorName();
            }
        };
        return this.<String>callInterfaceImplSync(msg, "getNetworkOperatorName");
    }

    @Override
    public String getNetworkOperator() {
        ProxyMsg<String> msg = new ProxyMsg<String>(this) {
            @Override
            public String callImplementation() {
                return mImplementation.getNetworkOperator();
            }
        };
        return this.<String>callInterfaceImplSync(msg, "getNetworkOperator");
    }

    @Override
    public boolean isNetworkRoaming() {
        ProxyMsg<Boolean> msg = new ProxyMsg<Boolean>(this) {
            @Override
            public Boolean callImplementation() {
                return mImplementation.isNetworkRoaming();
            }
        };
        return this.<Boolean>callInterfaceImplSync(msg, "isNetworkRoaming");
    }

    @Override
    public String getNetworkCountryIso() {
        ProxyMsg<String> msg = new ProxyMsg<String>(this) {
            @Override
            public String callImplementation() {
                return mImplementation.getNetworkCountryIso();
            }
        };
        return this.<String>callInterfaceImplSync(msg, "getNetworkCountryIso");
    }

    @Override
    public int getNetworkType() {
        ProxyMsg<Integer> msg = new ProxyMsg<Integer>(this) {
            @Override
            public Integer callImplementation() {
                return mImplementation.getNetworkType();
            }
        };
        return this.<Integer>callInterfaceImplSync(msg, "getNetworkType");
    }

    @Override
    public boolean hasIccCard() {
        ProxyMsg<Boolean> msg = new ProxyMsg<Boolean>(this) {
            @Override
            public Boolean callImplementation() {
                return mImplementation.hasIccCard();
            }
        };
        return this.<Boolean>callInterfaceImplSync(msg, "hasIccCard");
    }

    @Override
    public int getSimState() {
        ProxyMsg<Integer> msg = new ProxyMsg<Integer>(this) {
            @Override
            public Integer callImplementation() {
                return mImplementation.getSimState();
            }
        };
        return this.<Integer>callInterfaceImplSync(msg, "getSimState");
    }

    @Override
    public String getSimOperator() {
        ProxyMsg<String> msg = new ProxyMsg<String>(this) {
            @Override
            public String callImplementation() {
                return mImplementation.getSimOperator();
            }
        };
        return this.<String>callInterfaceImplSync(msg, "getSimOperator");
    }

    @Override
    public String getSimOperatorName() {
        ProxyMsg<String> msg = new ProxyMsg<String>(this) {
            @Override
            public String callImplementation() {
                return mImplementation.getSimOperatorName();
            }
        };
        return this.<String>callInterfaceImplSync(msg, "getSimOperatorName");
    }

    @Override
    public String getSimCountryIso() {
        ProxyMsg<String> msg = new ProxyMsg<String>(this) {
            @Override
            public String callImplementation() {
                return mImplementation.getSimCountryIso();
            }
        };
        return this.<String>callInterfaceImplSync(msg, "getSimCountryIso");
    }

    @Override
    public String getSimSerialNumber() {
        ProxyMsg<String> msg = new ProxyMsg<String>(this) {
            @Override
            public String callImplementation() {
                return mImplementation.getSimSerialNumber();
            }
        };
        return this.<String>callInterfaceImplSync(msg, "getSimSerialNumber");
    }

    @Override
    public String getSubscriberId() {
        ProxyMsg<String> msg = new ProxyMsg<String>(this) {
            @Override
            public String callImplementation() {
                return mImplementation.getSubscriberId();
            }
        };
        return this.<String>callInterfaceImplSync(msg, "getSubscriberId");
    }

    @Override
    public String getLine1Number() {
        ProxyMsg<String> msg = new ProxyMsg<String>(this) {
            @Override
            public String callImplementation() {
                return mImplementation.getLine1Number();
            }
        };
        return this.<String>callInterfaceImplSync(msg, "getLine1Number");
    }

    @Override
    public int getCallState() {
        ProxyMsg<Integer> msg = new ProxyMsg<Integer>(this) {
            @Override
            public Integer callImplementation() {
                return mImplementation.getCallState();
            }
        };
        return this.<Integer>callInterfaceImplSync(msg, "getCallState");
    }

    @Override
    public int getDataActivity() {
        ProxyMsg<Integer> msg = new ProxyMsg<Integer>(this) {
            @Override
            public Integer callImplementation() {
                return mImplementation.getDataActivity();
            }
        };
        return this.<Integer>callInterfaceImplSync(msg, "getDataActivity");
    }

    @Override
    public int getDataState() {
        ProxyMsg<Integer> msg = new ProxyMsg<Integer>(this) {
            @Override
            public Integer callImplementation() {
                return mImplementation.getDataState();
            }
        };
        return this.<Integer>callInterfaceImplSync(msg, "getDataState");
    }

    @Override
    public void listen(final IPhoneStateListener listener, final int events) {
        final IPhoneStateListener listenerProxy = new PhoneStateListenerProxy(listener);
        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                mImplementation.listen(listenerProxy, events);
                return null;
            }
        };
        callInterfaceImpl(msg);
    }

    @Override
    public List getAllCellInfo() {
        ProxyMsg<List> msg = new ProxyMsg<List>(this) {
            @Override
            public List callImplementation() {
                return mImplementation.getAllCellInfo();
            }
        };
        return this.<List>callInterfaceImplSync(msg, "getAllCellInfo");
    }

    @Override
    public String getSimId() {
        ProxyMsg<String> msg = new ProxyMsg<String>(this) {
            @Override
            public String callImplementation() {
                return mImplementation.getSimId();
            }
        };
        return this.<String>callInterfaceImplSync(msg, "getSimId");
    }

    @Override
    public int getSignalStrength() {
        ProxyMsg<Integer> msg = new ProxyMsg<Integer>(this) {
            @Override
            public Integer callImplementation() {
                return mImplementation.getSignalStrength();
            }
        };
        return this.<Integer>callInterfaceImplSync(msg, "getSignalStrength");
    }

    @Override
    public void setAirplaneMode(final boolean airplaneMode) {
        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                mImplementation.setAirplaneMode(airplaneMode);
                return null;
            }
        };
        callInterfaceImpl(msg);
    }

    @Override
    public MobileNetworkParameterSet getNetworkOperatorInfo(final int mcc, final int mnc) {
        ProxyMsg<MobileNetworkParameterSet> msg = new ProxyMsg<MobileNetworkParameterSet>(this) {
            @Override
            public MobileNetworkParameterSet callImplementation() {
                return mImplementation.getNetworkOperatorInfo(mcc, mnc);
            }
        };
        return this.<MobileNetworkParameterSet>callInterfaceImplSync(msg, "getNetworkOperatorInfo");
    }

    @Override
    public void setCallEstablishmentParams(final int callFailedTimeout, final int waitToneTimeout) {
        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                mImplementation.setCallEstablishmentParams(callFailedTimeout, waitToneTimeout);
                return null;
            }
        };
        callInterfaceImpl(msg);
    }

    @Override
    public TelephonyManager.TerminationReason getTerminationReason(final IPhoneCall call) {
        ProxyMsg<TelephonyManager.TerminationReason> msg = new ProxyMsg<TelephonyManager.TerminationReason>(this) {
            @Override
            public TelephonyManager.TerminationReason callImplementation() {
                return mImplementation.getTerminationReason(call);
            }
        };
        return this.<TelephonyManager.TerminationReason>callInterfaceImplSync(msg, "getTerminationReason");
    }

    @Override
    public boolean getInitialAPNStatus(final MobileNetworkParameterSet.PdpId pdpId) {
        ProxyMsg<Boolean> msg = new ProxyMsg<Boolean>(this) {
            @Override
            public Boolean callImplementation() {
                return mImplementation.getInitialAPNStatus(pdpId);
            }
        };
        return this.<Boolean>callInterfaceImplSync(msg, "getInitialAPNStatus");
    }

    private static class PhoneCallProxy extends InterfaceProxy<IPhoneCall> implements IPhoneCall {
        PhoneCallProxy(IPhoneCall impl) {
            super((IInterface) impl, null);
        }

        @Override
        public void onCallStateChanged(final int callState) {
            ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
                @Override
                public Void callImplementation() {
                    mImplementation.onCallStateChanged(callState);
                    return null;
                }
            };
            callInterfaceImpl(msg);
        }
    }

    private static class PhoneCallListenerProxy extends InterfaceProxy<IPhoneCallListener>
            implements IPhoneCallListener {
        PhoneCallListenerProxy(IPhoneCallListener impl) {
            super((IInterface) impl, null);
        }

        @Override
        public void onIncomingCall(final PhoneCall call, final int callState) {
            ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
                @Override
                public Void callImplementation() {
                    mImplementation.onIncomingCall(call, callState);
                    return null;
                }
            };
            callInterfaceImpl(msg);
        }
    }

    private static class SmsListenerProxy extends InterfaceProxy<ISmsListener> implements ISmsListener {
        SmsListenerProxy(ISmsListener impl) {
            super((IInterface) impl, null);
        }

        @Override
        public void onIncomingSms(final SmsMessage message) {
            ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
                @Override
                public Void callImplementation() {
                    mImplementation.onIncomingSms(message);
                    return null;
                }
            };
            callInterfaceImpl(msg);
        }
    }

    private static class PhoneStateListenerProxy extends InterfaceProxy<IPhoneStateListener>
            implements IPhoneStateListener {
        PhoneStateListenerProxy(IPhoneStateListener impl) {
            super((IInterface) impl, null);
        }

        @Override
        public void onServiceStateChanged(final ServiceState serviceState) {
            ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
                @Override
                public Void callImplementation() {
                    mImplementation.onServiceStateChanged(serviceState);
                    return null;
                }
            };
            callInterfaceImpl(msg);
        }

        @Override
        public void onDataConnectionStateChanged(final int state, final int networkType) {
            ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
                @Override
                public Void callImplementation() {
                    mImplementation.onDataConnectionStateChanged(state, networkType);
                    return null;
                }
            };
            callInterfaceImpl(msg);
        }

        @Override
        public void apnConfigurationResp(final MobileNetworkParameterSet.PdpId pdpId, final boolean isSuccess,
                final boolean isStarted) {
            ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
                @Override
                public Void callImplementation() {
                    mImplementation.apnConfigurationResp(pdpId, isSuccess, isStarted);
                    return null;
                }
            };
            callInterfaceImpl(msg);
        }

        @Override
        public void simInfoIndication(final String mccMnc) {
            ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
                @Override
                public Void callImplementation() {
                    mImplementation.simInfoIndication(mccMnc);
                    return null;
                }
            };
            callInterfaceImpl(msg);
        }
    }
}
