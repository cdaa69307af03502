/*
 * Tracks which vehicle network clusters are active and which have been requested to stay awake,
 * and publishes the requested set as physical and logical wake-lock bitmasks on the
 * network-management request topic. Incoming network-management and four service-status messages
 * are decoded from bitmasks into integer IDs, merged into one set and passed to
 * setAndNotifyClusterState. Wake-lock requests store a release time and a set of release events
 * per cluster. A cluster is dropped when its time passes or all its events are released, and each
 * change republishes the request. Power-state triggers suppress or resume publishing and commit
 * shared preferences, and clamp 15 turning off also commits them.
 */
package coreservices.power;

import coreservices.time.Clock;

import domain.vehicle.v1.models.NetworkManagementStatus;
import domain.vehicle.v1.models.NetworkServiceStatusAra;
import domain.vehicle.v1.models.NetworkServiceStatusBap;
import domain.vehicle.v1.models.NetworkServiceStatusDiag;
import domain.vehicle.v1.models.NetworkServiceStatusSystem;
import domain.vehicle.v1.models.PowerStateTrigger;
import domain.vehicle.v1.models.StatefulBool;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import mitetec.app.PreferencesImpl;
import mitetec.os.Bundle;
import mitetec.util.Log;

import pubsub.MessageListener;
import pubsub.PubSubTopic;
import pubsub.SystemPubSubTopic;
import pubsub.broker.MessageBroker;

public class ICASPowerManagerService extends PowerManagerService {

    // delay before requesting the clusters again if not all requested clusters became active
    private static final long RETRY_DELAY_MS = 5000;

    // Cluster 13 (CLUSTER_CONNECT_VLAN) and cluster 7 (CLUSTER_CONNECT_OCU4) are kept requested
    // for this delay after their last release event.
    private static final long ECU_DELAY_MS = 5000;

    private static final int CLUSTER_CONNECT_VLAN = 13;
    private static final int CLUSTER_CONNECT_OCU4 = 7;

    // offset for distinguishing ARA,BAP,DIAG,SYS topics for the same bitMap value 0-31
    private static final int SERVICE_STATUS_OFFSET_ARA = 64;
    /**
     * With these offsets, bit 1 of a BAP status becomes ID 129 and bit 32 becomes 160. ARA uses
     * 65..96, BAP 129..160, DIAG 193..224 and SYS 257..288, so none overlap each other or the
     * cluster IDs 1..34.
     */
    private static final int SERVICE_STATUS_OFFSET_BAP = 128;
    private static final int SERVICE_STATUS_OFFSET_DIAG = 192;
    private static final int SERVICE_STATUS_OFFSET_SYS = 256;

    /**
     * Created in onCreate; it stays null until then, so publishing before onCreate would fail.
     */
    private MessageBroker mMessageBroker;

    /**
     * Holds the requested clusters and time until we have to keep them available in future.
     * It maps ClusterId to with time until we have to keep the cluster up and running
     */
    private final Map<Integer, Long> mRequestedClusterWithReleaseTime = new HashMap<>();

    /**
     * Holds all the release events, until the cluster is supposed to stay alive.
     * It maps ClusterID to all its release event.
     * As long as mClusterToReleaseReasons is empty we can shut cluster down.
     */
    private final Map<Integer, Set<String>> mClusterToReleaseReasons = new HashMap<>();

    /**
     * Holds all active vehicle Clusters
     */
    Set<Integer> mActiveClusters = new HashSet<>();

    /**
     * Set by power triggers 0 and 4 and cleared by trigger 1; while true, sendClusterStatusToVAL
     * publishes nothing.
     */
    private boolean mInShutDownMode = false;

    /**
     * These start as immutable empty sets so getAllActiveClusters can union them before any
     * service message arrives; each listener replaces its set wholesale rather than mutating it.
     */
    private Set<Integer> mActiveServicesARA = Collections.emptySet();
    private Set<Integer> mActiveServicesBAP = Collections.emptySet();
    private Set<Integer> mActiveServicesDIAG = Collections.emptySet();
    private Set<Integer> mActiveServicesSYS = Collections.emptySet();

    /**
     * Removes the clusters whose release time has passed and schedules itself for the next release time.
     */
    Runnable mClusterTimerRunnable = () -> checkAndUpdateClusterStatus();

    /**
     * Set while a repeated request of the clusters is pending.
     */
    Runnable mRetryRunnable = null;

    // message listener for networkmanager status
    MessageListener<NetworkManagementStatus> mMsgListenerNetworkMgmt = new MessageListener<NetworkManagementStatus>() {
        @Override
        public void onMessage(PubSubTopic topic, NetworkManagementStatus message, Bundle metadata) {
            // Replaces the whole active set with the latest decoded status; it does not merge with
            // earlier messages.
            mActiveClusters = getClusterStatusFromVAL(message);
            setAndNotifyClusterState(getAllActiveClusters());

            // If any requested cluster is still missing, a recheck is posted after RETRY_DELAY_MS;
            // checkAndUpdateClusterStatus then republishes the request.
            if (!mActiveClusters.containsAll(mRequestedClusterWithReleaseTime.keySet())) {
                mRetryRunnable = () -> checkAndUpdateClusterStatus();
                mHandler.postDelayed(mRetryRunnable, RETRY_DELAY_MS);
            } else if (mRetryRunnable != null) {
                // Every requested cluster is now active, so the pending retry is cancelled.
                mHandler.removeCallbacks(mRetryRunnable);
                mRetryRunnable = null;
            }
        }
    };

    MessageListener<NetworkServiceStatusAra> mNetworkServiceStatusAraMessageListener = new MessageListener<NetworkServiceStatusAra>() {
        @Override
        public void onMessage(PubSubTopic topic, NetworkServiceStatusAra message, Bundle metadata) {
            // The value is narrowed to int, whose 32 bits getServiceStatusFromVAL scans.
            int serviceStateAra = (int) message.getServiceStateAra();
            mActiveServicesARA = getServiceStatusFromVAL(serviceStateAra, SERVICE_STATUS_OFFSET_ARA);
            setAndNotifyClusterState(getAllActiveClusters());
        }
    };

    MessageListener<NetworkServiceStatusBap> mNetworkServiceStatusBapMessageListener = new MessageListener<NetworkServiceStatusBap>() {
        @Override
        public void onMessage(PubSubTopic topic, NetworkServiceStatusBap message, Bundle metadata) {
            int serviceStateBap = (int) message.getServiceStateBap();
            mActiveServicesBAP = getServiceStatusFromVAL(serviceStateBap, SERVICE_STATUS_OFFSET_BAP);
            setAndNotifyClusterState(getAllActiveClusters());
        }
    };

    MessageListener<NetworkServiceStatusDiag> mNetworkServiceStatusDiagMessageListener = new MessageListener<NetworkServiceStatusDiag>() {
        @Override
        public void onMessage(PubSubTopic topic, NetworkServiceStatusDiag message, Bundle metadata) {
            int serviceStateBap = (int) message.getServiceStateDiag();
            mActiveServicesDIAG = getServiceStatusFromVAL(serviceStateBap, SERVICE_STATUS_OFFSET_DIAG);
            setAndNotifyClusterState(getAllActiveClusters());
        }
    };

    MessageListener<NetworkServiceStatusSystem> mNetworkServiceStatusSystemMessageListener = new MessageListener<NetworkServiceStatusSystem>() {
        @Override
        public void onMessage(PubSubTopic topic, NetworkServiceStatusSystem message, Bundle metadata) {
            int serviceStateSystem = (int) message.getServiceStateSystem();
            mActiveServicesSYS = getServiceStatusFromVAL(serviceStateSystem, SERVICE_STATUS_OFFSET_SYS);
            setAndNotifyClusterState(getAllActiveClusters());
        }
    };

    /**
     * Cluster IDs 1..32 are physical and map to physical bits 0..31; IDs 33 and 34 are logical and
     * map to logical bits 0 and 1.
     */
    private static final int FIRST_LOGICAL_CLUSTER = 33;
	private static final int LAST_LOGICAL_CLUSTER = 34;

    @Override
    public void onCreate() {
        super.onCreate();
        // The broker must exist before any subscription, and onDestroy unsubscribes the same seven
        // topic and listener pairs.
        mMessageBroker = new MessageBroker();
        mMessageBroker.subscribe(SystemPubSubTopic.Wakeup.NETWORK_MANAGEMENT_STATUS, mMsgListenerNetworkMgmt);
        mMessageBroker.subscribe(SystemPubSubTopic.SystemInfo.POWER_STATE_TRIGGER, mPowerStateTriggerListener);
        mMessageBroker.subscribe(SystemPubSubTopic.Wakeup.NETWORK_SERVICE_ARA_STATUS, mNetworkServiceStatusAraMessageListener);
        mMessageBroker.subscribe(SystemPubSubTopic.Wakeup.NETWORK_SERVICE_BAP_STATUS, mNetworkServiceStatusBapMessageListener);
        mMessageBroker.subscribe(SystemPubSubTopic.Wakeup.NETWORK_SERVICE_DIAG_STATUS, mNetworkServiceStatusDiagMessageListener);
        mMessageBroker.subscribe(SystemPubSubTopic.Wakeup.NETWORK_SERVICE_SYSTEM_STATUS, mNetworkServiceStatusSystemMessageListener);
        mMessageBroker.subscribe(PubSubTopic.Vehicle.CLAMP_15, mClamp15MessageListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMessageBroker.unsubscribe(SystemPubSubTopic.Wakeup.NETWORK_MANAGEMENT_STATUS, mMsgListenerNetworkMgmt);
        mMessageBroker.unsubscribe(SystemPubSubTopic.SystemInfo.POWER_STATE_TRIGGER, mPowerStateTriggerListener);
        mMessageBroker.unsubscribe(SystemPubSubTopic.Wakeup.NETWORK_SERVICE_ARA_STATUS, mNetworkServiceStatusAraMessageListener);
        mMessageBroker.unsubscribe(SystemPubSubTopic.Wakeup.NETWORK_SERVICE_BAP_STATUS, mNetworkServiceStatusBapMessageListener);
        mMessageBroker.unsubscribe(SystemPubSubTopic.Wakeup.NETWORK_SERVICE_DIAG_STATUS, mNetworkServiceStatusDiagMessageListener);
        mMessageBroker.unsubscribe(SystemPubSubTopic.Wakeup.NETWORK_SERVICE_SYSTEM_STATUS, mNetworkServiceStatusSystemMessageListener);
        mMessageBroker.unsubscribe(PubSubTopic.Vehicle.CLAMP_15, mClamp15MessageListener);
    }

    /**
     * Returns a new set on each call, so the caller's copy is not affected by later listener
     * updates.
     */
    private Set<Integer> getAllActiveClusters() {
        HashSet<Integer> allActiveClusters = new HashSet<>();

        allActiveClusters.addAll(mActiveClusters);
        allActiveClusters.addAll(mActiveServicesARA);
        allActiveClusters.addAll(mActiveServicesBAP);
        allActiveClusters.addAll(mActiveServicesDIAG);
        allActiveClusters.addAll(mActiveServicesSYS);

        return allActiveClusters;
    }

    /**
     * Drops every request whose release time is at or before now, together with its release
     * events. Among the remaining entries it finds the shortest time left and re-arms the timer
     * for it, then publishes the surviving keys. Example: now=1000 with entries A=900, B=6000 and
     * C=3000 removes A and re-arms after 2000 ms. Only entries later than now reach the else
     * branch, so timeout stays 0 only when nothing is pending.
     */
    private void checkAndUpdateClusterStatus() {
        long now = Clock.getSystemClock().getTime();
        long timeout = 0;

        for (var iterator = mRequestedClusterWithReleaseTime.entrySet().iterator(); iterator.hasNext(); ) {
            var entry = iterator.next();
            if (entry.getValue() <= now) {
                mClusterToReleaseReasons.remove(entry.getKey());
                iterator.remove();
            } else {
                if (timeout == 0 || (entry.getValue() - now) < timeout)
                    timeout = entry.getValue() - now;
            }
        }

        if (timeout > 0) {
            // Removing first keeps only one timer posted, for the earliest release.
            mHandler.removeCallbacks(mClusterTimerRunnable);
            mHandler.postDelayed(mClusterTimerRunnable, timeout);
        }
        // Publishes even when nothing was removed, and an empty map sends all-zero masks.
        sendClusterStatusToVAL(mRequestedClusterWithReleaseTime.keySet());
    }

    @Override
    public void activateClusterWakeLock(Set<Integer> clusters, int lockTimeOut, Set<String> releaseEvents) {
        if (clusters == null)
            return;

        long now = Clock.getSystemClock().getTime();
        boolean isAnyClusterToRequest = false;

        for (var cluster : clusters) {
            // IDs above 34, such as the offset service IDs, cannot be requested.
            if (cluster > LAST_LOGICAL_CLUSTER)
                continue;

            isAnyClusterToRequest = true;

            // Update or insert cluster with a new timeout
            if (!mRequestedClusterWithReleaseTime.containsKey(cluster) || mRequestedClusterWithReleaseTime.get(cluster) < (now + (lockTimeOut * 1000)))
                mRequestedClusterWithReleaseTime.put(cluster, now + (lockTimeOut * 1000));

            // Without release events the lock is released by a generated event
            // once the timeout has passed.
            if (releaseEvents == null || releaseEvents.isEmpty()) {
                // releaseEvents is reassigned, so later clusters in the same loop see a non-empty
                // set and share this generated event; only one timer is posted per call. Example:
                // lockTimeOut=10 and now=5000 give the event "105000".
                releaseEvents = new HashSet<>();
                // We build a simple unique release event by using the current time and lockTimeOut.
                // Granted this is not fool proof.
                var timeOutEvent = String.valueOf(lockTimeOut) + String.valueOf(now);
                releaseEvents.add(timeOutEvent);
                // Releasing the generated event drops every cluster holding only that event once
                // the timeout passes.
                mHandler.postDelayed(() -> releaseClusterWakeLock(timeOutEvent), lockTimeOut * 1000);
            }

            // The cluster stays requested until every event in its set is released or its release
            // time passes.
            if (mClusterToReleaseReasons.containsKey(cluster))
                mClusterToReleaseReasons.get(cluster).addAll(releaseEvents);
            else
                mClusterToReleaseReasons.put(cluster, new HashSet<>(releaseEvents));
        }

        // Publishes only when at least one cluster was in range; an empty or all-out-of-range set
        // changes nothing.
        if (isAnyClusterToRequest)
            checkAndUpdateClusterStatus();
    }

    @Override
    public void releaseClusterWakeLock(String releaseEvent) {
        if (releaseEvent == null || releaseEvent.isEmpty())
            return;

        boolean clusterChanged = false;
        for (var iterator = mClusterToReleaseReasons.entrySet().iterator(); iterator.hasNext(); ) {
            var entry = iterator.next();
            entry.getValue().remove(releaseEvent);
            if (entry.getValue().isEmpty()) {
                var cluster = entry.getKey();
                if (cluster == CLUSTER_CONNECT_VLAN || cluster == CLUSTER_CONNECT_OCU4)
                    mRequestedClusterWithReleaseTime.put(cluster, Clock.getSystemClock().getTime() + ECU_DELAY_MS);
                else
                    mRequestedClusterWithReleaseTime.remove(cluster);
                // Removing through the iterator avoids a ConcurrentModificationException while
                // looping over the map.
                iterator.remove();
                clusterChanged = true;
            }
        }

        if (clusterChanged)
            checkAndUpdateClusterStatus();
    }

    /**
     * Physical bit n-1 becomes cluster n for n from 1 to 32, and logical bits 0 and 1 become
     * clusters 33 and 34. Example: physical 0b101 gives clusters 1 and 3, and logical 0b10 gives
     * 34. Higher bits of either value are ignored.
     */
    private Set<Integer> getClusterStatusFromVAL(NetworkManagementStatus valState) {
		Set<Integer> clusters = new HashSet<>();

		long p = valState.getPhysicalState();
		for (int i = 1; i < FIRST_LOGICAL_CLUSTER; i++) {
			if (p % 2 == 1)
				clusters.add(i);
			p >>= 1;
		}

		long l = valState.getLogicalState();
		for (int i = FIRST_LOGICAL_CLUSTER ; i <= LAST_LOGICAL_CLUSTER; i++) {
			if (l % 2 == 1)
				clusters.add(i);
			l >>= 1;
		}

		return clusters;
	}

    /**
     * Bit n-1 of serviceStatus becomes ID n + offset. Example: 5 with the BAP offset gives 129 and
     * 131. For bit 32 the flag is negative (1 << 31), but the equality test still detects it.
     */
    private Set<Integer> getServiceStatusFromVAL(int serviceStatus, int offset) {
        Set<Integer> activeServices = new HashSet<>();
        byte numOfBits = 32; // we have 32 bits available for services

        for (int bitNumber = 1; bitNumber <= numOfBits; bitNumber++) {
            int bitPosition = bitNumber - 1; // convert bit_number to bit position
            int bitFlag = 1 << bitPosition;  // create a bit flag for the corresponding bit number

            if ((serviceStatus & bitFlag) == bitFlag) {
                activeServices.add(bitNumber + offset);
            }
        }
        return activeServices;
    }

    /**
     * Reverses getClusterStatusFromVAL: IDs 1..32 set physical bit cl-1, IDs 33 and 34 set logical
     * bit cl-33, and IDs above 34 are skipped.
     */
    private void sendClusterStatusToVAL(Set<Integer> clusters) {
        if (mInShutDownMode)
            return;

        long physicalBits = 0;
        long logicalBits = 0;

        for (var cl : clusters) {
            if (cl < FIRST_LOGICAL_CLUSTER && cl > 0)
                // Map to physical Wake-Lock bit mask
                physicalBits |= (1L << (cl - 1));
			else if (cl <= LAST_LOGICAL_CLUSTER)
				// Map to logical Wake-Lock bit mask
				logicalBits |= (1 << (cl - FIRST_LOGICAL_CLUSTER));
		}

		// Any physical request also sets logical bit 0, which is cluster 33. Example: {5}
		// publishes physical 0x10 and logical 1.
		if (physicalBits > 0)
			// enable keeping the logical cluster alive
			logicalBits |= 1;

        NetworkManagementStatus statusPayload = new NetworkManagementStatus();
        statusPayload.setPhysicalState(physicalBits);
        statusPayload.setLogicalState(logicalBits);

        mMessageBroker.publish(SystemPubSubTopic.Wakeup.NETWORK_MANAGEMENT_REQ, statusPayload);
    }

    private final MessageListener<PowerStateTrigger> mPowerStateTriggerListener = new MessageListener<PowerStateTrigger>() {
        @Override
        public void onMessage(PubSubTopic topic, PowerStateTrigger message, Bundle metadata) {
            switch (message.getValue()) {
                case 0:
                {
                    Log.d("PowerManagerService", "PREPARE_FOR_SHUTDOWN = 0 sequence number is: " + message.getSequenceNumber());
                    Log.d("PowerManagerService", "CommitOnAllSharedPreferences invoked");
                    // The empty request must be sent before the flag is set, because
                    // sendClusterStatusToVAL returns early once it is set. The requested map is
                    // kept, so a later resume can restore it.
                    sendClusterStatusToVAL(new HashSet<>());
                    mInShutDownMode = true;
                    // Pending preference writes are flushed, then further commits are blocked
                    // until trigger 1 re-enables them.
                    PreferencesImpl.commitOnAllSharedPreferences();
                    PreferencesImpl.setPreventCommit(true);
                    // The received message and metadata are echoed unchanged on the result topic.
                    mMessageBroker.publish(SystemPubSubTopic.SystemInfo.POWER_STATE_TRIGGER_RESULT, message, metadata);
                }
                break;
                case 1:
                {
                    Log.d("PowerManagerService", "RESUME_FROM_SHUTDOWN = 1 sequence number is: " + message.getSequenceNumber());
                    // The flag is cleared first so that republishing the kept requested clusters
                    // actually goes out.
                    mInShutDownMode = false;
                    sendClusterStatusToVAL(mRequestedClusterWithReleaseTime.keySet());
                    PreferencesImpl.setPreventCommit(false);
                    mMessageBroker.publish(SystemPubSubTopic.SystemInfo.POWER_STATE_TRIGGER_RESULT, message, metadata);
                }
                break;
                case 2:
                {
                    Log.d("PowerManagerService", "PREPARE_FOR_SUSPEND_TO_RAM = 2 sequence number is: " + message.getSequenceNumber());
                    // Suspend triggers (2 and 3) are only logged and echoed; cluster state and
                    // preferences are untouched.
                    mMessageBroker.publish(SystemPubSubTopic.SystemInfo.POWER_STATE_TRIGGER_RESULT, message, metadata);
                }
                break;
                case 3:
                {
                    Log.d("PowerManagerService", "RESUME_FROM_SUSPEND_TO_RAM = 3 sequence number is: " + message.getSequenceNumber());
                    mMessageBroker.publish(SystemPubSubTopic.SystemInfo.POWER_STATE_TRIGGER_RESULT, message, metadata);
                }
                break;
                case 4:
                {
                    Log.d("PowerManagerService", "SHUTDOWN_TRIGGER = 4 sequence number is: " + message.getSequenceNumber());
                    sendClusterStatusToVAL(new HashSet<>());
                    mInShutDownMode = true;
                    // Releases all clusters and exits the process; unlike the other values, no
                    // result is published.
                    mitetec.os.Runtime.getRuntime().exit(0, "System shutdown trigger");
                }
                break;
                case 5:
                {
                    Log.d("PowerManagerService", "UNDEFINED = 5 sequence number is: " + message.getSequenceNumber());
                    mMessageBroker.publish(SystemPubSubTopic.SystemInfo.POWER_STATE_TRIGGER_RESULT, message, metadata);
                }
                break;
                // Any other value is ignored and gets no result message.
                default:
                break;
            }
        }
    };

    private final MessageListener<StatefulBool> mClamp15MessageListener = new MessageListener<>() {
        @Override
        public void onMessage(PubSubTopic topic, StatefulBool message, Bundle metadata) {
            // A null message or clamp 15 on is ignored; only an explicit false commits
            // preferences.
            if (message != null && !message.getValue()) {
                Log.d("PowerManagerService", "CommitOnAllSharedPreferences invoked");
                PreferencesImpl.commitOnAllSharedPreferences();
            }
        }
    };
}
