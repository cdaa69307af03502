/*
 * Passes authentic-time requests from the vehicle to one of two backends and returns the resulting
 * timestamp or an error. A request arrives on AUTH_TIME_PACKAGE_REQ and is sent at once if the
 * backend route is enabled; otherwise the latest one is cached and sent later, when the
 * subscription listener or the topic-state listener reports the route enabled. The backend type
 * read in onCreate picks the route. MBB publishes an HTTP request on the cloud channel and answers
 * on the vehicle channel, while WIRELESSCAR publishes a protobuf request on the broker and answers
 * with a container topic. Clamp 15 off-to-on transitions are counted and reset on each valid
 * response, and WIRELESSCAR requests record their details and outcome in shared preferences.
 */
package coreservices.authtime;

import coreservices.configuration.ConfigurationManager;
import coreservices.configuration.OnlineServiceId;
import coreservices.configuration.PubSubTopicState;
import coreservices.configuration.PubSubTopicStateImpl;
import coreservices.configuration.PubSubTopicStateListener;
import coreservices.configuration.Subscription;
import coreservices.configuration.SubscriptionListener;
import coreservices.configuration.SystemConfigData;
import coreservices.pubsub.Channel;
import coreservices.pubsub.MessageObservable;
import coreservices.pubsub.MessageObserver;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.PublicationReport;
import coreservices.pubsub.SystemPubSubId;

import domain.backend.authtime_v1.proto.AuthtimeV1RequestTimestampResponseV1M0B0;
import domain.backend.authtime_v1.proto.AuthtimeV1RequestTimestampV1M0B0;
import domain.backend.mbb.v1.models.authentictime.authentictimesync.AuthenticTimeRequest;
import domain.vehicle.v1.models.AuthenticTimeContainer;
import domain.vehicle.v1.models.AuthenticTimeReq;
import domain.vehicle.v1.models.AuthenticTimeResp;
import domain.vehicle.v1.models.StatefulBool;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Map;

import mitetec.app.Service;
import mitetec.content.SharedPreferences;
import mitetec.os.Bundle;
import mitetec.util.Log;

import pubsub.MessageListener;
import pubsub.PubSubTopic;
import pubsub.SystemPubSubTopic;
import pubsub.broker.MessageBroker;

public class AuthenticTimeService extends Service {
    private static final String LOG_TAG = AuthenticTimeService.class
            .getSimpleName();

    private final Messenger mMessenger;

    private final MessageBroker mMessageBroker;

    /**
     * Off-to-on transitions of clamp 15 since the last valid timestamp response. Both response
     * listeners reset it to 0, and writeRequestDetailsToSharedPreferences stores it with each
     * WIRELESSCAR request.
     */
    private int clamp15Cycles = 0;

    /**
     * Starts false, so a first CLAMP_15 message with value true already counts as one transition.
     */
    private boolean previousClamp15Value = false;

    private final ConfigurationManager mConfigurationManager;

    private static final OnlineServiceId AUTH_TIME_SERVICE_ID = new OnlineServiceId(
            "authtime_v1");

    /**
     * Holds at most one pending request, and a newer request made while sending is disabled
     * overwrites it. Volatile makes writes visible across threads.
     */
    private volatile AuthenticTimeReq mAuthTimeRequestCache;

    /**
     * Set from the system configuration in onCreate. It selects the send route, the enabling
     * condition and the format of error responses.
     */
    private SystemConfigData.BackendType mBackendType;

    /**
     * Last enabled flag reported for AUTH_TIME_SERVICE_ID. It gates sending for every backend
     * other than WIRELESSCAR.
     */
    private boolean mSubscriptionEnabled;

    /**
     * Replaced by each topic-state callback. Until the first callback it is the object built in
     * the constructor with both flags false.
     */
    private PubSubTopicState mAuthTimeDeviceParametersTopicState;

    private final SubscriptionListener mSubscriptionListener;

    private final PubSubTopicStateListener mPubSubTopicStateListener;

    public AuthenticTimeService() {
        mMessenger = new Messenger();
        mMessageBroker = new MessageBroker();
        mConfigurationManager = new ConfigurationManager();
        mAuthTimeDeviceParametersTopicState = new PubSubTopicStateImpl(false,
                false);

        mSubscriptionListener = new SubscriptionListener() {

            @Override
            public void onSubscriptionChanged(OnlineServiceId onlineService,
                    Subscription subscription) {
                if (onlineService.equals(AUTH_TIME_SERVICE_ID)) {
                    // Flushes the cache only when the subscription goes from disabled to enabled.
                    // For WIRELESSCAR the device-parameters topic must also be enabled; otherwise
                    // the request stays cached until the topic-state listener sends it.
                    if (!mSubscriptionEnabled && subscription.isEnabled()
                            && mAuthTimeRequestCache != null
                            && (mBackendType != SystemConfigData.BackendType.WIRELESSCAR
                                    || mAuthTimeDeviceParametersTopicState.isEnabled())) {
                        Log.d(LOG_TAG,
                                "Send cached authTimeRequest");
                        sendAuthTimeTimestampRequest(mAuthTimeRequestCache);
                        // Clearing the cache after sending stops the other listener from sending
                        // the same request a second time.
                        mAuthTimeRequestCache = null;
                    }

                    // Recorded after the check, so the check compares against the previous value
                    // and sees the false-to-true transition.
                    mSubscriptionEnabled = subscription.isEnabled();
                }
            }
        };

        mPubSubTopicStateListener = new PubSubTopicStateListener() {

            @Override
            public void onStateChanged(
                    Map<PubSubTopic, PubSubTopicState> pubSubTopicStateMap) {
                // The map is looked up by the device-parameters topic, the one topic this listener
                // was registered for in onCreate.
                PubSubTopicState authTimeDeviceParametersTopicState = pubSubTopicStateMap
                        .get(SystemPubSubTopic.AuthTimeService.AUTH_TIME_DEVICE_PARAMETERS);
                mAuthTimeDeviceParametersTopicState = authTimeDeviceParametersTopicState;

                // Uses the shared enabling rule, so for backends other than WIRELESSCAR any topic
                // change also flushes the cache if the subscription is already enabled.
                if (mAuthTimeRequestCache != null
                        && isAuthTimeTimestampRequestStateEnabled()) {
                    Log.d(LOG_TAG,
                            "Send cached authTimeRequest as topic "
                                    + SystemPubSubTopic.AuthTimeService.AUTH_TIME_DEVICE_PARAMETERS
                                    + " is "
                                    + mAuthTimeDeviceParametersTopicState);
                    sendAuthTimeTimestampRequest(mAuthTimeRequestCache);
                    mAuthTimeRequestCache = null;
                }
            }
        };
    }

    @Override
    public void onCreate() {
        // Registers the HTTP response, MQTT response, vehicle request and clamp 15 listeners, then
        // the configuration listeners. onDestroy removes each one again with the same arguments.
        mMessenger
                .subscribe(
                        Channel.CLOUD_CHANNEL,
                        SystemPubSubId.AuthTimeService.AUTH_TIME_TIMESTAMP_HTTP_RESPONSE,
                        mHttpAuthTimeRespListener);
        mMessageBroker.subscribe(
                SystemPubSubTopic.AuthTimeService.AUTH_TIME_CLOUD_DATA,
                mMqttAuthTimeListener);
        mMessageBroker.subscribe(
                SystemPubSubTopic.AuthTimeService.AUTH_TIME_PACKAGE_REQ,
                mValAuthTimeReqListener);
        mMessageBroker.subscribe(PubSubTopic.Vehicle.CLAMP_15,
                mVehicleClamp15MessageListener);
        mConfigurationManager.addSubscriptionListener(AUTH_TIME_SERVICE_ID,
                mSubscriptionListener);
        mConfigurationManager.addStateListener(mPubSubTopicStateListener,
                Collections
                        .singleton(SystemPubSubTopic.AuthTimeService.AUTH_TIME_DEVICE_PARAMETERS));
        // The backend type is read after the listeners are registered and is not re-read while the
        // service lives.
        mBackendType = SystemConfigData.getInstance().getBackendType();
    }

    @Override
    public void onDestroy() {
        mMessenger
                .unsubscribe(
                        Channel.CLOUD_CHANNEL,
                        SystemPubSubId.AuthTimeService.AUTH_TIME_TIMESTAMP_HTTP_RESPONSE,
                        mHttpAuthTimeRespListener);
        mMessageBroker.unsubscribe(
                SystemPubSubTopic.AuthTimeService.AUTH_TIME_CLOUD_DATA,
                mMqttAuthTimeListener);
        mMessageBroker.unsubscribe(
                SystemPubSubTopic.AuthTimeService.AUTH_TIME_PACKAGE_REQ,
                mValAuthTimeReqListener);
        mMessageBroker.unsubscribe(PubSubTopic.Vehicle.CLAMP_15,
                mVehicleClamp15MessageListener);
        mConfigurationManager.removeSubscriptionListener(AUTH_TIME_SERVICE_ID,
                mSubscriptionListener);
        mConfigurationManager.removeStateListener(mPubSubTopicStateListener);
    }

    private final MessageListener mVehicleClamp15MessageListener = new MessageListener() {

        @Override
        public void onMessage(PubSubTopic topic, Object message, Bundle metadata) {
            // Only StatefulBool values on CLAMP_15 are counted; any other payload is ignored.
            if (PubSubTopic.Vehicle.CLAMP_15.equals(topic)
                    && message instanceof StatefulBool) {
                StatefulBool clamp15 = (StatefulBool) message;
                boolean isClamp15On = clamp15.getValue();

                // Count off-to-on transitions of clamp 15 since the last sync
                if (!previousClamp15Value && isClamp15On) {
                    clamp15Cycles++;
                }

                // Stored on every message, so repeated on values count only once until an off
                // value arrives.
                previousClamp15Value = isClamp15On;
            }
        }
    };

    private final coreservices.pubsub.MessageListener mHttpAuthTimeRespListener = new coreservices.pubsub.MessageListener() {

        @Override
        public void onMessage(Channel channel, PubSubId id, Object message,
                Bundle metaData) {
            // Handles the MBB response. A byte array payload is decoded as UTF-8 into the auth
            // time with status 0, and any other payload type is answered with error code 16.
            if (SystemPubSubId.AuthTimeService.AUTH_TIME_TIMESTAMP_HTTP_RESPONSE
                    .equals(id)
                    && Channel.CLOUD_CHANNEL.equals(channel)) {
                if (message instanceof byte[]) {
                    try {
                        final AuthenticTimeResp authTimeResponse = new AuthenticTimeResp();
                        authTimeResponse.setAuthTime(new String((byte[]) message,
                                "UTF-8"));
                        authTimeResponse.setStatusCode(0);
                        // A valid response ends the sync period, so the clamp 15 count starts
                        // again from zero.
                        clamp15Cycles = 0;
                        mMessenger.publish(Channel.VEHICLE_CHANNEL,
                                SystemPubSubId.AuthTimeService.AUTH_TIME_PACKAGE_RESP,
                                authTimeResponse);
                    } catch (final UnsupportedEncodingException ex) {
                        Log.e(LOG_TAG, "Couldn't parse authtime response" + ex);
                        sendErrorResponse(16);
                    }
                } else {
                    sendErrorResponse(16);
                }
            }
        }
    };

    private final MessageListener<AuthtimeV1RequestTimestampResponseV1M0B0.RequestTimestampResponse> mMqttAuthTimeListener = new MessageListener<AuthtimeV1RequestTimestampResponseV1M0B0.RequestTimestampResponse>() {

        @Override
        public void onMessage(
                PubSubTopic topic,
                AuthtimeV1RequestTimestampResponseV1M0B0.RequestTimestampResponse message,
                Bundle metadata) {
            // Handles the WIRELESSCAR response. A null or empty timestamp container throws, and
            // the catch below sends error code 16, which sendErrorResponse turns into an error
            // container for this backend. A null message is only logged and gets no response.
            if (message != null) {
                try {
                    final String timestampContainer = 
                            message.getTimestampContainer();
                    if (timestampContainer == null
                            || timestampContainer.length() == 0) {
                        throw new IllegalArgumentException(
                                "Incorrect timestamp received");
                    }

                    final AuthenticTimeContainer container = new AuthenticTimeContainer();
                    container.setAuthTime(timestampContainer);
                    container.setStatusCode(0);

                    clamp15Cycles = 0;

                    mMessageBroker
                            .publish(
                                    SystemPubSubTopic.AuthTimeService.AUTH_TIME_CONTAINER,
                                    container);
                } catch (final IllegalArgumentException ex) {
                    Log.e(LOG_TAG, ex.getMessage() + ex);
                    sendErrorResponse(16);
                }
            } else {
                Log.e(LOG_TAG, "Error, message for topic " + topic
                        + " is null");
            }
        }
    };
    
    /**
     * Observes MBB HTTP publications and overrides only failures. On a failure it sends error code
     * 16, so the vehicle still gets a reply to its request.
     */
    private final MessageObserver mAuthTimeHttpRequestObserver = new MessageObserver() {

        @Override
        public void onError(int id, PublicationReport exception) {
                int httpStatusCode = exception.getErrorCode();
                Log.e(LOG_TAG, "Sending of Authentic Time Request failed. "
                        + "Error code: " + httpStatusCode);
                sendErrorResponse(16);
        }
    };

    /**
     * Observes WIRELESSCAR publications. Success and failure each store the report's code and
     * their own marker key, and they remove the other marker. After any outcome, at most one of
     * the two marker keys is present.
     */
    private final pubsub.MessageObserver mAuthTimeRequestObserver = new pubsub.MessageObserver() {

        @Override
        public void onSuccess(int id, pubsub.PublicationReport report) {
            super.onSuccess(id, report);
            
            // Calls the superclass callback first, then commits the preference changes in one
            // editor.
            getSharedPreferencesEditor()
                .putInt("Backend_response_code", report.getErrorCode())
                .putInt("Authentic_time_last_valid_backend_request",
                        5629)
                .remove("Authentic_time_last_failed_backend_request")
                .commit();
        }

        @Override
        public void onError(int id, pubsub.PublicationReport report) {
            super.onError(id, report);
            int httpStatusCode = report.getErrorCode();
                Log.e(LOG_TAG, "Sending of Authentic Time Request failed. "
                        + "Error code: " + httpStatusCode);
                
                getSharedPreferencesEditor()
                    .putInt("Backend_response_code", report.getErrorCode())
                    .putInt("Authentic_time_last_failed_backend_request",
                            5630)
                    .remove("Authentic_time_last_valid_backend_request")            
                    .commit();
        }
    };

    /**
     * A request is accepted only when its challenge, min time and RTC time lengths are each at
     * least 1; for example, a challenge length of 0 leads to error code 16. A null request is
     * silently ignored.
     */
    private final MessageListener<AuthenticTimeReq> mValAuthTimeReqListener = new MessageListener<AuthenticTimeReq>() {

        @Override
        public void onMessage(PubSubTopic topic,
                AuthenticTimeReq authTimeRequest, Bundle metadata) {
            if (authTimeRequest != null) {
                if (authTimeRequest.getChallengeLength() >= 1
                        && authTimeRequest.getMinTimeLength() >= 1
                        && authTimeRequest.getRtcTimeLength() >= 1) {

                    // Sends now when the backend route is enabled; otherwise keeps the request for
                    // a listener to flush later.
                    if (isAuthTimeTimestampRequestStateEnabled()) {
                        Log.d(LOG_TAG,
                                "Auth Time Service subscription is enabled and authTimeDeviceParameters topic enabled - authTimeRequest is send");
                        sendAuthTimeTimestampRequest(authTimeRequest);
                    } else {
                        Log.d(LOG_TAG,
                                "AuthTimeRequest is cached. subscriptionEnabled="
                                        + mSubscriptionEnabled
                                        + ", AuthTimeDeviceParametersTopicState="
                                        + mAuthTimeDeviceParametersTopicState);
                        mAuthTimeRequestCache = authTimeRequest;
                    }

                } else {
                    Log.e(LOG_TAG,
                            "Invalid AuthTime Request Received - One or more arguments are null/empty!");
                    sendErrorResponse(16);
                }
            }
        }
    };

    /**
     * WIRELESSCAR depends only on the device-parameters topic state, and every other backend
     * depends only on the subscription flag.
     */
    private boolean isAuthTimeTimestampRequestStateEnabled() {
        if (mBackendType == SystemConfigData.BackendType.WIRELESSCAR) {
            return mAuthTimeDeviceParametersTopicState.isEnabled();
        } else {
            return mSubscriptionEnabled;
        }
    }

    /**
     * Shared by the request listener and both cache-flush listeners. A null request is logged and
     * nothing is published.
     */
    private void sendAuthTimeTimestampRequest(AuthenticTimeReq authTimeRequest) {
        if (authTimeRequest != null) {
            switch (mBackendType) {
            case MBB:
                // MBB passes the request fields as bundle metadata next to the published
                // AuthenticTimeRequest, and the HTTP observer handles failures.
                Bundle cloudMetaData = new Bundle();
                cloudMetaData.putString(
                        "CHALLENGE",
                        authTimeRequest.getChallenge());
                // KEYID is sent only on the MBB route; the WIRELESSCAR builder below sets
                // challenge, min and RTC timestamps only.
                cloudMetaData.putString("KEYID",
                        authTimeRequest.getKeyID());
                cloudMetaData.putString(
                        "MIN_TIMESTAMP",
                        authTimeRequest.getMinTime());
                cloudMetaData.putString(
                        "RTC_TIMESTAMP",
                        authTimeRequest.getRtcTime());
                mMessenger
                        .publish(
                                Channel.CLOUD_CHANNEL,
                                SystemPubSubId.AuthTimeService.AUTH_TIME_TIMESTAMP_HTTP_REQUEST,
                                new AuthenticTimeRequest(), cloudMetaData, new MessageObservable(
                                        mAuthTimeHttpRequestObserver));
                break;
            case WIRELESSCAR:
                // Writes the request details before publishing, so the preferences hold them even
                // when the publication then fails.
                writeRequestDetailsToSharedPreferences(authTimeRequest);
                final AuthtimeV1RequestTimestampV1M0B0.RequestTimestamp.Builder request = AuthtimeV1RequestTimestampV1M0B0.RequestTimestamp
                        .newBuilder();
                request.setChallenge(authTimeRequest.getChallenge());
                request.setMinTimestamp(authTimeRequest.getMinTime());
                request.setRtcTimestamp(authTimeRequest.getRtcTime());
                
                pubsub.MessageObservable messageObservable = new pubsub.MessageObservable(
                        mAuthTimeRequestObserver);
                mMessageBroker
                        .publish(
                                SystemPubSubTopic.AuthTimeService.AUTH_TIME_DEVICE_PARAMETERS,
                                request.build(), messageObservable);
                break;
            default:
                // Any other backend type is only logged. No error response is published, so the
                // requester gets no reply.
                Log.w(LOG_TAG, "Unsuported backendType" + mBackendType);
            }
        } else {
            Log.w(LOG_TAG,
                    "sendAuthTimeTimestampRequest - authTimeRequest data is null and cannot be send");
        }
    }

    /**
     * Chooses the error format by backend. WIRELESSCAR gets an error container on the broker;
     * every other backend gets an AuthenticTimeResp with an empty auth time on the vehicle
     * channel.
     */
    private void sendErrorResponse(int errorCode) {
        if (mBackendType == SystemConfigData.BackendType.WIRELESSCAR) {
            sendErrorContainer(errorCode);
        } else {
            final AuthenticTimeResp authTimeResponse = new AuthenticTimeResp(
                    "", errorCode);
            mMessenger
                    .publish(
                            Channel.VEHICLE_CHANNEL,
                            SystemPubSubId.AuthTimeService.AUTH_TIME_PACKAGE_RESP,
                            authTimeResponse);
        }
    }

    private void sendErrorContainer(int errorCode) {
        final AuthenticTimeContainer authTimeResponse = new AuthenticTimeContainer(
                "", errorCode);
        mMessageBroker
                .publish(
                        SystemPubSubTopic.AuthTimeService.AUTH_TIME_CONTAINER,
                        authTimeResponse);
    }

    /**
     * Records the challenge, the min time, the RTC time and the current clamp 15 count for the
     * request being sent, and commits them together.
     */
    private void writeRequestDetailsToSharedPreferences(AuthenticTimeReq authTimeRequest) {
        getSharedPreferencesEditor().
        putInt("Authentic_time_last_client_package", 45127).
        putString("Challenge_used_for_request", authTimeRequest.getChallenge()).
        putString("Last_valid_timestamp_from_backend", authTimeRequest.getMinTime()).
        putString("Current_time_used_for_backend_request", authTimeRequest.getRtcTime()).
        putInt("Counter_kl15_since_last_sync ", clamp15Cycles).
        commit();
    }
    
    /**
     * Each call opens the "AuthenticTime" preferences with mode 0 and returns a new editor;
     * changes apply only when commit is called.
     */
    private SharedPreferences.Editor getSharedPreferencesEditor() {
        return getSharedPreferences("AuthenticTime", 0).edit();
    }
}
