/*
 * Builds a report that lists, for each backend transaction in the configuration, the reasons it is
 * deactivated in the vehicle. It publishes the report on the message broker and waits for an
 * acknowledgement carrying the same message id. Publishing starts when the topic state listener
 * sees the report topic's enabled-and-connected status change, or when clamp 15 turns true outside
 * full privacy. It goes ahead only if the content hash differs from the one persisted after the
 * last acknowledged report. A handler timer drives resending: online, the report is republished
 * every five minutes until a matching acknowledgement or too many mismatched ones arrive; under
 * full privacy it is replayed once after nine seconds and then dropped.
 */
package coreservices.configuration;

import coreservices.codec.Codec;
import coreservices.configuration.type.PrivacyGroupEnum;
import coreservices.models.BackendTransaction;
import coreservices.pubsub.PubSubId;
import coreservices.time.Clock;

import domain.backend.proto.TTVICOTransactionActivationReportV1;
import domain.backend.proto.TTVICTTransactionActivationAcknowledgeV1;
import domain.vehicle.v1.models.StatefulBool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import mitetec.app.PreferencesImpl;
import mitetec.content.SharedPreferences;
import mitetec.os.Bundle;
import mitetec.os.Handler;
import mitetec.os.ServiceManager;
import mitetec.util.Log;

import pubsub.MessageListener;
import pubsub.PubSubChannel;
import pubsub.PubSubTopic;
import pubsub.SystemPubSubTopic;
import pubsub.SystemPubSubTopic.CoreServiceManagemenet;
import pubsub.broker.MessageBroker;

/**
 * The Transaction Activation Report Manager is responsible for creating the TAR message content.
 * The TAR message is published via the message broker and resent until it is acknowledged.
 */
class TransactionActivationReportManager {

    private static final String LOG_TAG = TransactionActivationReportManager.class.getSimpleName();

    /**
     * Timer value in milliseconds.
     */
    private static final long TAR_ONLINE_MODE_ACKNOWLEDGE_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(5);
    /**
     * Used while full privacy is active; when it expires the report is published once more and
     * waiting ends.
     */
    private static final long TAR_OFFLINE_MODE_ACKNOWLEDGE_TIMEOUT_MILLIS = 9000;
    /**
     * Replaces both timeouts whenever getTarTimeOut finds the ExecutionEnvironment environment
     * variable equal to IntegrationTest.
     */
    private static final int TAR_INTEGRATION_TEST_ACKNOWLEDGE_TIMEOUT_MILLIS = 5000;
    /**
     * The preference file and key store the hex hash of the last acknowledged report content, so
     * an unchanged configuration is not reported again after a restart.
     */
    private static final String PREFS_TAR_MANAGER = "TarManager";
    private static final String PREFS_TAR_HASH_KEY = "TAR_HASH";

    /**
     * Counts mismatched acknowledgements in online mode; it is reset to 0 when a new report is
     * sent and whenever waiting stops.
     */
    private int mTarPublishedCounter = 0;

    /**
     * Pairs a built report with the hash of its content, taken before the message id was set, so
     * content can be compared without the id.
     */
    private class ReportContainer{
        TTVICOTransactionActivationReportV1 report;
        String contentHash;

        public ReportContainer(String contentHash, TTVICOTransactionActivationReportV1 report) {
            this.report = report;
            this.contentHash = contentHash;
        }
    }

    private IConfigurationManagerIntern mConfigurationManager;
    private Handler mTarAckHandler;
    private MessageBroker mBroker;
    /**
     * Null until the first send; its message id is the one an acknowledgement must match.
     */
    private TTVICOTransactionActivationReportV1 mTransactionActivationReport;
    /**
     * Seeded from preferences, then set to each newly sent report's hash; it is persisted only
     * when a matching acknowledgement arrives.
     */
    private String mContentHash;
    /**
     * Last seen clamp 15 value, kept so that only a false-to-true edge triggers a report.
     */
    private boolean mClamp15State = false;
    /**
     * Starts false, so nothing is published until the state listener reports the topic both
     * enabled and connected.
     */
    private boolean mPublishPossible = false;

    private MessageListener<TTVICTTransactionActivationAcknowledgeV1> mTarAckMessageListener = new MessageListener<TTVICTTransactionActivationAcknowledgeV1>() {
        @Override
        public void onMessage(PubSubTopic topic, TTVICTTransactionActivationAcknowledgeV1 message, Bundle metadata) {
            // The message id includes a time reading, so an acknowledgement for an earlier report
            // does not match, even if its content was identical.
            if (message != null && mTransactionActivationReport.getMessageId().equals(message.getMessageId())) {
                Log.i(LOG_TAG ,"TAR Ack is successful received");
                // Once the hash is persisted, calculateAndPublishTar skips publishing until the
                // transaction content changes.
                saveTarContentHash(mContentHash);
                stopExpectingAcknowledgementMessage();
            }else {
                String mode = isFullPrivacyActive() ? "offline": "online";
                Log.i(LOG_TAG, "Acknowledgement TAR messageID does not match current TAR in "+mode+" mode");
                if(!isFullPrivacyActive()){
                    // Post-increment: mismatches with the counter at 0, 1 and 2 are logged as
                    // attempts #1 to #3 and only wait for the timer; the fourth mismatch sees 3,
                    // fails the test and stops waiting.
                    if(mTarPublishedCounter++ < 3){
                        Log.i(LOG_TAG,"Resending TAR message in online mode attempt: #" + mTarPublishedCounter + " when 5 min timer expires");
                    }else{
                        Log.w(LOG_TAG,"Stop resending TAR message in online mode due to too many invalid messageIDs");
                        stopExpectingAcknowledgementMessage();
                    }
                }
            }
        }
    };

    private MessageListener<StatefulBool> mClamp15Listener = new MessageListener<StatefulBool>() {
        @Override
        public void onMessage(PubSubTopic topic, StatefulBool message, Bundle metadata) {
            // A true value with any state other than 0 counts as clamp 15 off.
            boolean clamp15 = message.getValue() && message.getState() == 0;
            Log.i(LOG_TAG, "Received clamp15 : " + clamp15);
            // Repeated true messages do not republish, because mClamp15State is already true.
            if(!mClamp15State && clamp15 && !isFullPrivacyActive()){
                calculateAndPublishTar();
            }
            mClamp15State = clamp15;
        }
    };

    /**
     * Reacts only when the enabled-and-connected result changes; on a change to inactive,
     * calculateAndPublishTar merely logs, because mPublishPossible is then false.
     */
    private IPubSubTopicStateListener mTransactionActivationReportPubSubStateListener = (pubSubMsgIdStateMap) -> {
        PubSubTopicState state = pubSubMsgIdStateMap.get(CoreServiceManagemenet.TRANSACTION_ACTIVATION_REPORT);
        Log.d(LOG_TAG, "PubsubState update: " + state);
        if (state != null) {
            boolean tarActive = state.isEnabled() && state.isConnected();
            if (tarActive != mPublishPossible) {
                mPublishPossible = tarActive;
                calculateAndPublishTar();
            }
        }
    };

    TransactionActivationReportManager() {
        mBroker = new MessageBroker();
        mConfigurationManager = (IConfigurationManagerIntern) ServiceManager.getSystemServiceInterfaceEx("configurationService");
        mConfigurationManager.addStateListener(mTransactionActivationReportPubSubStateListener,Collections.singleton(CoreServiceManagemenet.TRANSACTION_ACTIVATION_REPORT));
        mBroker.subscribe(PubSubTopic.Vehicle.CLAMP_15, mClamp15Listener);
        mTarAckHandler = new Handler();

        // Get the final hex TAR content hash, from file persisted via shared pref
        mContentHash = readTarContentHash();
        // Seeding from the broker's current value keeps a clamp 15 that is already on at startup
        // from counting as a rising edge.
        mClamp15State = getClamp15();
    }

    private void saveTarContentHash(String contentHash) {
        // Persist the final hex TAR content hash via shared pref
        SharedPreferences prefs = PreferencesImpl.getSharedPreference(PREFS_TAR_MANAGER);

        prefs.edit().putString(PREFS_TAR_HASH_KEY, contentHash).commit();
        Log.i(LOG_TAG, "The new TAR contentHash is: " + contentHash);
    }

    private String readTarContentHash() {
        // Get the final hex TAR content hash, from shared pref
        SharedPreferences prefs = PreferencesImpl.getSharedPreference(PREFS_TAR_MANAGER);

        // Null when no report was ever acknowledged, so any non-null new hash counts as changed.
        String contentHash = prefs.getString(PREFS_TAR_HASH_KEY, null);
        Log.i(LOG_TAG, "TAR contentHash read from file: " + contentHash);

        return contentHash;
    }

    private boolean getClamp15(){
        PubSubTopic clamp15Topic = SystemPubSubTopic.getPubSubTopicForString(PubSubId.Vehicle.CLAMP_15.toString(), PubSubChannel.VEHICLE_VAL);
        StatefulBool clamp15 = (StatefulBool) mBroker.get(clamp15Topic);
        // A missing cached value is treated as clamp 15 off.
        return clamp15 != null && clamp15.getState() == 0 && clamp15.getValue();
    }

    void calculateAndPublishTar() {
        if (mPublishPossible) {

            // Prepare hash and message id for the new TAR message based on the current configuration
            ReportContainer container = prepareTarMsg();

            // The comparison uses the persisted hash, not mContentHash. A report that was sent but
            // never acknowledged is therefore rebuilt and resent, with a fresh message id, on each
            // trigger. A null hash skips publishing.
            if(container.contentHash != null && !container.contentHash.equals(readTarContentHash())){
                // Store the new TAR content hash and current TAR
                mTransactionActivationReport = container.report ;
                mContentHash = container.contentHash;

                // Publish the TAR in the correct privacy situation
                sendTransactionActivationReport();

                // Reset retry counter
                mTarPublishedCounter = 0;
            }else {
                Log.d(LOG_TAG, "No changes in the current TAR from the previous published TAR");
            }
        }else {
            Log.d(LOG_TAG, "The TAR topic is disabled or the TAR connection state is inactive");
        }
    }

    private ReportContainer prepareTarMsg(){
        TTVICOTransactionActivationReportV1.Builder transactionActivationBuilder = getTarBuilder();

        // Create hash of content and generate needed messageId
        String contentHash = generateContentHash(transactionActivationBuilder);
        // The id is derived only after hashing, so the content hash never covers the id.
        String messageId = generateMessageId(contentHash);

        // Add generated messageId to the TAR
        transactionActivationBuilder.setMessageId(messageId);

        return new ReportContainer(contentHash, transactionActivationBuilder.build());
    }

    private TTVICOTransactionActivationReportV1.Builder getTarBuilder(){
        // Get transactions configuration
        Map<String, BackendTransaction> backendTransactionMap = mConfigurationManager.getBackendTransactionList();
        // Create TAR message
        TTVICOTransactionActivationReportV1.Builder transactionActivationBuilder = TTVICOTransactionActivationReportV1.newBuilder();
        // Fill TAR message
        if (backendTransactionMap != null && !backendTransactionMap.isEmpty()) {
            // One state entry per map entry, in the map's iteration order; that order shapes the
            // serialized bytes and so the hash. A null or empty map yields a report with no
            // states, which is still hashed and can be published.
            backendTransactionMap.forEach((transactionId, backendTransaction) -> transactionActivationBuilder.addTransactionActivationStates(createTransactionActivationStateList(transactionId, backendTransaction)));
        }

        return transactionActivationBuilder;
    }

    /**
     * The id is the VIN, the current clock time and the content hash concatenated. It is turned
     * into bytes with the platform default charset and hex-encoded, so two reports with the same
     * content get different ids once the clock reading differs.
     */
    private String generateMessageId(String contentHash) {
        // The messageId is definded by vin and time and contentHash

        // Get current time stamp
        String messageId = mConfigurationManager.getVehicle().getVIN() + Clock.getSystemClock().getTime() + contentHash;

        // Convert to hex
        String hashCode = Codec.encodeHexString(messageId.getBytes());
        if(hashCode == null) Log.w(LOG_TAG,"No hash could be made for TAR");

        return hashCode;
    }

    private String generateContentHash(TTVICOTransactionActivationReportV1.Builder transactionActivationBuilder) {
        // buildPartial is used because the message id is not set yet; the hash therefore covers
        // only the transaction states.
        TTVICOTransactionActivationReportV1 activateReportWithoutHash = transactionActivationBuilder.buildPartial();
        return Codec.encodeHexString(Codec.sha256(activateReportWithoutHash.toByteArray()));
    }

    /**
     * The mode is chosen when the timer starts. The scheduled callback stays the same even if
     * privacy changes before it fires.
     */
    private void startTimerToExpectAcknowledgementMessage() {
        if(isFullPrivacyActive())
            mTarAckHandler.postDelayed(this::replayTarForOfflineMode, getTarTimeOut(TAR_OFFLINE_MODE_ACKNOWLEDGE_TIMEOUT_MILLIS));
        else
            mTarAckHandler.postDelayed(this::replayTarForOnlineMode, getTarTimeOut(TAR_ONLINE_MODE_ACKNOWLEDGE_TIMEOUT_MILLIS));
    }

    private void stopExpectingAcknowledgementMessage() {
        mTarPublishedCounter = 0;
        // Dropping pending replays and the ack subscription means later acknowledgements are
        // ignored until the next send subscribes again.
        mTarAckHandler.removeCallbacksAndMessages(null);
        mBroker.unsubscribe(SystemPubSubTopic.CoreServiceManagemenet.TRANSACTION_ACTIVATION_REPORT_ACKNOWLEDGE, mTarAckMessageListener);
    }

    private long getTarTimeOut(long timeOut){
        long timeDelay = timeOut;
        // The environment variable is read on every call.
        if("IntegrationTest".equals(System.getenv("ExecutionEnvironment"))){
            timeDelay = TAR_INTEGRATION_TEST_ACKNOWLEDGE_TIMEOUT_MILLIS;
        }
        return timeDelay;
    }

    private void replayTarForOfflineMode() {
        Log.w(LOG_TAG, "No valid messageID was received via acknowledgment TAR in offline mode");
        // Publishes directly without restarting the timer and then stops waiting, so in offline
        // mode a report goes out at most twice per send.
        if (mTransactionActivationReport != null && mPublishPossible){
            mBroker.publish(CoreServiceManagemenet.TRANSACTION_ACTIVATION_REPORT, mTransactionActivationReport);
        }
        stopExpectingAcknowledgementMessage();
    }

    private void replayTarForOnlineMode() {
        Log.w(LOG_TAG, "No valid messageID was received via acknowledgment TAR in online mode");
        // Goes through sendTransactionActivationReport, which restarts the timer. Resending
        // repeats every timeout until an acknowledgement, the mismatch limit, or mPublishPossible
        // turning false ends the cycle.
        if (mPublishPossible){
            sendTransactionActivationReport();
        }
    }

    private void sendTransactionActivationReport() {
        // Clearing first keeps at most one replay pending when sends overlap.
        mTarAckHandler.removeCallbacksAndMessages(null);
        if (mTransactionActivationReport != null) {
            // The timer is armed before publishing, so an acknowledgement that arrives at once
            // still finds a pending timer to cancel.
            startTimerToExpectAcknowledgementMessage();

            Log.d(LOG_TAG, "Publishing TAR to the backend");
            mBroker.subscribe(CoreServiceManagemenet.TRANSACTION_ACTIVATION_REPORT_ACKNOWLEDGE ,mTarAckMessageListener);
            mBroker.publish(CoreServiceManagemenet.TRANSACTION_ACTIVATION_REPORT , mTransactionActivationReport);
        } else {
            Log.e(LOG_TAG, "TAR is unavailable");
        }
    }

    private TTVICOTransactionActivationReportV1.TransactionActivationState createTransactionActivationStateList(String transactionId, BackendTransaction backendTransaction){

        List<BackendTransaction.DisabledReason> disabledReasons = backendTransaction.getDisabledReasons();
        boolean isAvailableInVtatl = backendTransaction.isAvailableInVtatl();
        TTVICOTransactionActivationReportV1.TransactionActivationState.Builder transactionActivationStateBuilder = TTVICOTransactionActivationReportV1.TransactionActivationState.newBuilder()
                .setTransactionTypeId(transactionId)
                .addAllVehicleDeactivationReasons(createVehicleDeactivationReasonsList(disabledReasons, isAvailableInVtatl));

        return transactionActivationStateBuilder.build();
    }

    /**
     * Reasons are added in a fixed order, which keeps the serialized content, and so the hash,
     * stable. internalBlockedPermanently maps to the FLIGHTMODE reason, and a transaction not
     * available in Vtatl adds INVALID. The list is empty when none apply.
     */
    private List<TTVICOTransactionActivationReportV1.VehicleDeactivationReason> createVehicleDeactivationReasonsList(List<BackendTransaction.DisabledReason> disabledReasons, boolean isAvailableInVtatl) {
        List<TTVICOTransactionActivationReportV1.VehicleDeactivationReason> vehicleDeactivationReasons = new ArrayList<>();
        // disabledReasons must not be null; contains is called on it directly.
        if (disabledReasons.contains(BackendTransaction.DisabledReason.internalBlockedByPrivacy)) {
            vehicleDeactivationReasons.add(TTVICOTransactionActivationReportV1.VehicleDeactivationReason.VEHICLE_DEACTIVATION_REASON_PRIVACY);
        }
        if (disabledReasons.contains(BackendTransaction.DisabledReason.internalBlockedByOru)) {
            vehicleDeactivationReasons.add(TTVICOTransactionActivationReportV1.VehicleDeactivationReason.VEHICLE_DEACTIVATION_REASON_ORU);
        }
        if (disabledReasons.contains(BackendTransaction.DisabledReason.internalBlockedPermanently)) {
            vehicleDeactivationReasons.add(TTVICOTransactionActivationReportV1.VehicleDeactivationReason.VEHICLE_DEACTIVATION_REASON_FLIGHTMODE);
        }
        if (!isAvailableInVtatl) {
            vehicleDeactivationReasons.add(TTVICOTransactionActivationReportV1.VehicleDeactivationReason.VEHICLE_DEACTIVATION_REASON_INVALID);
        }

        return vehicleDeactivationReasons;
    }

    private boolean isFullPrivacyActive() {
        boolean fullPrivacyState = false;
        EnumSet<PrivacyGroupEnum> enabledPrivacyGroups = mConfigurationManager.getEnabledPrivacyGroups();

        if(enabledPrivacyGroups != null) {
            // Full privacy means no group is enabled, or DORMANT_DATA alone is. A null set counts
            // as not full privacy, which selects the online timeout.
            if(enabledPrivacyGroups.isEmpty() || enabledPrivacyGroups.equals(EnumSet.of(PrivacyGroupEnum.DORMANT_DATA))){
                fullPrivacyState = true;
            }
        }
        Log.d(LOG_TAG, "The full privacy mode is : " + fullPrivacyState);
        return fullPrivacyState;
    }
}
