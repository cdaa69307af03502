/*
 * Runs the telephony service that connects client calls on ITelephonyManager to a modem control
 * process over a publish/subscribe channel. On creation it asks modem control for a full initial
 * state and retries on a timer. Only after that response has filled the cached phone parameters
 * does it register the binder with ServiceManager and subscribe to the ongoing indications.
 * Indication listeners update the caches and pass changes on: to phone state listeners filtered by
 * their event bit masks, to SMS listeners, or to the single active call record. Outgoing calls are
 * tracked by PhoneCallRecord together with setup and hang-up timers posted on mHandler. SMS
 * sending blocks the caller on a lock until a response arrives through a separate handler thread
 * or a timeout passes.
 */
package mitetec.telephony;

import coreservices.pubsub.Channel;
import coreservices.pubsub.ChannelIntern;
import coreservices.pubsub.MessageListener;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.SystemPubSubId;

import domain.javasystem.v1.models.ModemctrlDataCallStateIndds;
import domain.javasystem.v1.models.ModemctrlInitialStateRespds;
import domain.javasystem.v1.models.ModemctrlRadioActiveRatIndds;
import domain.javasystem.v1.models.ModemctrlRadioOperatorIndds;
import domain.javasystem.v1.models.ModemctrlRadioServiceStateIndds;
import domain.javasystem.v1.models.ModemctrlSimInfoIndds;
import domain.javasystem.v1.models.ModemctrlSmsReceivedIndds;
import domain.javasystem.v1.models.ModemctrlSmsSendReqds;
import domain.javasystem.v1.models.ModemctrlSmsSendRespds;
import domain.javasystem.v1.models.ModemctrlVoiceCallStateIndds;
import domain.javasystem.v1.models.ModemctrlVoiceStartCallIndds;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mitetec.app.Service;
import mitetec.content.Intent;
import mitetec.os.Bundle;
import mitetec.os.Handler;
import mitetec.os.HandlerThread;
import mitetec.os.IBinder;
import mitetec.os.RemoteException;
import mitetec.os.ServiceManager;
import mitetec.util.Log;
import mitetec.util.Pair;
import mitetec.util.SubscriptionHandler;

public class TelephonyServiceImpl extends Service {
    private static final String LOG_TAG = "TelephonyService";
    /**
     * Key under which all call and SMS listeners are stored in their SubscriptionHandlers; both
     * adding and iterating use this same key.
     */
    private static final String TELEPHONY_SERVICE = "TelephonyServiceImpl";

    private static final int STARTUP_TIMEOUT = 20000; // Wait time for initial state response (retry)
    private static final int HANG_UP_TIMEOUT = 10000; // Wait time for hang up confirmation
    private static final int MODEMCTRL_RESP_TIMEOUT = 60000;
    /**
     * Passed to Object.wait, so it is in milliseconds: sendTextMessage stops waiting after about 5
     * seconds without a response and returns the still-false result.
     */
    private static final int SMS_SEND_RESP_TIMEOUT = 5000;

    /**
     * Number of extra INITIAL_STATE_REQ publications after the first one; with 3, the request is
     * sent four times in all before the service registers itself without initial data.
     */
    private static final int INITIALIZATION_RETRIES = 3;

    /**
     * Charset used for decoding strings received from modem control as byte arrays.
     */
    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    /**
     * Phone state listeners keyed by listener.asBinder(), each value a Pair of the listener and
     * its Integer event mask; a ConcurrentHashMap lets the notify loops remove failing listeners
     * through listen(listener, 0) while they iterate.
     */
    private final Map mPhoneStateListeners = new ConcurrentHashMap();
    /**
     * Call and SMS listener registries; every add uses the single key TELEPHONY_SERVICE, and
     * removal goes by listener alone.
     */
    private final SubscriptionHandler<String, IPhoneCallListener> mPhoneCallListeners = new SubscriptionHandler();
    private final SubscriptionHandler<String, ISmsListener> mSmsListeners = new SubscriptionHandler();

    /**
     * One listener object per modem message id; the same instances are passed to subscribe and
     * later to unsubscribe in onDestroy, so each must stay the same object for the service's
     * lifetime.
     */
    private final ModemSMSReceivedMessageListener mModemSMSReceivedMessageListener = new ModemSMSReceivedMessageListener();
    private final ModemDataCallStateMessageListener mModemDataCallStateMessageListener = new ModemDataCallStateMessageListener();
    private final ModemRadioOperatorMessageListener mModemRadioOperatorMessageListener = new ModemRadioOperatorMessageListener();
    private final ModemSIMInfoMessageListener mModemSIMInfoMessageListener = new ModemSIMInfoMessageListener();
    private final ModemVoiceCallStateMessageListener mModemVoiceCallStateMessageListener = new ModemVoiceCallStateMessageListener();
    private final ModemVoiceIncomingCallMessageListener mModemVoiceIncomingCallMessageListener = new ModemVoiceIncomingCallMessageListener();
    private final ModemRadioActiveRATMessageListener mModemRadioActiveRATMessageListener = new ModemRadioActiveRATMessageListener();
    private final ModemInitialStateMessageListener mModemInitialStateMessageListener = new ModemInitialStateMessageListener();
    private final ModemRadioServiceStateMessageListener mModemRadioServiceStateMessageListener = new ModemRadioServiceStateMessageListener();

    /**
     * Binder wrapping mImpl; built in onCreate and returned to onBind callers as well as
     * registered with ServiceManager under the name telephonyService.
     */
    private IBinder mBinder;
    private final ITelephonyManagerIntern mImpl = new ITelephonyManagerIntern();

    /**
     * At most one call is active; dial rejects any new call while this is non-null.
     */
    private PhoneCallRecord mActiveCall = null;
    /**
     * Record of the most recent ended or rejected call, kept so getTerminationReason can still
     * answer after the call is gone.
     */
    private PhoneCallRecord mLastEndedCall = null;

    private Messenger mMessenger;

    /**
     * Pending retry runnable for the initial state request, cancelled when the response arrives.
     */
    private Runnable mStartupTimeout = null;
    /**
     * Counts retries already sent, compared against INITIALIZATION_RETRIES.
     */
    private int mInitRetryCounter = 0;
    /**
     * Non-null while a hang-up is pending; hangUpCall checks it so a second stop request is not
     * published.
     */
    private Runnable mHangUpTimeout = null;
    /**
     * Single slot shared by the wait-tone timer from dial and the call-failed timer started at
     * state 1; each one replaces or clears the other.
     */
    private Runnable mCallSetupTimeout = null;
    private Handler mHandler = new Handler();

    /**
     * Separate thread whose handler creates mAsyncListener, so an SMS send response can be handled
     * while a caller thread blocks in sendTextMessage.
     */
    private HandlerThread mAsyncListenerThread = new HandlerThread();
    private Handler mAsyncListenerHandler = null;
    private MessageListener mAsyncListener = null;

    /**
     * Guards mSmsSendResp and is the monitor that sendTextMessage waits on and the async listener
     * notifies.
     */
    private final Object mWaitForSmsSendRespLock = new Object();
    /**
     * Result of the last SMS send: true only when the response's error code was 0.
     */
    private boolean mSmsSendResp = false;

    /**
     * Delay for the call-failed timer started when an outgoing call reaches state 1; changed
     * through setCallEstablishmentParams.
     */
    private int mCallFailedTimeoutVal = 30000;
    /**
     * Delay for the wait-tone timer started by dial; also changed through
     * setCallEstablishmentParams.
     */
    private int mWaitToneTimeoutVal = 30000;

    /**
     * Whether the grey and colored services APNs are configured; set from the initial state
     * response and both cleared when the SIM operator changes.
     */
    private boolean mIsAPNStarted;
    private boolean mIsAPN2Started;

    // Phone state parameter cache
    private int mDataConnectionState = -1;
    /**
     * Null until the initial state response arrives, so getDeviceId and getDeviceSoftwareVersion
     * return null before then.
     */
    private DeviceId mDeviceId = null;
    /**
     * Null before the initial response and whenever the last operator report had a missing or
     * invalid MCC or MNC.
     */
    private MobileNetworkParameterSet mNetworkOperatorInfo = null;
    /**
     * Holds the mapped value from modemCtrlMcRatToTelephonyManagerNetworkType; 0 until the initial
     * state or a RAT indication sets it.
     */
    private int mNetworkType = 0;
    /**
     * Replaced as a whole by the initial state response and by each SIM info indication.
     */
    private SimInfo mSimInfo = null;
    private boolean mIsNetworkRoaming = false;
    /**
     * Set to state 1 in onCreate and overwritten from the initial state response; service state
     * indications replace the object only when the new one differs by equals.
     */
    private ServiceState mServiceState = new ServiceState();

    private MobileNetworkParameterSet mApnConfiguration;

    @Override
    public void onCreate() {
        super.onCreate();

        // The messenger is created first because every later step publishes or subscribes through
        // it.
        mMessenger = new Messenger(this);
        mBinder = new TelephonyManagerProxy(mImpl).asBinder();
        // State reported to listeners until the initial state response sets the modem's value.
        mServiceState.setState(1);

        // Subscribe to initial state before service registration!!!
        mMessenger.subscribe(ChannelIntern.MODEMCTRL_CHANNEL, SystemPubSubId.ModemInfo.INITIAL_STATE_RESP,
                mModemInitialStateMessageListener);

        // Asynchronous listener - useful for messages where requesting thread waits for response.
        // Must not be used for service registration / deregistration.
        mAsyncListenerThread.start();
        // Without a looper nothing is posted, so mAsyncListenerHandler and mAsyncListener stay
        // null.
        if (null != mAsyncListenerThread.getLooper()) {
            mAsyncListenerHandler = new Handler(mAsyncListenerThread.getLooper());
            // The listener is constructed on the handler thread itself and exists only after this
            // post runs; the initial state handler subscribes it later.
            mAsyncListenerHandler.post(new Runnable() {
                @Override
                public void run() {
                    mAsyncListener = new MessageListener() {

                        @Override
                        public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
                            // Only SMS_SEND_RESP is handled; the result is stored and the waiting
                            // sender is woken while the lock is held, so sendTextMessage reads a
                            // value written before notify.
                            if (id.equals(SystemPubSubId.TelephonyService.SMS_SEND_RESP)) {
                                synchronized (mWaitForSmsSendRespLock) {
                                    ModemctrlSmsSendRespds response = (ModemctrlSmsSendRespds) message;
                                    mSmsSendResp = response.getErrorCode() == 0;
                                    // sendTextMessage holds the lock from publish until wait, so
                                    // this block cannot run for the response to that request
                                    // before the sender is waiting.
                                    mWaitForSmsSendRespLock.notify();
                                }
                            }

                        }
                    };
                }
            });
        } else {
            Log.e(LOG_TAG, "Looper of HandlerThread not available.");
        }

        Log.d(LOG_TAG, "Waiting for initial state response.");

        // The first request goes out only after the response subscription above, so an immediate
        // reply is not missed.
        mMessenger.publish(ChannelIntern.MODEMCTRL_CHANNEL, SystemPubSubId.ModemInfo.INITIAL_STATE_REQ, null);
        // Retry chain: each run republishes the request and reschedules itself until
        // INITIALIZATION_RETRIES is reached. With 3, retries go out one, two and three periods
        // after start; on the fourth period the counter equals 3, so the runnable logs and
        // registers the service without initial data.
        mStartupTimeout = new Runnable() {
            @Override
            public void run() {
                if (mInitRetryCounter < INITIALIZATION_RETRIES) {
                    mInitRetryCounter++;
                    Log.e(LOG_TAG, "Missing initialization by modem control. Retry sending initial state request.");

                    mMessenger.publish(ChannelIntern.MODEMCTRL_CHANNEL, SystemPubSubId.ModemInfo.INITIAL_STATE_REQ,
                            null);

                    // Reposts this same runnable, so mStartupTimeout still names it and a single
                    // removeCallbacks in the response handler cancels whichever retry is pending.
                    mHandler.postDelayed(this, STARTUP_TIMEOUT);
                } else {
                    // On this path the service is registered so clients can bind, but until a late
                    // response arrives no indication listener is subscribed and the caches keep
                    // their defaults.
                    Log.wtf(LOG_TAG, "Missing initialization by modem control after "
                            + mInitRetryCounter
                            + " retries. Service won't function properly.");
                    // In case the service was not already registered.
                    ServiceManager.addService("telephonyService", mBinder);
                }
            }
        };
        // Arms the first timeout; if INITIAL_STATE_RESP arrives first, its listener cancels this
        // runnable.
        mHandler.postDelayed(mStartupTimeout, STARTUP_TIMEOUT);
    }

    @Override
    public void onDestroy() {
        // A call still in progress is stopped at the modem and ended locally with LOCAL_ENDED. A
        // record starts in state 0, so a call that never left state 0 gets no state callback here
        // and is not moved to mLastEndedCall.
        if (mActiveCall != null) {
            mMessenger.publish(ChannelIntern.MODEMCTRL_CHANNEL, SystemPubSubId.TelephonyService.VOICE_STOP_CALL_IND,
                    null);
            mActiveCall.setTerminationReason(TelephonyManager.TerminationReason.LOCAL_ENDED);
            mActiveCall.processPhoneCallStateChange(0);
        }

        ServiceManager.removeService("telephonyService");

        // Every listener subscribed in onCreate or in the initial state handler is unsubscribed
        // with the same instance, including those that were never subscribed because no initial
        // response came.
        mMessenger.unsubscribe(ChannelIntern.MODEMCTRL_CHANNEL, SystemPubSubId.TelephonyService.SMS_RECEIVED_IND,
                mModemSMSReceivedMessageListener);
        mMessenger.unsubscribe(ChannelIntern.MODEMCTRL_CHANNEL, SystemPubSubId.ModemInfo.DATA_CALL_STATE_IND,
                mModemDataCallStateMessageListener);
        mMessenger.unsubscribe(ChannelIntern.MODEMCTRL_CHANNEL, SystemPubSubId.ModemInfo.RADIO_OPERATOR_IND,
                mModemRadioOperatorMessageListener);
        mMessenger.unsubscribe(ChannelIntern.MODEMCTRL_CHANNEL, SystemPubSubId.TelephonyService.SIM_INFO_IND,
                mModemSIMInfoMessageListener);
        mMessenger.unsubscribe(ChannelIntern.MODEMCTRL_CHANNEL, SystemPubSubId.TelephonyService.VOICE_CALL_STATE_IND,
                mModemVoiceCallStateMessageListener);
        mMessenger.unsubscribe(ChannelIntern.MODEMCTRL_CHANNEL, SystemPubSubId.TelephonyService.VOICE_INCOMING_CALL_IND,
                mModemVoiceIncomingCallMessageListener);
        mMessenger.unsubscribe(ChannelIntern.MODEMCTRL_CHANNEL, SystemPubSubId.ModemInfo.RADIO_ACTIVE_RAT_IND,
                mModemRadioActiveRATMessageListener);
        mMessenger.unsubscribe(ChannelIntern.MODEMCTRL_CHANNEL, SystemPubSubId.ModemInfo.RADIO_SERVICE_STATE_IND,
                mModemRadioServiceStateMessageListener);
        mMessenger.unsubscribe(ChannelIntern.MODEMCTRL_CHANNEL, SystemPubSubId.ModemInfo.INITIAL_STATE_RESP,
                mModemInitialStateMessageListener);

        // Unsubscribed before the thread that created it is quit.
        mMessenger.unsubscribe(ChannelIntern.MODEMCTRL_CHANNEL, SystemPubSubId.TelephonyService.SMS_SEND_RESP,
                mAsyncListener);
        mAsyncListenerThread.quit();

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Asks the modem to stop the call and arms a fallback: if no end report clears the call within
     * HANG_UP_TIMEOUT, the runnable forces state 0 itself. While mHangUpTimeout is non-null a
     * repeated hang-up publishes nothing; the field is cleared when the runnable runs or when the
     * call reaches state 0 or 30.
     */
    private void hangUpCall() {
        if (mHangUpTimeout == null) {
            mMessenger.publish(ChannelIntern.MODEMCTRL_CHANNEL, SystemPubSubId.TelephonyService.VOICE_STOP_CALL_IND,
                    null);

            mHangUpTimeout = new Runnable() {
                @Override
                public void run() {
                    // Once the call has ended, mActiveCall is already null and nothing happens;
                    // otherwise state 0 runs the usual end-of-call cleanup in
                    // processPhoneCallStateChange.
                    if (mActiveCall != null && mActiveCall.getCallState() != 0) {
                        mActiveCall.processPhoneCallStateChange(0);
                    }

                    mHangUpTimeout = null;
                }
            };

            mHandler.postDelayed(mHangUpTimeout, HANG_UP_TIMEOUT);
        }
    }

    /**
     * Translates the modem's active RAT code into the TelephonyManager network type: 1 to 2, 2 to
     * 3, 3 to 13, 4 to 4, and any other code to 0. Example: a RAT indication carrying 3 stores
     * mNetworkType 13.
     */
    private static int modemCtrlMcRatToTelephonyManagerNetworkType(int mcRat) {
        switch (mcRat) {
        case 1:
            return 2;
        case 2:
            return 3;
        case 3:
            return 13;
        case 4:
            return 4;
        default:
            return 0;
        }
    }

    /**
     * Passes modem connection status codes 0 through 9 through unchanged and maps anything else to
     * -1, the value mDataConnectionState starts with. Example: status 12 yields -1, and the data
     * call listener notifies only if the cached state was not already -1.
     */
    private static int modemCtrlMcConnStatToTelephonyManagerData(int mcConnStat) {
        switch (mcConnStat) {
        case 0:
            return 0;
        case 1:
            return 1;
        case 2:
            return 2;
        case 3:
            return 3;
        case 4:
            return 4;
        case 5:
            return 5;

        case 6:
            return 6;
        case 7:
            return 7;
        case 8:
            return 8;
        case 9:
            return 9;
        default:
            return -1;
        }
    }

    /**
     * Tracks one call, either incoming (PhoneCall) or outgoing (IPhoneCall); the chosen
     * constructor sets exactly one of the two fields. mState starts at 0, so a change to 0 on a
     * fresh record is ignored, and mTerminationReason stays NOT_AVAILABLE until an upper layer or
     * the modem's end report fills it.
     */
    private class PhoneCallRecord {
        private PhoneCall mIncomingPhoneCall = null;
        private IPhoneCall mOutgoingPhoneCall = null;
        private int mState = 0;
        private TelephonyManager.TerminationReason mTerminationReason = TelephonyManager.TerminationReason.NOT_AVAILABLE;

        /**
         * Initializes an incoming phone call record.
         *
         * @param incomingPhoneCall incoming phone call
         */
        public PhoneCallRecord(PhoneCall incomingPhoneCall) {
            mIncomingPhoneCall = incomingPhoneCall;
        }

        /**
         * Initializes an outgoing phone call record.
         *
         * @param outgoingPhoneCall outgoing phone call
         */
        public PhoneCallRecord(IPhoneCall outgoingPhoneCall) {
            mOutgoingPhoneCall = outgoingPhoneCall;
        }

        public int getCallState() {
            return mState;
        }

        TelephonyManager.TerminationReason getTerminationReason() {
            return mTerminationReason;
        }

        void setTerminationReason(TelephonyManager.TerminationReason reason) {
            mTerminationReason = reason;
        }

        /**
         * Compares the implementation objects behind the given call and the stored one with
         * equals, so two different wrappers around the same implementation count as the same call.
         * A null call, or a record with neither call set, gives false.
         */
        public boolean containsCall(IPhoneCall call) {
            if (call != null) {
                if (mIncomingPhoneCall != null) {
                    return ((IPhoneCall) call.getImplementation()).equals((mIncomingPhoneCall.mCallback
                            .getImplementation()));
                } else if (mOutgoingPhoneCall != null) {
                    return ((IPhoneCall) call.getImplementation()).equals((mOutgoingPhoneCall.getImplementation()));
                }
            }

            return false;
        }

        /**
         * Handles a modem VOICE_CALL_STATE_IND for this record: it first settles the termination
         * reason when the call ends, then forwards the state to processPhoneCallStateChange.
         */
        public void processModemVoiceCallStateChange(int callState, int termReason) {
            // Handle termination reason
            if (callState == 0) {
                // A reason already set locally, such as LOCAL_ENDED, CALL_FAILED_TIMEOUT or
                // WAIT_TONE_TIMEOUT, wins over the modem's, and only NOT_AVAILABLE is replaced.
                // Example: after the wait-tone timer set WAIT_TONE_TIMEOUT, a modem end with
                // reason 4 keeps WAIT_TONE_TIMEOUT. Codes 6 and unknown codes leave NOT_AVAILABLE.
                if (mTerminationReason == TelephonyManager.TerminationReason.NOT_AVAILABLE) { // Reason not provided by upper layers
                    TelephonyManager.TerminationReason reason;
                    switch (termReason) {
                    case 0:
                        reason = TelephonyManager.TerminationReason.NETWORK_FAILURE;
                        break;
                    case 1:
                        reason = TelephonyManager.TerminationReason.NOT_REACHABLE;
                        break;
                    case 2:
                        reason = TelephonyManager.TerminationReason.LINEBUSY_NUMBERBUSY;
                        break;
                    case 3:
                        reason = TelephonyManager.TerminationReason.LOCAL_ENDED;
                        break;
                    case 4:
                        reason = TelephonyManager.TerminationReason.REMOTE_ENDED;
                        break;
                    case 5:
                        reason = TelephonyManager.TerminationReason.SYSTEM_BUSY;
                        break;
                    case 6:
                        reason = TelephonyManager.TerminationReason.NOT_AVAILABLE;
                        break;
                    default:
                        reason = TelephonyManager.TerminationReason.NOT_AVAILABLE;
                        break;
                    }

                    mTerminationReason = reason;
                }
            }

            // Handle call state
            int state;
            // Only states 0 to 7, 10, 12 and 13 are accepted, each unchanged; any other value,
            // such as 8 or 11, returns early and the record keeps its previous state.
            switch (callState) {
            case 0:
                state = 0;
                break;
            case 1:
                state = 1;
                break;
            case 2:
                state = 2;
                break;
            case 3:
                state = 3;
                break;
            case 4:
                state = 4;
                break;
            case 5:
                state = 5;
                break;
            case 6:
                state = 6;
                break;
            case 7:
                state = 7;
                break;
            case 10:
                state = 10;
                break;
            case 12:
                state = 12;
                break;
            case 13:
                state = 13;
                break;
            default:
                return;
            }

            processPhoneCallStateChange(state);
        }

        /**
         * Applies a state only when it differs from the current one, so repeated reports are
         * ignored. States 0 and 30 both end the call: both timers are cancelled and the active
         * call moves to mLastEndedCall, where getTerminationReason can find it. Incoming records
         * then notify call listeners; outgoing records manage the setup timer and call back the
         * client.
         */
        public void processPhoneCallStateChange(int state) {
            if (state != mState) {
                mState = state;

                // Handle call establishment timeouts
                if (state == 0 || state == 30) {
                    // In case the call was not yet responded or was hang up before.
                    mHandler.removeCallbacks(mHangUpTimeout);
                    // Clearing the field lets hangUpCall publish again for a later call.
                    mHangUpTimeout = null;

                    mHandler.removeCallbacks(mCallSetupTimeout);
                    mCallSetupTimeout = null;

                    // Active call has ended.
                    mLastEndedCall = mActiveCall;
                    // From here dial accepts a new call, since mActiveCall is null.
                    mActiveCall = null;
                }

                if (mIncomingPhoneCall != null) {
                    notifyPhoneCallListeners();
                } else if (mOutgoingPhoneCall != null) {
                    // Check for call establishment timeouts.
                    if (state == 1) {
                        // Outgoing call dialing, start fail-call setup timer.
                        mHandler.removeCallbacks(mCallSetupTimeout);
                        // Replaces the wait-tone timer from dial with a call-failed timer of
                        // mCallFailedTimeoutVal. Example: with both values at 30000, dial at t=0
                        // and state 1 at t=5000, the call now fails at t=35000 unless state 2
                        // arrives or the call ends first.
                        mCallSetupTimeout = new Runnable() {
                            @Override
                            public void run() {
                                // In case no VOICE_ALERTING_IND or VOICE_CONNECTED_IND received.
                                mCallSetupTimeout = null;
                                if (mActiveCall != null) {
                                    Log.d(LOG_TAG, "Call failed timeout, terminate call");
                                    // The reason is set before hangUpCall so that the modem's
                                    // later end report does not overwrite it.
                                    mActiveCall.setTerminationReason(TelephonyManager.TerminationReason.CALL_FAILED_TIMEOUT);
                                    // In case no VOICE_STOP_CALL_IND received.
                                    hangUpCall();
                                }
                            }
                        };
                        mHandler.postDelayed(mCallSetupTimeout, mCallFailedTimeoutVal);
                    } else if (state == 2) {
                        // Outgoing call alerting, remove fail-call setup timer.
                        mHandler.removeCallbacks(mCallSetupTimeout);
                        // Only state 2 cancels the timer here; other non-ending states leave it
                        // running.
                        mCallSetupTimeout = null;
                    }

                    // The client callback comes after the timer handling and, for states 0 and 30,
                    // after mActiveCall is cleared, so a dial made from within the callback finds
                    // no active call.
                    try {
                        mOutgoingPhoneCall.onCallStateChanged(state);
                    } catch (RemoteException e) {
                        Log.e(LOG_TAG, e.getMessage());
                    }

                }
            }
        }

        /**
         * Reports the incoming call and its current state to each listener under
         * TELEPHONY_SERVICE; a null iterator means nothing is registered.
         */
        private void notifyPhoneCallListeners() {
            Iterator iterator = mPhoneCallListeners.getIterator(TELEPHONY_SERVICE);
            if (iterator != null) {
                while (iterator.hasNext()) {
                    IPhoneCallListener listener = (IPhoneCallListener) iterator.next();
                    listener.onIncomingCall(mIncomingPhoneCall, mState);
                }
            }
        }
    }

    /**
     * Builds an SmsMessage from a modem SMS_RECEIVED_IND and hands it to each registered SMS
     * listener.
     */
    private class ModemSMSReceivedMessageListener extends MessageListener {
        @Override
        public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
            if (id.equals(SystemPubSubId.TelephonyService.SMS_RECEIVED_IND)) {
                ModemctrlSmsReceivedIndds mcSmsMessage = (ModemctrlSmsReceivedIndds) message;

                // The originating address is decoded with the platform default charset, while the
                // text below uses UTF-8; only the first getOrigAdressLen bytes are used.
                String origAdress = new String(mcSmsMessage.getOrigAdress(), 0, mcSmsMessage.getOrigAdressLen());
                int messageClass = mcSmsMessage.getMsgClass();
                SmsMessage smsMessage;

                // A positive data length marks a binary message; otherwise the text field is used.
                // Example: dataLen 0 with textLen 5 yields a text SMS built from the first 5 text
                // bytes.
                if (mcSmsMessage.getDataLen() > 0) { // Raw SMS - Basically a byte array.
                    // Copies exactly getDataLen bytes, so the array returned by getData must be at
                    // least that long.
                    byte[] data = new byte[mcSmsMessage.getDataLen()];

                    for (int i = 0; i < mcSmsMessage.getDataLen(); i++) {
                        data[i] = (byte) (mcSmsMessage.getData()[i] & 0xFF);
                    }

                    smsMessage = SmsDataMessage.createIncomingSms(origAdress, null, data, messageClass);
                } else { // Text SMS
                    String text = new String(mcSmsMessage.getText(), 0, mcSmsMessage.getTextLen(), UTF8_CHARSET);

                    smsMessage = SmsTextMessage.createIncomingSms(origAdress, null, text, messageClass);
                }

                // Notify SMS listeners
                Iterator iterator = mSmsListeners.getIterator(TELEPHONY_SERVICE);
                if (iterator != null) {
                    while (iterator.hasNext()) {
                        ISmsListener listener = (ISmsListener) iterator.next();
                        listener.onIncomingSms(smsMessage);
                    }
                }
            }
        }
    }

    /**
     * Tracks only the PDP context with id 0. Its status is mapped and cached, and listeners whose
     * mask has bit 0x40 set are told only when the mapped value changes.
     */
    private class ModemDataCallStateMessageListener extends MessageListener {
        @Override
        public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
            if (id.equals(SystemPubSubId.ModemInfo.DATA_CALL_STATE_IND)) {
                ModemctrlDataCallStateIndds mcState = (ModemctrlDataCallStateIndds) message;
                // Reports for any other PDP id are dropped without logging.
                if (mcState.getPdpId() == 0) {
                    int state = modemCtrlMcConnStatToTelephonyManagerData(mcState.getStatus());

                    if (mDataConnectionState != state) {
                        mDataConnectionState = state;
                        Iterator itr = mPhoneStateListeners.entrySet().iterator();
                        while (itr.hasNext()) {
                            Map.Entry entry = (Map.Entry)itr.next();

                            Pair pair = (Pair) entry.getValue();
                            IPhoneStateListener listener = (IPhoneStateListener) pair.first;
                            int events = ((Integer) pair.second).intValue();

                            // Each notification also carries the current mNetworkType, which RAT
                            // indications update without notifying anyone themselves.
                            if ((events & 0x40) != 0) {
                                // A RemoteException unregisters the listener through listen with
                                // mask 0; the ConcurrentHashMap iterator tolerates that removal
                                // during the loop.
                                try {
                                    listener.onDataConnectionStateChanged(mDataConnectionState, mNetworkType);
                                } catch (RemoteException e) {
                                    // Remove registration.
                                    mImpl.listen(listener, 0);
                                }
                            }
                        }
                    }
                }
            } else {
                Log.d(LOG_TAG, "Unexpected msg received");
            }
        }
    }

    /**
     * Reports whether the APN for the given PdpId is configured, reading the same flags as
     * getInitialAPNStatus; any other id gives false.
     */
    private boolean isConfigured(MobileNetworkParameterSet.PdpId id) {
        if(id.equals(MobileNetworkParameterSet.PdpId.PDP_GREY_SERVICES)) {
            return mIsAPNStarted;
        } else if (id.equals(MobileNetworkParameterSet.PdpId.PDP_COLORED_SERVICES)) {
            return mIsAPN2Started;
        }

        return false;
    }

    /**
     * Sends an APN configuration result to listeners whose mask has bit 0x800 set, unregistering
     * any that throw RemoteException.
     */
    private void notifyApnConfigurationRespListener(MobileNetworkParameterSet.PdpId pdpId, boolean isSuccess, boolean isStarted) {
        Iterator itr = mPhoneStateListeners.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry entry = (Map.Entry)itr.next();

            Pair pair = (Pair) entry.getValue();
            IPhoneStateListener listener = (IPhoneStateListener) pair.first;
            int events = ((Integer) pair.second).intValue();

            if ((events & 0x800) != 0) {
                try {
                    listener.apnConfigurationResp(pdpId, isSuccess,isStarted);
                } catch (RemoteException e) {
                    // Remove registration.
                    mImpl.listen(listener, 0);
                }
            }
        }
    }

    /**
     * Replaces the cached operator from a RADIO_OPERATOR_IND. The operator is kept only when MCC
     * and MNC are present, both parse as integers and the MCC is exactly three characters;
     * otherwise mNetworkOperatorInfo becomes null, so the name, MCC+MNC and country ISO queries
     * return null.
     */
    private class ModemRadioOperatorMessageListener extends MessageListener {
        @Override
        public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
            if (id.equals(SystemPubSubId.ModemInfo.RADIO_OPERATOR_IND)) {
                ModemctrlRadioOperatorIndds mcOperator = (ModemctrlRadioOperatorIndds) message;
                // A missing or zero-length MCC or MNC clears the cache before any parsing.
                if (null == mcOperator.getMcc() || mcOperator.getMccLen() == 0
                        || null == mcOperator.getMnc() || mcOperator.getMncLen() == 0) {
                    mNetworkOperatorInfo = null;
                    Log.e(LOG_TAG, "Missing MCC or MNC (Operator)");
                } else {
                    MobileNetworkParameterSet operatorInfo = new MobileNetworkParameterSet();
                    // The name is decoded before validation, but it is discarded together with the
                    // set if the codes fail.
                    operatorInfo.setName(new String(mcOperator.getOpName(), 0, mcOperator.getOpNameLen(), UTF8_CHARSET));

                    String opMcc = new String(mcOperator.getMcc(), 0, mcOperator.getMccLen());
                    String opMnc = new String(mcOperator.getMnc(), 0, mcOperator.getMncLen());
                    try {
                        // The parse results are thrown away; these calls only validate. Example:
                        // MCC "12" with MNC "34" parses but fails the length check, so the
                        // operator becomes null, while MCC "123" with MNC "45" stores MCC+MNC
                        // "12345".
                        Integer.parseInt(opMcc);
                        Integer.parseInt(opMnc);
                        if (opMcc.length() != 3) { // MCC has exactly 3 digits
                            throw new NumberFormatException("MCC length invalid, 3 expected");
                        }

                        operatorInfo.setMccMnc(opMcc + opMnc);
                    } catch (NumberFormatException e) {
                        Log.e(LOG_TAG, "Invalid MCC or MNC (Operator): " + opMcc + ", " + opMnc, e);
                        operatorInfo = null;
                    }

                    mNetworkOperatorInfo = operatorInfo;
                }
                // Roaming is updated from every indication, even one whose operator codes were
                // rejected.
                mIsNetworkRoaming = (mcOperator.getRoaming() == 1);
            }
        }
    }

    /**
     * Replaces mSimInfo from a SIM_INFO_IND and compares the SIM operator string before and after.
     * A new non-null MCC+MNC that differs from the old one clears both APN flags, while a null new
     * value leaves them as they are. Listeners are notified in each case with the new value, which
     * may be null.
     */
    private class ModemSIMInfoMessageListener extends MessageListener {
        @Override
        public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
            if (id.equals(SystemPubSubId.TelephonyService.SIM_INFO_IND)) {
                String mccMncOld = mImpl.getSimOperator();
                // The old value has to be read before this assignment, because getSimOperator
                // reads mSimInfo.
                mSimInfo = new SimInfo((ModemctrlSimInfoIndds) message);
                String mccMncNew = mImpl.getSimOperator();
                if (null != mccMncNew && !mccMncNew.equals(mccMncOld)) {
                    mIsAPNStarted = false;
                    mIsAPN2Started = false;
                }
                // notify SIM info listeners
                notifySimInfoIndicationListener(mccMncNew);
            }
        }
    }

    /**
     * Sends the SIM operator string to listeners whose mask has bit 0x1000 set, unregistering any
     * that throw RemoteException.
     */
    private void notifySimInfoIndicationListener(String mccMnc) {
        Iterator itr = mPhoneStateListeners.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry entry = (Map.Entry)itr.next();

            Pair pair = (Pair) entry.getValue();
            IPhoneStateListener listener = (IPhoneStateListener) pair.first;
            int events = ((Integer) pair.second).intValue();

            if ((events & 0x1000) != 0) {
                try {
                    listener.simInfoIndication(mccMnc);
                } catch (RemoteException e) {
                    // Remove registration.
                    mImpl.listen(listener, 0);
                }
            }
        }
    }

    /**
     * Modem call state reports reach only the current active call; with none active they are
     * dropped.
     */
    private class ModemVoiceCallStateMessageListener extends MessageListener {
        @Override
        public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
            if (id.equals(SystemPubSubId.TelephonyService.VOICE_CALL_STATE_IND)) {
                ModemctrlVoiceCallStateIndds state = (ModemctrlVoiceCallStateIndds) message;
                if (mActiveCall != null) {
                    mActiveCall.processModemVoiceCallStateChange(state.getCallState(), state.getTermReason());
                }
            }
        }
    }

    /**
     * Incoming call indications are only logged; no PhoneCallRecord is created for them.
     */
    private class ModemVoiceIncomingCallMessageListener extends MessageListener {
        @Override
        public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
            if (id.equals(SystemPubSubId.TelephonyService.VOICE_INCOMING_CALL_IND)) {
                Log.w(LOG_TAG, "Incoming voice calls are not supported.");
            }
        }
    }

    /**
     * Only the cached network type changes here and no listener is notified, so the new value
     * reaches clients through getNetworkType or the next data connection notification.
     */
    private class ModemRadioActiveRATMessageListener extends MessageListener {
        @Override
        public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
            if (id.equals(SystemPubSubId.ModemInfo.RADIO_ACTIVE_RAT_IND)) {
                ModemctrlRadioActiveRatIndds activeRat = (ModemctrlRadioActiveRatIndds) message;
                mNetworkType = modemCtrlMcRatToTelephonyManagerNetworkType(activeRat.getActiveRat());
            }
        }
    }

    /**
     * Handles the initial state snapshot from modem control. It cancels the startup retry and
     * rebuilds the cached SIM, operator, device, network and service values from the response. It
     * then registers the binder, and only after that subscribes to the ongoing indications, so no
     * indication is processed before the snapshot. Absent byte arrays become empty strings, and a
     * missing or unparsable SIM MCC or MNC becomes -1.
     */
    private class ModemInitialStateMessageListener extends MessageListener {
        @Override
        public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
            if (id.equals(SystemPubSubId.ModemInfo.INITIAL_STATE_RESP)) {
                // Cancels whichever retry runnable is pending; the chain reposts the same object,
                // so this one call stops it.
                mHandler.removeCallbacks(mStartupTimeout);

                ModemctrlInitialStateRespds mcInitialState = (ModemctrlInitialStateRespds) message;
                // Each field is decoded with the platform default charset and cut to its reported
                // length; a null array yields "" instead of an exception.
                String euiccid = (null == mcInitialState.getEuiccid()) ? "" : new String(mcInitialState.getEuiccid(), 0, mcInitialState.getEuiccidLen());
                String serialNumber = (null == mcInitialState.getIccid()) ? "" : new String(mcInitialState.getIccid(), 0, mcInitialState.getIccidLen());
                String subscriberId = (null == mcInitialState.getImsi()) ? "" : new String(mcInitialState.getImsi(), 0, mcInitialState.getImsiLen());

                String simMcc = (null == mcInitialState.getSimMcc()) ? "" : new String(mcInitialState.getSimMcc(), 0, mcInitialState.getSimMccLen());
                int mcc = -1;
                // An empty MCC skips parsing and stays -1 without a log; a non-numeric one such as
                // "abc" is logged and also stays -1.
                if (!simMcc.isEmpty()) {
                    try {
                        mcc = Integer.parseInt(simMcc);
                    } catch (NumberFormatException e) {
                        Log.e(LOG_TAG, "Invalid MCC (SIM): " + simMcc, e);
                    }
                }

                String simMnc = (null == mcInitialState.getSimMnc()) ? "" : new String(mcInitialState.getSimMnc(), 0, mcInitialState.getSimMncLen());
                int mnc = -1;
                if (!simMnc.isEmpty()) {
                    try {
                        mnc = Integer.parseInt(simMnc);
                    } catch (NumberFormatException e) {
                        Log.e(LOG_TAG, "Invalid MNC (SIM): " + simMnc, e);
                    }
                }

                String line1Number = (null == mcInitialState.getPhoneNum()) ? "" : new String(mcInitialState.getPhoneNum(), 0, mcInitialState.getPhoneNumLen());

                mSimInfo = new SimInfo(euiccid, serialNumber, subscriberId, mcc, mnc, line1Number);

                // Same operator validation as the operator indication: missing codes, non-integer
                // codes or an MCC that is not three characters leave mNetworkOperatorInfo null.
                if (null == mcInitialState.getOpMcc() || mcInitialState.getOpMccLen() == 0
                        || null == mcInitialState.getOpMnc() || mcInitialState.getOpMncLen() == 0) {
                    mNetworkOperatorInfo = null;
                    Log.e(LOG_TAG, "Missing MCC or MNC (Operator)");
                } else {
                    MobileNetworkParameterSet operatorInfo = new MobileNetworkParameterSet();
                    operatorInfo.setName(new String(mcInitialState.getOpName(), 0, mcInitialState.getOpNameLen(),
                            UTF8_CHARSET));

                    String opMcc = new String(mcInitialState.getOpMcc(), 0, mcInitialState.getOpMccLen());
                    String opMnc = new String(mcInitialState.getOpMnc(), 0, mcInitialState.getOpMncLen());
                    try {
                        Integer.parseInt(opMcc);
                        Integer.parseInt(opMnc);
                        if (opMcc.length() != 3) { // MCC has exactly 3 digits
                            throw new NumberFormatException("MCC length invalid, 3 expected");
                        }

                        operatorInfo.setMccMnc(opMcc + opMnc);
                    } catch (NumberFormatException e) {
                        Log.e(LOG_TAG, "Invalid MCC or MNC (Operator): " + opMcc + ", " + opMnc, e);
                        operatorInfo = null;
                    }

                    mNetworkOperatorInfo = operatorInfo;
                }
                mIsNetworkRoaming = (mcInitialState.getRoaming() == 1);
                mNetworkType = modemCtrlMcRatToTelephonyManagerNetworkType(mcInitialState.getActiveRat());

                String imei = (null == mcInitialState.getImei()) ? "" : new String(mcInitialState.getImei(), 0, mcInitialState.getImeiLen());
                String imeisv = (null == mcInitialState.getImeisv()) ? "" : new String(mcInitialState.getImeisv(), 0, mcInitialState.getImeisvLen());
                // A missing IMEI or IMEISV is stored as "", so once this response is handled
                // getDeviceId returns "" rather than null.
                mDeviceId = new DeviceId(imei, imeisv);

                // The modem's state is narrowed to int; existing listeners are not told about it
                // here, but any listener registered later receives it at once through listen.
                mServiceState.setState((int) mcInitialState.getState());
                // Mapped through the same 0 to 9 pass-through as the data call listener; no
                // listener is notified here.
                mDataConnectionState = modemCtrlMcConnStatToTelephonyManagerData(mcInitialState.getPdp1State());

                mIsAPNStarted = mcInitialState.getGreyAPNConfigured();
                mIsAPN2Started = mcInitialState.getColoredAPNConfigured();

                // Registration happens only now, once the caches hold modem values; the startup
                // timeout path is the only other place that registers.
                ServiceManager.addService("telephonyService", mBinder);

                // The async listener is subscribed here rather than in onCreate, so before this
                // point no SMS_SEND_RESP reaches it and a sendTextMessage call made earlier times
                // out.
                mMessenger.subscribe(ChannelIntern.MODEMCTRL_CHANNEL,
                        SystemPubSubId.TelephonyService.SMS_SEND_RESP, mAsyncListener);
                mMessenger.subscribe(ChannelIntern.MODEMCTRL_CHANNEL,
                        SystemPubSubId.TelephonyService.SMS_RECEIVED_IND, mModemSMSReceivedMessageListener);
                mMessenger.subscribe(ChannelIntern.MODEMCTRL_CHANNEL,
                        SystemPubSubId.ModemInfo.DATA_CALL_STATE_IND, mModemDataCallStateMessageListener);
                mMessenger.subscribe(ChannelIntern.MODEMCTRL_CHANNEL,
                        SystemPubSubId.ModemInfo.RADIO_OPERATOR_IND, mModemRadioOperatorMessageListener);
                mMessenger.subscribe(ChannelIntern.MODEMCTRL_CHANNEL,
                        SystemPubSubId.TelephonyService.SIM_INFO_IND, mModemSIMInfoMessageListener);
                mMessenger.subscribe(ChannelIntern.MODEMCTRL_CHANNEL,
                        SystemPubSubId.TelephonyService.VOICE_CALL_STATE_IND, mModemVoiceCallStateMessageListener);
                mMessenger.subscribe(ChannelIntern.MODEMCTRL_CHANNEL,
                        SystemPubSubId.TelephonyService.VOICE_INCOMING_CALL_IND,
                        mModemVoiceIncomingCallMessageListener);
                mMessenger.subscribe(ChannelIntern.MODEMCTRL_CHANNEL,
                        SystemPubSubId.ModemInfo.RADIO_ACTIVE_RAT_IND, mModemRadioActiveRATMessageListener);
                mMessenger.subscribe(ChannelIntern.MODEMCTRL_CHANNEL,
                        SystemPubSubId.ModemInfo.RADIO_SERVICE_STATE_IND,mModemRadioServiceStateMessageListener);

                Log.d(LOG_TAG, "Received initial state response.");
            }
        }
    }

    /**
     * Builds a ServiceState from a RADIO_SERVICE_STATE_IND and, only when it differs from the
     * cached one by equals, stores it and notifies listeners whose mask has bit 1 set,
     * unregistering any that throw RemoteException.
     */
    private class ModemRadioServiceStateMessageListener extends MessageListener {
        @Override
        public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
            if (id.equals(SystemPubSubId.ModemInfo.RADIO_SERVICE_STATE_IND)) {
                ModemctrlRadioServiceStateIndds mcServiceState = (ModemctrlRadioServiceStateIndds) message;

                ServiceState newServiceState = new ServiceState();
                newServiceState.setState((int) mcServiceState.getState());
                if (!mServiceState.equals(newServiceState)) {
                    mServiceState = newServiceState;

                    Iterator itr = mPhoneStateListeners.entrySet().iterator();
                    while (itr.hasNext()) {
                        Map.Entry entry = (Map.Entry)itr.next();

                        Pair pair = (Pair) entry.getValue();
                        IPhoneStateListener listener = (IPhoneStateListener) pair.first;
                        int events = ((Integer) pair.second).intValue();

                        if ((events & 1) != 0) {
                            try {
                                listener.onServiceStateChanged(mServiceState);
                            } catch (RemoteException e) {
                                // Remove registration.
                                mImpl.listen(listener, 0);
                            }
                        }
                    }
                }
            }
        }
    }

    private class SimInfo {
        private String id = null;
        private String serialNumber = null;
        private String subscriberId = null;
        private int mcc = -1;
        private int mnc = -1;
        private String line1Number = null;

        public SimInfo(String id, String serialNumber, String subscriberId,  int mcc, int mnc, String line1Number) {
            this.id = id;
            this.serialNumber = serialNumber;
            this.subscriberId = subscriberId;
            this.mcc = mcc;
            this.mnc = mnc;
            this.line1Number = line1Number;
        }

        /**
         * Built from a SIM_INFO_IND. Each string is the first Len bytes of its array in the
         * platform default charset, and an MCC or MNC that fails to parse is logged and left at
         * -1. Example: MCC bytes "123" with length 3 give mcc 123, while an empty MCC gives -1.
         */
        public SimInfo(ModemctrlSimInfoIndds mcSimInfo) {
            id = new String(mcSimInfo.getEuiccid(), 0, mcSimInfo.getEuiccidLen());
            serialNumber = new String(mcSimInfo.getIccid(), 0, mcSimInfo.getIccidLen());
            subscriberId = new String(mcSimInfo.getImsi(), 0, mcSimInfo.getImsiLen());

            try {
                mcc = Integer.parseInt(new String(mcSimInfo.getMcc(), 0, mcSimInfo.getMccLen()));
            } catch (NumberFormatException e) {
                Log.e(LOG_TAG, "Invalid MCC (SIM): " + new String(mcSimInfo.getMcc(), 0, mcSimInfo.getMccLen()), e);
            }

            try {
                mnc = Integer.parseInt(new String(mcSimInfo.getMnc(), 0, mcSimInfo.getMncLen()));
            } catch (NumberFormatException e) {
                Log.e(LOG_TAG, "Invalid MNC (SIM): " + new String(mcSimInfo.getMnc(), 0, mcSimInfo.getMncLen()), e);
            }

            line1Number = new String(mcSimInfo.getPhoneNum(), 0, mcSimInfo.getPhoneNumLen());
        }

        public String getId() {
            return id;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        public String getSubscriberId() {
            return subscriberId;
        }

        public int getMcc() {
            return mcc;
        }

        public int getMnc() {
            return mnc;
        }

        public String getLine1Number() {
            return line1Number;
        }
    }

    /**
     * Immutable pair of the IMEI and IMEISV strings taken from the initial state response.
     */
    private class DeviceId {
        private final String imei;
        private final String imeiSv;

        public DeviceId(String imei, String imeiSv) {
            this.imei = imei;
            this.imeiSv = imeiSv;
        }

        public String getImei() {
            return imei;
        }

        public String getImeiSv() {
            return imeiSv;
        }
    }

    /**
     * Client-facing ITelephonyManager implementation wrapped into mBinder. Most getters read the
     * caches filled by the modem listeners and return null while a cache is empty, and several
     * methods only log that they are not expected to be called and return a fixed value.
     */
    private class ITelephonyManagerIntern implements ITelephonyManager {
        @Override
        public void dial(IPhoneCall phoneCall, String destinationAddress) {
            // Only one call at a time. With no active call and a non-null destination, a record is
            // created before VOICE_START_CALL_IND is published and the wait-tone timer is armed. A
            // null destination or an existing call is rejected at once with state 30, and the
            // rejected record is stored as mLastEndedCall with its reason, where
            // getTerminationReason can find it.
            if (mActiveCall == null) {
                if (destinationAddress != null) {

                    mActiveCall = new PhoneCallRecord(phoneCall);

                    ModemctrlVoiceStartCallIndds call = new ModemctrlVoiceStartCallIndds();
                    // getBytes uses the platform default charset.
                    call.setDestAdress(destinationAddress.getBytes());
                    mMessenger.publish(ChannelIntern.MODEMCTRL_CHANNEL,
                            SystemPubSubId.TelephonyService.VOICE_START_CALL_IND, call);

                    // Wait-tone timer, later replaced by the call-failed timer if the call reaches
                    // state 1. If it fires while the call is still in state 0, the modem is told
                    // to stop and the record ends with state 30 directly, since a change to 0
                    // would be ignored by a record already at 0; otherwise hangUpCall runs with
                    // its own fallback.
                    mCallSetupTimeout = new Runnable() {
                        @Override
                        public void run() {
                            // We got a timeout, we have to terminate the call.
                            mCallSetupTimeout = null;
                            if (mActiveCall != null) {
                                Log.d(LOG_TAG, "Wait tone timeout, terminate call");
                                mActiveCall.setTerminationReason(TelephonyManager.TerminationReason.WAIT_TONE_TIMEOUT);
                                // We're still waiting for a positive response.
                                if (mActiveCall.getCallState() == 0) {
                                    // Since the call hasn't been established, stop it and
                                    // change call state here to call the callback function.
                                    mMessenger.publish(ChannelIntern.MODEMCTRL_CHANNEL,
                                            SystemPubSubId.TelephonyService.VOICE_STOP_CALL_IND, null);
                                    mActiveCall.processPhoneCallStateChange(30);
                                } else {
                                    // The call has been established even though the timeout occured, hang up.
                                    hangUpCall();
                                }
                            }
                        }
                    };
                    // Example: with mWaitToneTimeoutVal 30000 and no state report from the modem,
                    // the call ends with WAIT_TONE_TIMEOUT one timer period after dialing.
                    mHandler.postDelayed(mCallSetupTimeout, mWaitToneTimeoutVal);

                } else {
                    // A null destination never reaches the modem; the reason
                    // NUMBER_INVALID_INCOMPLETE is available through getTerminationReason right
                    // after the callback.
                    mLastEndedCall = new PhoneCallRecord(phoneCall);
                    mLastEndedCall.setTerminationReason(TelephonyManager.TerminationReason.NUMBER_INVALID_INCOMPLETE);
                    phoneCall.onCallStateChanged(30);
                }
            } else { // Split calls not supported
                // The rejected record never becomes active, so the ongoing call keeps running and
                // only mLastEndedCall changes.
                mLastEndedCall = new PhoneCallRecord(phoneCall);
                mLastEndedCall.setTerminationReason(TelephonyManager.TerminationReason.SYSTEM_BUSY);
                phoneCall.onCallStateChanged(30);
            }
        }

        @Override
        public void accept(IPhoneCall phoneCall) {
            Log.w(LOG_TAG, "Method accept is to be implemented.");
        }

        @Override
        public void hangUp(IPhoneCall phoneCall) {
            // Hang-up requests for any call other than the active one are ignored, and a repeat
            // while a hang-up is pending is absorbed by hangUpCall.
            if (mActiveCall != null) {
                if (mActiveCall.containsCall(phoneCall)) {
                    hangUpCall();
                }
            }
        }

        @Override
        public TelephonyManager.TerminationReason getTerminationReason(IPhoneCall phoneCall) {
            // Only the most recent ended or rejected call has a reason available; for the active
            // call, or for a call that ended before another, NOT_AVAILABLE is returned. Example:
            // after a busy rejection, the ongoing call's record is not mLastEndedCall, so querying
            // it yields NOT_AVAILABLE until it ends.
            if (mLastEndedCall != null && mLastEndedCall.containsCall(phoneCall)) {
                return mLastEndedCall.getTerminationReason();
            }

            return TelephonyManager.TerminationReason.NOT_AVAILABLE;
        }

        @Override
        public void addPhoneCallListener(IPhoneCallListener listener) {
            // Same key that notifyPhoneCallListeners iterates.
            mPhoneCallListeners.addListener(TELEPHONY_SERVICE, listener);
        }

        @Override
        public void removePhoneCallListener(IPhoneCallListener listener) {
            mPhoneCallListeners.removeListener(listener);
        }

        @Override
        public boolean sendTextMessage(String destinationAddress, String scAddress, String text) {
            // A null destination returns false without publishing. A null service center or text
            // is sent as an empty byte array, and all strings use the platform default charset.
            if (destinationAddress == null) {
                return false;
            }

            ModemctrlSmsSendReqds sms = new ModemctrlSmsSendReqds();

            sms.setDestAdress(destinationAddress.getBytes());
            sms.setSmsc((scAddress == null) ? new byte[0] : scAddress.getBytes());
            sms.setText((text == null) ? new byte[0] : text.getBytes());

            // Publishing inside the lock means the async listener cannot store a result until wait
            // releases the monitor, so a fast response is not lost. The call blocks up to
            // SMS_SEND_RESP_TIMEOUT and then returns mSmsSendResp: false on timeout, true only for
            // error code 0.
            synchronized (mWaitForSmsSendRespLock) {
                mSmsSendResp = false; // Just in case, reset last result.

                mMessenger.publish(ChannelIntern.MODEMCTRL_CHANNEL, SystemPubSubId.TelephonyService.SMS_SEND_REQ, sms);
                try {
                    mWaitForSmsSendRespLock.wait(SMS_SEND_RESP_TIMEOUT);
                } catch (InterruptedException ex) {
                    // mSmsSendResp is returned even if the wait was interrupted.
                    Log.e(LOG_TAG, "", ex);
                }
            }

            return mSmsSendResp;
        }

        @Override
        public boolean sendMultipartTextMessage(String destinationAddress, String scAddress, List parts) {
            Log.e(LOG_TAG, "sendMultipartTextMessage is not expected to be called");
            return false;
        }

        @Override
        public boolean sendDataMessage(String destinationAddress, String scAddress, short destinationPort, byte[] data) {
            Log.e(LOG_TAG, "sendDataMessage is not expected to be called");
            return false;
        }

        @Override
        public void addSmsListener(ISmsListener listener) {
            mSmsListeners.addListener(TELEPHONY_SERVICE, listener);
        }

        @Override
        public void removeSmsListener(ISmsListener listener) {
            mSmsListeners.removeListener(listener);
        }

        @Override
        public String getDeviceSoftwareVersion() {
            // Null until the initial state response has created mDeviceId.
            return (mDeviceId != null ? mDeviceId.getImeiSv() : null);
        }

        @Override
        public String getDeviceId() {
            return (mDeviceId != null ? mDeviceId.getImei() : null);
        }

        @Override
        public CellLocation getCellLocation() {
            Log.e(LOG_TAG, "getCellLocation is not expected to be called");
            return null;
        }

        @Override
        public void enableLocationUpdates() {
            Log.e(LOG_TAG, "enableLocationUpdates is not expected to be called");
        }

        @Override
        public void disableLocationUpdates() {
            Log.e(LOG_TAG, "disableLocationUpdates is not expected to be called");
        }

        @Override
        public List getNeighboringCellInfo() {
            Log.e(LOG_TAG, "getNeighboringCellInfo is not expected to be called");
            return null;
        }

        @Override
        public int getCurrentPhoneType() {
            return 1;
        }

        @Override
        public String getNetworkOperatorName() {
            // Both operator getters return null when the last operator report was rejected, even
            // if it carried a name.
            return (mNetworkOperatorInfo != null ? mNetworkOperatorInfo.getName() : null);
        }

        @Override
        public String getNetworkOperator() {
            return (mNetworkOperatorInfo != null ? mNetworkOperatorInfo.getMccMnc() : null);
        }

        @Override
        public boolean isNetworkRoaming() {
            return mIsNetworkRoaming;
        }

        @Override
        public String getNetworkCountryIso() {
            // The stored MCC+MNC always starts with a three-character MCC, because other lengths
            // are rejected before it is stored. Example: "12345" gives the substring "123" and MCC
            // 123 for the country lookup.
            if (mNetworkOperatorInfo != null && mNetworkOperatorInfo.hasMccMnc()) {
                int mcc = Integer.parseInt(mNetworkOperatorInfo.getMccMnc().substring(0, 3));
                return MccTable.countryCodeForMcc(mcc);
            }

            return null;
        }

        @Override
        public int getNetworkType() {
            return mNetworkType;
        }

        @Override
        public boolean hasIccCard() {
            Log.e(LOG_TAG, "hasIccCard is not expected to be called");
            return false;
        }

        @Override
        public int getSimState() {
            Log.e(LOG_TAG, "getSimState is not expected to be called");
            return 0;
        }

        @Override
        public String getSimOperator() {
            // Joins the string forms from TelephonyManager.toMccString and toMncString; it returns
            // null when there is no SIM info or either conversion yields null. The SIM info
            // listener compares this value before and after an update to decide whether to clear
            // the APN flags.
            if (mSimInfo != null) {
                String mcc = TelephonyManager.toMccString(mSimInfo.getMcc());
                String mnc = TelephonyManager.toMncString(mSimInfo.getMnc());

                if (mcc != null && mnc != null) {
                    return mcc + mnc;
                }
            }

            return null;
        }

        @Override
        public String getSimOperatorName() {
            Log.e(LOG_TAG, "getSimOperatorName is not expected to be called");
            // Returns the MCC+MNC string of getSimOperator rather than a separate name.
            return getSimOperator();
        }

        @Override
        public String getSimCountryIso() {
            // The int MCC is passed as it is, including -1 when it was missing or invalid.
            return (mSimInfo != null ? MccTable.countryCodeForMcc(mSimInfo.getMcc()) : null);
        }

        @Override
        public String getSimSerialNumber() {
            return (mSimInfo != null ? mSimInfo.getSerialNumber() : null);
        }

        @Override
        public String getSubscriberId() {
            return (mSimInfo != null ? mSimInfo.getSubscriberId() : null);
        }

        @Override
        public String getLine1Number() {
            return (mSimInfo != null ? mSimInfo.getLine1Number() : null);
        }

        @Override
        public int getCallState() {
            Log.e(LOG_TAG, "getCallState is not expected to be called");
            // 0 when no call is active, the same as a fresh call record's state.
            return mActiveCall != null ? mActiveCall.getCallState() : 0;
        }

        @Override
        public int getDataActivity() {
            Log.e(LOG_TAG, "getDataActivity is not expected to be called");
            return 0;
        }

        @Override
        public int getDataState() {
            // -1 until the initial state response, and -1 again whenever the modem reports a
            // status outside 0 to 9.
            return mDataConnectionState;
        }

        @Override
        public void listen(IPhoneStateListener listener, int events) {
            // If events is 0, remove the listener from the registry.
            if (events != 0) {
                // Registration is keyed by asBinder(). A listener without a binder is ignored, and
                // a listener already present keeps its first mask, so changing the mask needs a
                // call with 0 first. Example: listen(l, 1) followed by listen(l, 0x41) leaves the
                // mask at 1.
                if (listener.asBinder() != null && !mPhoneStateListeners.containsKey(listener.asBinder())) {
                    mPhoneStateListeners.put(listener.asBinder(), new Pair(listener, new Integer(events)));
                    // Immediately update the subscriber about the current service state.
                    if ((events & 1) != 0) {
                        try {
                            // A failure here removes the entry directly from the map rather than
                            // through listen.
                            listener.onServiceStateChanged(mServiceState);
                        } catch (RemoteException e) {
                            // Remove registration.
                            mPhoneStateListeners.remove(listener.asBinder());
                        }
                    }
                    // Immediately update the subscriber about the current data connection state.
                    if ((events & 0x40) != 0) {
                        try {
                            // Sends the cached data state and network type; this call is still
                            // made even if the service state update above already removed the
                            // listener.
                            listener.onDataConnectionStateChanged(mDataConnectionState, mNetworkType);
                        } catch (RemoteException e) {
                            // Remove registration.
                            mPhoneStateListeners.remove(listener.asBinder());
                        }
                    }
                }
            } else {
                // Removal with mask 0 is also how the notify loops drop listeners that threw
                // RemoteException.
                if (listener.asBinder() != null) {
                    mPhoneStateListeners.remove(listener.asBinder());
                }
            }
        }

        @Override
        public List getAllCellInfo() {
            Log.e(LOG_TAG, "getAllCellInfo is not expected to be called");
            return null;
        }

        @Override
        public String getSimId() {
            // Returns the SimInfo id, which both SimInfo sources fill from the euiccid bytes.
            return (mSimInfo != null ? mSimInfo.getId() : null);
        }

        @Override
        public int getSignalStrength() {
            Log.e(LOG_TAG, "getSignalStrength is not expected to be called");
            return 0;
        }

        @Override
        public void setAirplaneMode(boolean enable) {
            Log.e(LOG_TAG, "setAirplaneMode is not expected to be called");
        }

        @Override
        public MobileNetworkParameterSet getNetworkOperatorInfo(int mcc, int mnc) {
            MobileNetworkParameterSet operatorInfo = new MobileNetworkParameterSet();
            return operatorInfo;
        }

        @Override
        public void setCallEstablishmentParams(int callFailedTimeout, int waitToneTimeout) {
            // Values are stored without checks and only affect timers armed after this call; a
            // timer already posted keeps its delay.
            mCallFailedTimeoutVal = callFailedTimeout;
            mWaitToneTimeoutVal = waitToneTimeout;
        }

        @Override
        public boolean getInitialAPNStatus(MobileNetworkParameterSet.PdpId pdpId) {
            // Compares from the constant's side, so a null pdpId gives false instead of throwing.
            // The flags come from the initial state response and are cleared when the SIM operator
            // changes.
            if (MobileNetworkParameterSet.PdpId.PDP_GREY_SERVICES.equals(pdpId)) {
                return mIsAPNStarted;
            } else if (MobileNetworkParameterSet.PdpId.PDP_COLORED_SERVICES.equals(pdpId)) {
                return mIsAPN2Started;
            }
            return false;
        }
    }
}
