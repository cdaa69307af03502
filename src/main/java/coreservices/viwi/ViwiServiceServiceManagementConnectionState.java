/*
 * Derives connection states for "b2b", "b2c" and for named MQTT brokers, and reports each one to
 * Observable observers as a name-to-state entry. The inputs are modem data-call status for two PDP
 * ids, the SOCKS WAN configuration, the WiFi station state, the data plan status, the broker
 * status list and a full-privacy flag. The constructor subscribes listeners on two pub/sub clients
 * and sends request messages so the replies seed those inputs, then computes every state once.
 * Each listener stores its input only when it differs and reruns the update for the states that
 * depend on it. getConnectionState answers queries from the same fields.
 */
package coreservices.viwi;

import coreservices.configuration.type.DataPlanStatusEnum;
import coreservices.pubsub.Channel;
import coreservices.pubsub.ChannelIntern;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.SystemPubSubId;

import domain.javasystem.v1.models.ModemctrlDataCallStateIndds;
import domain.javasystem.v1.models.ModemctrlDataGetCallStatusReqds;
import domain.javasystem.v1.models.ModemctrlDataGetCallStatusRespds;
import domain.vehicle.v1.models.MQTTBroker;
import domain.vehicle.v1.models.MQTTBrokersStatus;
import domain.vehicle.v1.models.SocksWanConfiguration;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

import mitetec.os.Bundle;
import mitetec.util.Log;

import pubsub.MessageListener;
import pubsub.PubSubTopic;
import pubsub.SystemPubSubTopic;
import pubsub.broker.MessageBroker;

import viwi.servicemanagement.v3_0_0.models.ConnectionState;

class ViwiServiceServiceManagementConnectionState extends Observable {
    private static final String LOG_TAG = ViwiServiceServiceManagementConnectionState.class.getSimpleName();

    /**
     * Two separate pub/sub clients, each created per instance: mMessenger addresses modem-control
     * messages by channel and id, and mMessageBroker addresses the other inputs by topic.
     */
    private final Messenger mMessenger = new Messenger();
    private final MessageBroker mMessageBroker = new MessageBroker();

    /**
     * Sentinel for a modem state that has not been reported yet; calculateConnectionStateAPN
     * returns deactivated while a state still holds it.
     */
    private static final int UNINITIALIZED = -1;

    /**
     * PDP id 0 feeds this field and the "b2b" state; PDP id 1 feeds mModemStateAPN2, which only
     * matters for "b2c" when the WAN interface is 2.
     */
    private int mModemStateAPN1 = UNINITIALIZED;
    private int mModemStateAPN2 = UNINITIALIZED;

    private boolean mFullPrivacy = false;

    /**
     * Starts at 0, which matches neither 2 nor 3, so "b2c" is deactivated until a SOCKS WAN
     * configuration arrives.
     */
    private int mWanInterfaceB2C = 0;

    /**
     * Stays null until the first data plan message; isDataPlanConnected(null) is false, so the
     * APN2 path of "b2c" is deactivated until then.
     */
    private DataPlanStatusEnum mDataPlan = null;

    /**
     * The initial 1 is neither 0 nor 8, so the WiFi station path yields deactivated until an
     * update arrives.
     */
    private int mConnectionStateWifista = 1;

    /**
     * updateConnectionStateB2B caches the APN1 result here, and getConnectionState returns it
     * directly for "b2b". The APN2 field is only overwritten when "b2c" is computed with WAN
     * interface 2.
     */
    private ConnectionState mConnectionStateAPN1 = ConnectionState.connectionStateDeactivated;
    private ConnectionState mConnectionStateAPN2 = ConnectionState.connectionStateDeactivated;

    /**
     * Maps each broker id to its last reported status. The map is rebuilt from scratch on every
     * status message, so a broker that is missing from the latest list drops out.
     */
    private final Map<String, Boolean> mAvailableBrokers = new HashMap<>();

    /**
     * Holds the names registered through addConnectionState; "b2b" and "b2c" are never stored
     * here.
     */
    private final Set<String> mRequestedConnectionStates = new HashSet<>();

    ViwiServiceServiceManagementConnectionState() {
        // The listeners are set up before updateAllConnectionStates so that modem states seeded
        // from stored values are included in the first computed states.
        initializeModemStateMessageListener();
        initializeSocksWanConfigurationMessageListener();
        initializeWifistaConnectionStateMessageListener();
        initializeDataPlanStatusMessageListener();
        initializeMqttBrokersStatusMessageListener();
        updateAllConnectionStates();
    }

    private void initializeDataPlanStatusMessageListener() {
        mMessageBroker.subscribe(
                SystemPubSubTopic.CoreServiceManagemenet.DATA_PLAN_STATUS,
                new MessageListener<DataPlanStatusEnum>() {
                    @Override
                    public void onMessage(
                            PubSubTopic topic,
                            DataPlanStatusEnum dataPlanStatus,
                            Bundle metadata
                    ) {
                        // A repeated status leaves everything untouched and sends no notification.
                        if (mDataPlan != dataPlanStatus) {
                            Log.d(LOG_TAG, "Data plan changes from " + mDataPlan + " to " + dataPlanStatus);
                            mDataPlan = dataPlanStatus;
                            updateConnectionStateB2C();
                        }
                    }
                }
        );
    }

    private void initializeWifistaConnectionStateMessageListener() {
        mMessageBroker.subscribe(
                SystemPubSubTopic.AccessPoint.WIFI_STA_CONNECTION_STATE,
                new MessageListener<Integer>() {
                    @Override
                    public void onMessage(
                            PubSubTopic topic,
                            Integer connectionStateWifiSTA,
                            Bundle metadata
                    ) {
                        // The comparison unboxes the Integer, so the message payload must be
                        // non-null.
                        if (mConnectionStateWifista != connectionStateWifiSTA) {
                            Log.d(LOG_TAG, "WiFiSTA connection state changes from " + mConnectionStateWifista + " to " + connectionStateWifiSTA);
                            mConnectionStateWifista = connectionStateWifiSTA;
                            updateConnectionStateB2C();
                        }
                    }
                }
        );
    }

    private void initializeSocksWanConfigurationMessageListener() {
        mMessageBroker.subscribe(
                SystemPubSubTopic.ApnManagement.SOCKS_WAN_CONFIGURATION_IND,
                new MessageListener<SocksWanConfiguration>() {
                    @Override
                    public void onMessage(
                            PubSubTopic topic,
                            SocksWanConfiguration socksWanConfiguration,
                            Bundle metadata
                    ) {
                        // Only a change of the B2C WAN interface triggers a recompute; other
                        // fields of the configuration are ignored here.
                        int wanInterfaceB2C = socksWanConfiguration.getWanInterfaceB2C();
                        if (mWanInterfaceB2C != wanInterfaceB2C) {
                            Log.d(LOG_TAG, "WAN configuration changed from " + mWanInterfaceB2C + " to " + wanInterfaceB2C);
                            mWanInterfaceB2C = wanInterfaceB2C;
                            updateConnectionStateB2C();
                        }
                    }
                }
        );
        // The request is sent with a null payload after the subscription exists, so the
        // configuration reply reaches the listener above.
        mMessageBroker.publish(
                SystemPubSubTopic.ApnManagement.SOCKS_WAN_CONFIGURATION_REQ,
                null
        );
    }

    private void initializeMqttBrokersStatusMessageListener() {
        mMessageBroker.subscribe(
                SystemPubSubTopic.ApnManagement.MQTT_BROKERS_STATUS_IND,
                new MessageListener<MQTTBrokersStatus>() {
                    @Override
                    public void onMessage(
                            PubSubTopic pubSubTopic,
                            MQTTBrokersStatus mqttBrokersStatus,
                            Bundle bundle
                    ) {
                        MQTTBroker[] mqttBrokerList = mqttBrokersStatus.getMqttBrokerList();
                        Log.d(LOG_TAG, "Connected brokers changed to " + Arrays.toString(mqttBrokerList));
                        // The map is cleared before it is refilled, so it mirrors exactly the
                        // latest list; if two entries share an id, the later one wins.
                        mAvailableBrokers.clear();
                        for (MQTTBroker broker : mqttBrokerList) {
                            // The id is turned into a String so it can match the names given to
                            // addConnectionState and getConnectionState.
                            String name = new String(broker.getBrokerId());
                            mAvailableBrokers.put(name, broker.getConnectionStatus());
                        }
                        // Every requested name is re-notified on each message, even when its
                        // status did not change.
                        updateConnectionStateBrokers();
                    }
                }
        );
        // Published after subscribing so the status reply is handled by the listener above.
        mMessageBroker.publish(
                SystemPubSubTopic.ApnManagement.MQTT_BROKERS_STATUS_REQ,
                null
        );
    }

    /**
     * Seeds and tracks the modem state for both PDP ids by three routes: replies to the status
     * requests, change indications, and values already stored on the channel.
     */
    private void initializeModemStateMessageListener() {
        mMessenger.subscribe(
                ChannelIntern.MODEMCTRL_CHANNEL,
                SystemPubSubId.ModemInfo.DATA_GET_CALL_STATUS_RESP,
                new coreservices.pubsub.MessageListener() {

                    @Override
                    public void onMessage(
                            Channel channel,
                            PubSubId id,
                            Object message,
                            Bundle metaData
                    ) {
                        ModemctrlDataGetCallStatusRespds dataGetCallStatus = (ModemctrlDataGetCallStatusRespds)message;
                        int dataCallStatus = dataGetCallStatus.getStatus();
                        byte pdpId = dataGetCallStatus.getPdpId();

                        // PDP id 0 maps to APN1 and "b2b", and 1 maps to APN2 and "b2c"; other ids
                        // are ignored.
                        if (pdpId == 0) {
                            // A reply only fills a state that is still unknown. If an indication
                            // or a stored value has already set it, the reply is dropped and the
                            // existing state stays in place.
                            if (mModemStateAPN1 == UNINITIALIZED) {
                                Log.d(LOG_TAG, "ModemState for APN1 initializes to " + dataCallStatus);
                                mModemStateAPN1 = dataCallStatus;
                                updateConnectionStateB2B();
                            } else {
                                Log.d(LOG_TAG, "ModemState for APN1 already updated");
                            }
                        } else if (pdpId == 1) {
                            if (mModemStateAPN2 == UNINITIALIZED) {
                                Log.d(LOG_TAG, "ModemState for APN2 initializes to " + dataCallStatus);
                                mModemStateAPN2 = dataCallStatus;
                                updateConnectionStateB2C();
                            } else {
                                Log.d(LOG_TAG, "ModemState for APN2 already updated");
                            }
                        }
                    }
                }
        );

        // One request goes out per PDP id, and each reply is routed by its PDP id in the listener
        // above.
        ModemctrlDataGetCallStatusReqds messageApn1 = new ModemctrlDataGetCallStatusReqds();
        messageApn1.setPdpId((byte)0);
        mMessenger.publish(
                ChannelIntern.MODEMCTRL_CHANNEL,
                SystemPubSubId.ModemInfo.DATA_GET_CALL_STATUS_REQ,
                messageApn1
        );

        ModemctrlDataGetCallStatusReqds messageApn2 = new ModemctrlDataGetCallStatusReqds();
        messageApn2.setPdpId((byte)1);
        mMessenger.publish(
                ChannelIntern.MODEMCTRL_CHANNEL,
                SystemPubSubId.ModemInfo.DATA_GET_CALL_STATUS_REQ,
                messageApn2
        );

        // Unlike replies, indications apply any change, whether or not the state was already
        // seeded.
        mMessenger.subscribe(
                ChannelIntern.MODEMCTRL_CHANNEL,
                SystemPubSubId.ModemInfo.DATA_CALL_STATE_IND,
                new coreservices.pubsub.MessageListener() {
                    @Override
                    public void onMessage(
                            Channel channel,
                            PubSubId id,
                            Object message,
                            Bundle metaData
                    ) {
                        ModemctrlDataCallStateIndds dataCallState = (ModemctrlDataCallStateIndds) message;
                        int dataCallStatus = dataCallState.getStatus();
                        byte pdpId = dataCallState.getPdpId();

                        if (pdpId == 0) {
                            if ( mModemStateAPN1 != dataCallStatus ) {
                                Log.d(LOG_TAG, "ModemState for APN1 changes from " + mModemStateAPN1 + " to " + dataCallStatus);
                                mModemStateAPN1 = dataCallStatus;
                                updateConnectionStateB2B();
                            }
                        } else if (pdpId == 1) {
                            if ( mModemStateAPN2 != dataCallStatus ) {
                                Log.d(LOG_TAG, "ModemState for APN2 changes from " + mModemStateAPN2 + " to " + dataCallStatus);
                                mModemStateAPN2 = dataCallStatus;
                                updateConnectionStateB2C();
                            }
                        }
                    }
                }
        );

        // Reads the last stored indication for APN1. The field is set here without notifying; the
        // constructor's later updateAllConnectionStates reports it, and later replies then see the
        // state as already initialized.
        Object message = mMessenger.get(
                ChannelIntern.MODEMCTRL_CHANNEL,
                SystemPubSubId.ModemInfo.DATA_CALL_STATE_APN1
        );
        if (message != null) {
            ModemctrlDataCallStateIndds dataCallState = (ModemctrlDataCallStateIndds) message;
            int dataCallStatus = dataCallState.getStatus();
            if ( mModemStateAPN1 != dataCallStatus ) {
                Log.d(LOG_TAG, "ModemState for APN1 changed from " + mModemStateAPN1 + " to " + dataCallStatus);
                mModemStateAPN1 = dataCallStatus;
            }
        } else {
            Log.d(LOG_TAG, "ModemState for APN1 had no updates yet");
        }

        // Same seeding for APN2, also without notifying at this point.
        message = mMessenger.get(
                ChannelIntern.MODEMCTRL_CHANNEL,
                SystemPubSubId.ModemInfo.DATA_CALL_STATE_APN2
        );
        if (message != null) {
            ModemctrlDataCallStateIndds dataCallState = (ModemctrlDataCallStateIndds) message;
            int dataCallStatus = dataCallState.getStatus();
            if ( mModemStateAPN2 != dataCallStatus ) {
                Log.d(LOG_TAG, "ModemState for APN2 changed from " + mModemStateAPN2 + " to " + dataCallStatus);
                mModemStateAPN2 = dataCallStatus;
            }
        } else {
            Log.d(LOG_TAG, "ModemState for APN2 had no updates yet");
        }
    }

    /**
     * Every calculation takes the privacy flag, so a change recomputes and re-notifies all states.
     */
    public void setFullPrivacy(boolean fullPrivacy) {
        if (mFullPrivacy != fullPrivacy) {
            Log.d(LOG_TAG, "Full privacy changes from " + mFullPrivacy + " to " + fullPrivacy);
            mFullPrivacy = fullPrivacy;
            updateAllConnectionStates();
        }
    }

    /**
     * Observable.notifyObservers does nothing unless the changed flag is set, so setChanged must
     * come first. It runs on every call, even when the state equals the previous one.
     */
    private void updateObservers(String connectionStateName, ConnectionState connectionState) {
        Log.d(LOG_TAG, "Connection state update notified for " + connectionStateName + " with status " + connectionState);
        Map.Entry<String, ConnectionState> entry = new AbstractMap.SimpleEntry<>(connectionStateName, connectionState);
        setChanged();
        notifyObservers(entry);
    }

    /**
     * "b2b" and "b2c" are always computed, so they are filtered out here. Adding a name sends no
     * notification; its state is first pushed on the next broker status message or privacy change,
     * though getConnectionState answers for it at once. Adding the same name twice has no extra
     * effect.
     */
    public void addConnectionState(String connectionStateName) {
        if (!"b2b".equals(connectionStateName) && !"b2c".equals(connectionStateName)) {
            Log.i(LOG_TAG, "Added new connectionState: " + connectionStateName);
            mRequestedConnectionStates.add(connectionStateName);
        }
    }

    public void removeConnectionState(String connectionStateName) {
        // Removing a name that is absent does nothing; the check only controls the log line.
        if (mRequestedConnectionStates.contains(connectionStateName)) {
            Log.i(LOG_TAG, "Removing connectionState: " + connectionStateName);
            mRequestedConnectionStates.remove(connectionStateName);
        }
    }

    /**
     * Any other name is looked up in the broker map. For example, an unknown name gives null,
     * which yields tempDisconnected, or onDemand under full privacy.
     */
    public ConnectionState getConnectionState(String connectionStateName) {
        ConnectionState connectionState;
        if ("b2b".equals(connectionStateName)) {
            connectionState = mConnectionStateAPN1;
        } else if ("b2c".equals(connectionStateName)) {
            connectionState = calculateConnectionStateB2C();
        } else {
            Boolean isBrokerConnected = mAvailableBrokers.get(connectionStateName);
            connectionState = calculateConnectionStateBroker(isBrokerConnected, mFullPrivacy);
        }
        Log.d(LOG_TAG, "Connection state requested for " + connectionStateName + " returns status " + connectionState);
        return connectionState;
    }

    private void updateAllConnectionStates() {
        updateConnectionStateB2B();
        updateConnectionStateB2C();
        updateConnectionStateBrokers();
    }

    private void updateConnectionStateB2B() {
        // Data plan OK is passed as a fixed value, so the data plan never deactivates APN1.
        mConnectionStateAPN1 = calculateConnectionStateAPN(mModemStateAPN1, mFullPrivacy, DataPlanStatusEnum.OK);
        updateObservers("b2b", mConnectionStateAPN1);
    }

    /**
     * The result is not cached; getConnectionState recomputes it on every query.
     */
    private void updateConnectionStateB2C() {
        ConnectionState connectionState = calculateConnectionStateB2C();
        updateObservers("b2c", connectionState);
    }

    private void updateConnectionStateBrokers() {
        // Only requested names are notified; brokers that are reported but not requested are
        // stored without any notification.
        for ( String connectionStateName : mRequestedConnectionStates) {
            ConnectionState connectionState = calculateConnectionStateBroker(mAvailableBrokers.get(connectionStateName), mFullPrivacy);
            updateObservers(connectionStateName, connectionState);
        }
    }

    /**
     * Side effect: the WAN 2 branch also refreshes mConnectionStateAPN2.
     */
    private ConnectionState calculateConnectionStateB2C() {
        ConnectionState connectionState;
        // WAN interface 2 routes B2C traffic over the modem (APN2), 3 over the WiFi station
        if ( mWanInterfaceB2C == 2 ) {
            mConnectionStateAPN2 = calculateConnectionStateAPN(mModemStateAPN2, mFullPrivacy, mDataPlan);
            connectionState = mConnectionStateAPN2;
        } else if ( mWanInterfaceB2C == 3) {
            connectionState = calculateConnectionStateWifista(mConnectionStateWifista, mFullPrivacy);
        } else {
            connectionState = ConnectionState.connectionStateDeactivated;
        }
        return connectionState;
    }

    /**
     * Checks are ordered. An unknown modem state, or a plan other than OK, LOW_DATA_BALANCE or
     * TIME_IS_EXPIRING, gives deactivated even under full privacy. Next, full privacy gives
     * onDemand. Then state 5 gives connected, states 1 or 3 give tempDisconnected, and any other
     * state stays deactivated. Example: (3, false, LOW_DATA_BALANCE) gives tempDisconnected, and
     * (5, true, null) gives deactivated.
     */
    private ConnectionState calculateConnectionStateAPN(
            int modemState,
            boolean fullPrivacy,
            DataPlanStatusEnum dataPlan
    ) {
        ConnectionState connectionState = ConnectionState.connectionStateDeactivated;
        if (modemState != UNINITIALIZED && isDataPlanConnected(dataPlan)) {
            if (fullPrivacy) {
                connectionState = ConnectionState.connectionStateOnDemand;
            } else if (isConnected(modemState)) {
                connectionState = ConnectionState.connectionStateConnected;
            } else if (isConnectingOrIdle(modemState)) {
                connectionState = ConnectionState.connectionStateTempDisconnected;
            }
        }
        return connectionState;
    }

    /**
     * Full privacy only turns states 0 and 8 into onDemand. Without it, 0 gives connected and 8
     * gives tempDisconnected. Any other value, such as the initial 1, gives deactivated in both
     * cases.
     */
    private ConnectionState calculateConnectionStateWifista(
            int connectionStateWifista,
            boolean fullPrivacy
    ) {
        ConnectionState connectionState = ConnectionState.connectionStateDeactivated;
        if (isWifistaConnected(connectionStateWifista)) {
            if (fullPrivacy) {
                connectionState = ConnectionState.connectionStateOnDemand;
            } else {
                connectionState = ConnectionState.connectionStateConnected;
            }
        } else if (isWifistaBadNetworkQuality(connectionStateWifista)) {
            if (fullPrivacy) {
                connectionState = ConnectionState.connectionStateOnDemand;
            } else {
                connectionState = ConnectionState.connectionStateTempDisconnected;
            }
        }
        return connectionState;
    }

    /**
     * Never returns deactivated. Full privacy wins; otherwise any status that is not Boolean.TRUE,
     * including null for a broker absent from the map, gives tempDisconnected.
     */
    private ConnectionState calculateConnectionStateBroker(
            Boolean connectionStatus,
            boolean fullPrivacy
    ) {
        ConnectionState connectionState = ConnectionState.connectionStateConnected;
        if (fullPrivacy) {
            connectionState = ConnectionState.connectionStateOnDemand;
        } else if (connectionStatus != Boolean.TRUE) {
            connectionState = ConnectionState.connectionStateTempDisconnected;
        }
        return connectionState;
    }

    private boolean isConnectingOrIdle(int modemState) {
        return modemState == 3 || modemState == 1;
    }

    private boolean isConnected(int modemState) {
        return modemState == 5;
    }

    private boolean isWifistaBadNetworkQuality(int connectionState) {
        return connectionState == 8;
    }

    private boolean isWifistaConnected(int connectionState) {
        return connectionState == 0;
    }

    /**
     * Null and every other plan value return false, which deactivates the APN path.
     */
    private boolean isDataPlanConnected(DataPlanStatusEnum dataPlan) {
        return dataPlan == DataPlanStatusEnum.OK ||
                dataPlan == DataPlanStatusEnum.LOW_DATA_BALANCE ||
                dataPlan == DataPlanStatusEnum.TIME_IS_EXPIRING;
    }
}
