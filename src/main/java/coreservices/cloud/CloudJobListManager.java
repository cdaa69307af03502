/*
 * Pulls job lists from the backend over the cloud pub/sub channel and forwards each new job to the
 * cloud pusher under the message id registered for its class. A pull starts either from pullJobs,
 * called through the binder proxy, or from any incoming SMS; both paths call sendJobListRequest.
 * The matching JobListResponse arrives through the subscription made in onCreate.
 * handleJobListRespone then skips ids already seen in the previous list, forwards the rest,
 * acknowledges the list id, and pulls again while the backend reports more jobs pending. onCreate
 * must run before any pull, because it sets up the messenger, pusher and listeners that every
 * other method uses.
 */
package coreservices.cloud;

import coreservices.CoreServices;
import coreservices.pubsub.Channel;
import coreservices.pubsub.ChannelIntern;
import coreservices.pubsub.MessageListener;
import coreservices.pubsub.MessageObservable;
import coreservices.pubsub.MessageObserver;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.PublicationReport;
import coreservices.pubsub.SystemPubSubId;

import domain.backend.mbb.v1.models.breakdowncall.triggerbreakdowncalljob.TriggerBreakdownCallJobType;
import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.abstractjob.AbstractJob;
import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.joblistacknowledge.JobListAcknowledgeType;
import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.joblisttelematic.Job;
import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.joblisttelematic.JobListType;
import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.jobmechanismsync.JobListAckRequest;
import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.jobmechanismsync.JobListFailRequest;
import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.jobmechanismsync.JobListRequest;
import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.jobmechanismsync.JobListResponse;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.clientcertificates.clientcertjobs.ReInitiateActivationJob;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.clientcertificates.updatetruststorejob.UpdateTruststoreJob;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.communicationconf.communicationconf.SetCommunicationParametersType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.updatevehicleusersjob.UpdateVehicleUsersJob;
import domain.backend.mbb.v1.models.dealermaintenancescheduling.triggerdealermaintenancejob.TriggerDealerMaintenanceJobType;
import domain.backend.mbb.v1.models.geofencing.geofencing.ActivateGeoFencing;
import domain.backend.mbb.v1.models.geofencing.geofencing.DeactivateGeoFencing;
import domain.backend.mbb.v1.models.honkandflash.honkandflash.ActivateHonkAndFlash;
import domain.backend.mbb.v1.models.onlineupdate.cancelupdatejob.CancelUpdateJob;
import domain.backend.mbb.v1.models.onlineupdate.updatejob.UpdateJob;
import domain.backend.mbb.v1.models.remotebatterycharging.allowwirelesschargingjob.AllowWirelessChargingJobType;
import domain.backend.mbb.v1.models.remotebatterycharging.chargingmodeselectionjob.ChargingModeSelectionJobType;
import domain.backend.mbb.v1.models.remotebatterycharging.getallchargingreportjob.GetAllChargingReport;
import domain.backend.mbb.v1.models.remotebatterycharging.getbatterystatereportjob.GetBatteryStateReport;
import domain.backend.mbb.v1.models.remotebatterycharging.rbcallowautomaticplugunlockjob.RbcAllowAutomaticPlugUnlockJobType;
import domain.backend.mbb.v1.models.remotebatterycharging.resetremotebatterychargingtodefaultjob.ResetRemoteBatteryChargingToDefault;
import domain.backend.mbb.v1.models.remotebatterycharging.setbatterychargingsettingsjob.SetBatteryChargingSettings;
import domain.backend.mbb.v1.models.remotebatterycharging.startbatterychargingjob.StartBatteryCharging;
import domain.backend.mbb.v1.models.remotebatterycharging.stopbatterychargingjob.StopBatteryCharging;
import domain.backend.mbb.v1.models.remotedeparturetimeprogramming.getalldeparturetimereportjob.GetAllDepartureTimeReport;
import domain.backend.mbb.v1.models.remotedeparturetimeprogramming.resetremotedeparturetimetodefaultjob.ResetRemoteDepartureTimeToDefault;
import domain.backend.mbb.v1.models.remotedeparturetimeprogramming.setdeparturetimebasicsettingsjob.SetDepartureTimeBasicSettings;
import domain.backend.mbb.v1.models.remotedeparturetimeprogramming.setdeparturetimersandprofiles.SetDepartureTimersAndProfiles;
import domain.backend.mbb.v1.models.remotelockunlock.rlu.RemoteLockJob;
import domain.backend.mbb.v1.models.remotelockunlock.rlu.RemoteUnlockJob;
import domain.backend.mbb.v1.models.remotepretripclimatisation.getallclimatisationsettingsreportjob.GetAllClimatisationSettingsReport;
import domain.backend.mbb.v1.models.remotepretripclimatisation.resetremotepretripclimatodefaultjob.ResetRemotePreTripClimaToDefault;
import domain.backend.mbb.v1.models.remotepretripclimatisation.setclimatisationsettingsjob.SetClimatisationSettings;
import domain.backend.mbb.v1.models.remotepretripclimatisation.startclimatisationjob.StartClimatisation;
import domain.backend.mbb.v1.models.remotepretripclimatisation.startwindowheatingjob.StartWindowHeating;
import domain.backend.mbb.v1.models.remotepretripclimatisation.stopclimatisationjob.StopClimatisation;
import domain.backend.mbb.v1.models.remotepretripclimatisation.stopwindowheatingjob.StopWindowHeating;
import domain.backend.mbb.v1.models.remotespeedalert.speedalert.ActivateSpeedAlert;
import domain.backend.mbb.v1.models.remotespeedalert.speedalert.DeactivateSpeedAlert;
import domain.backend.mbb.v1.models.remotevehicledisabling.vehicledisabling.ActivateVehicleDisabling;
import domain.backend.mbb.v1.models.remotevehicledisabling.vehicledisabling.DeactivateVehicleDisabling;
import domain.backend.mbb.v1.models.remotevehiclestatus.rvs.SendVehicleStatus;
import domain.backend.mbb.v1.models.remotevehicletracking.vehicletracking.ActivateVehicleTracking;
import domain.backend.mbb.v1.models.remotevehicletracking.vehicletracking.DeactivateVehicleTracking;
import domain.backend.mbb.v1.models.servicepoiimportmbb.poiimport.ImportPOI;
import domain.backend.mbb.v1.models.vehiclehealthreport.vehiclehealthreport.ConfigureVehicleHealthReport;
import domain.backend.mbb.v1.models.vehiclehealthreport.vehiclehealthreport.RequestVehicleHealthReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mitetec.app.Service;
import mitetec.content.Intent;
import mitetec.os.Bundle;
import mitetec.os.IBinder;
import mitetec.os.ServiceManager;
import mitetec.telephony.SmsDataMessage;
import mitetec.telephony.SmsListener;
import mitetec.telephony.SmsMessage;
import mitetec.telephony.SmsTextMessage;
import mitetec.telephony.TelephonyManager;
import mitetec.util.Log;

public class CloudJobListManager extends Service {

    private static final String LOG_TAG = "CloudJobListManager";
    /**
     * Kept as a field so onDestroy can unsubscribe the exact instance that onCreate subscribed.
     */
    private MessageListener mJobMsgListener;
    private TelephonyManager mTelephonyManager;
    private Messenger mMessenger;
    /**
     * Holds the job ids of the most recently handled list. Each response replaces it rather than
     * adding to it, so a job is suppressed only if its id appeared in the immediately preceding
     * list.
     */
    private List<Long> mProcessedJobIds = new ArrayList<Long>();
    /**
     * Fetched once in onCreate; handleJobListRespone sends every newly seen, mapped job through
     * it.
     */
    private ICloudPusher mCloudPusher;

    /**
     * Field initializers run before the constructor body, so mImpl is already set when it is
     * wrapped here. Binder callers therefore reach mImpl only through the proxy's
     * callInterfaceImpl.
     */
    public CloudJobListManager() {
        mBinder = new CloudJobListManagerProxy(mImpl).asBinder();
    }

    @Override
    public void onCreate() {
        // Registers the proxy binder by name, so that it can be looked up under
        // "cloudJobListManager".
        ServiceManager.addService("cloudJobListManager", mBinder);

        mTelephonyManager = new TelephonyManager(this);
        mTelephonyManager.addSmsListener(mSmsListener);
        mMessenger = CoreServices.getMessenger(this);
        // The pusher must already be registered under "cloudPusherService" when this service is
        // created, because it is looked up only here.
        mCloudPusher = (ICloudPusher) ServiceManager.getSystemServiceInterfaceEx("cloudPusherService");

        mJobMsgListener = new MessageListener() {
            @Override
            public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
                // Checks the channel, id and payload type again before handling. Any message that
                // does not match is dropped without a log.
                if (Channel.CLOUD_CHANNEL.equals(channel) && SystemPubSubId.CoreServiceCommunication.JOB_LIST_RESPONSE.equals(id)) {
                    if (message instanceof JobListResponse) {
                        handleJobListRespone((JobListResponse) message);
                    }
                }
            }
        };

        // Subscribing comes last, after mMessenger and the listener both exist.
        mMessenger.subscribe(Channel.CLOUD_CHANNEL, SystemPubSubId.CoreServiceCommunication.JOB_LIST_RESPONSE, mJobMsgListener );
    }

    @Override
    public void onDestroy() {
        // onDestroy undoes each registration from onCreate using the same name, listener and
        // channel/id pair. Any change to one side must be mirrored on the other.
        ServiceManager.removeService("cloudJobListManager");

        mTelephonyManager.removeSmsListener(mSmsListener);

        mMessenger.unsubscribe(Channel.CLOUD_CHANNEL, SystemPubSubId.CoreServiceCommunication.JOB_LIST_RESPONSE, mJobMsgListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    private final IBinder mBinder;

    /**
     * The only remote operation; it just triggers a pull, and the result comes back asynchronously
     * through mJobMsgListener.
     */
    private final ICloudJobListManager mImpl = new ICloudJobListManager() {

        @Override
        public void pullJobs() {
            sendJobListRequest();
        }
    };


    /**
     * Publishes an empty request. The reply is not tied to this call but arrives through the
     * JOB_LIST_RESPONSE subscription. The MessageObservable routes publish errors to
     * mJobListReqObserver.
     */
    private void sendJobListRequest() {
        JobListRequest jobListRequest = new JobListRequest();
        mMessenger.publish(Channel.CLOUD_CHANNEL,
                SystemPubSubId.CoreServiceCommunication.JOB_LIST_REQUEST, jobListRequest,
                new MessageObservable(mJobListReqObserver));
    }

    /**
     * The acknowledgement carries only the list id. It is published without an observer, so a
     * failed publish goes unreported here.
     */
    private void sendJobListAcknowledge(long listId) {
        JobListAckRequest jobListAck = new JobListAckRequest();
        JobListAcknowledgeType ackType = new JobListAcknowledgeType();
        ackType.setJobListId(listId);
        jobListAck.setJobListAcknowledge(ackType);
        mMessenger.publish(Channel.CLOUD_CHANNEL,
                SystemPubSubId.CoreServiceCommunication.JOB_LIST_ACK_REQUEST, jobListAck);
    }

    /**
     * Sent only from mJobListReqObserver; the request has no content.
     */
    private void sendJobListFail() {
        JobListFailRequest jobListFail = new JobListFailRequest();
        mMessenger.publish(Channel.CLOUD_CHANNEL,
                SystemPubSubId.CoreServiceCommunication.JOB_LIST_FAIL_REQUEST, jobListFail);
    }

    /**
     * Example: if the previous list had ids {5, 6} and this list has {6, 7}, only job 7 is
     * forwarded, and mProcessedJobIds becomes {6, 7}. A list with no jobs still clears
     * mProcessedJobIds and is acknowledged.
     */
    private void handleJobListRespone(JobListResponse jobListResp) {
        JobListType jobListType = jobListResp.getJobList();
        long jobListId = jobListType.getJobListId();
        List<Long> currentJobIds = new ArrayList<Long>();
        if (jobListType.hasJob()) {
            List<Job> jobList = jobListType.getJob();
            for (Job entry: jobList) {
                // Entries with a null default choice are skipped without a log, and their ids are
                // not recorded.
                AbstractJob job = entry.getDefaultChoice();
                if (job != null) {
                    long jobId;
                    // The entry id takes precedence over the job's own id. A job with neither is
                    // logged, skipped and not recorded, so it would be handled as new if it later
                    // arrived with an id.
                    if(entry.hasId()) {
                    	jobId = entry.getId();
                    }                   
                    else if(job.hasId()){
                    	jobId = job.getId();
                    }else{
                    	Log.d(LOG_TAG, "MSG BE HTTP FROM JOB ERROR: no job id for " + job.getClass().getSimpleName());
                    	continue;
                    }
                    
                    currentJobIds.add(jobId);

                    // This is a linear search of a List, so its cost grows with the size of the
                    // previous list.
                    if (!mProcessedJobIds.contains(jobId)) {
                    	// Writes the chosen id and the list id onto the job object before it is
                    	// forwarded, so receivers see the id that was actually used for
                    	// deduplication.
                    	job.setId(jobId);
                        job.setListId(jobListId);
                        // Matches the exact runtime class, because Class keys compare by identity;
                        // a subclass of a mapped job type finds no entry.
                        String messageId = jobToMessageIdMap.get(job.getClass());
                        if ( null != messageId ) {
                            mCloudPusher.notifyListeners(Channel.CLOUD_CHANNEL.toString(), messageId, job);
                        } else {
                            // An unmapped job is dropped but still counts as processed, and the
                            // list is acknowledged anyway.
                            Log.d(LOG_TAG, "MSG BE HTTP FROM JOB ERROR: no pubsub id found for " + job.getClass().getSimpleName());
                        }

                    }
                }
            }
        }
        // Records the ids of this list even if forwarding any of them was skipped.
        mProcessedJobIds = currentJobIds;
        // The acknowledgement is sent after all dispatching, and before any follow-up pull.
        sendJobListAcknowledge(jobListId);

        // The presence check comes first because the pending flag is optional; when it is absent,
        // no further pull is made.
        if (jobListType.hasAdditionalJobsPending() && jobListType.getAdditionalJobsPending()) {
            sendJobListRequest();
        }
    }

    /**
     * Reacts only to error reports that carry error code 902, answering with a fail request. Other
     * errors, and reports without a code, are ignored.
     */
    private final MessageObserver mJobListReqObserver = new MessageObserver() {
        @Override
        public void onError(int id, PublicationReport report) {
            if (report.hasErrorCode() && report.getErrorCode() == 902) {
                sendJobListFail();
            }
        }
    };

    /**
     * Whatever type or content the SMS has, it is only logged. Every SMS triggers a wake-up notice
     * and a job pull.
     */
    private final SmsListener mSmsListener = new SmsListener() {
        @Override
        public void onSmsReceived(SmsMessage smsMessage) {
            if (smsMessage instanceof SmsTextMessage) {
                String message = ((SmsTextMessage) smsMessage).getMessageBody();
                Log.d(LOG_TAG, "SMS message: " + smsMessage.getOriginatingAddress() + ": " + message  + " ("+ smsMessage.getMessageClass() + ")");
            } else if (smsMessage instanceof SmsDataMessage) {
                // new String(byte[]) decodes with the platform default charset, so a binary
                // payload may log as garbled text.
                String message = new String(((SmsDataMessage) smsMessage).getMessageBody());
                Log.d(LOG_TAG, "SMS message: " + smsMessage.getOriginatingAddress() + ": " + message  + " ("+ smsMessage.getMessageClass() + ")");
            }

            // The wake-up notice carries a null payload; only the channel and id signal it.
            mMessenger.publish(ChannelIntern.POWERMAN_CHANNEL, PubSubId.PowerManager.WAKEUP_SMS_RECEIVED, null);

            Log.d(LOG_TAG, "Pulling jobs");
            sendJobListRequest();
        }
    };
    
    /**
     * Maps a job's exact class to the string id passed to the cloud pusher. It is built once at
     * class load and cannot be changed afterwards.
     */
    private static final Map<Class, String> jobToMessageIdMap;

    static
    {
        // Insertion order does not matter. Putting the same class twice would leave only the last
        // id.
        Map<Class, String> mappings = new HashMap<Class, String>( );
        mappings.put(ActivateGeoFencing.class, PubSubId.Geofencing.ACTIVATION.toString());
        mappings.put(ActivateHonkAndFlash.class, PubSubId.RemoteHonkAndFlash.ACTIVATE_HONK_AND_FLASH.toString());
        mappings.put(ActivateSpeedAlert.class, PubSubId.SpeedAlert.ACTIVATION.toString());
        mappings.put(ActivateVehicleDisabling.class, "Canceled");
        mappings.put(ActivateVehicleTracking.class, PubSubId.RemoteVehicleTracking.CLOUD_ACTIVATE_VEHICLE_TRACKING.toString());
        mappings.put(ConfigureVehicleHealthReport.class, PubSubId.VehicleHealthReport.CONFIGURATION.toString());
        mappings.put(DeactivateGeoFencing.class, PubSubId.Geofencing.DEACTIVATION.toString());
        mappings.put(DeactivateSpeedAlert.class, PubSubId.SpeedAlert.DEACTIVATION.toString());
        mappings.put(DeactivateVehicleDisabling.class, "Canceled");
        mappings.put(DeactivateVehicleTracking.class, PubSubId.RemoteVehicleTracking.CLOUD_DEACTIVATE_VEHICLE_TRACKING.toString());
        mappings.put(GetAllChargingReport.class, PubSubId.RemoteBatteryChargeManagement.CLOUD_GET_ALL_CHARGING_REPORT.toString());
        mappings.put(GetAllClimatisationSettingsReport.class, PubSubId.RemotePretripClimatisation.CLOUD_GET_ALL_CLIMATISATION_SETTINGS_REPORT.toString());
        mappings.put(GetAllDepartureTimeReport.class, PubSubId.RemoteDepartureTime.GET_ALL_DEPARTURE_TIME_REPORT.toString());
        mappings.put(GetBatteryStateReport.class, PubSubId.RemoteBatteryChargeManagement.CLOUD_GET_BATTERY_STATE_REPORT.toString());
        mappings.put(ImportPOI.class, PubSubId.DestinationAndTourImport.IMPORT_POI.toString());
        mappings.put(ReInitiateActivationJob.class, SystemPubSubId.CertificateBasedAuthenticationWithImmobilizer.REINIT_ACTIVATION_JOB.toString());
        mappings.put(RemoteLockJob.class, PubSubId.RemoteLockUnlock.LOCK_JOB.toString());
        mappings.put(RemoteUnlockJob.class, PubSubId.RemoteLockUnlock.UNLOCK_JOB.toString());
        mappings.put(RequestVehicleHealthReport.class, PubSubId.VehicleHealthReport.REQUEST.toString());
        mappings.put(ResetRemoteBatteryChargingToDefault.class, PubSubId.RemoteBatteryChargeManagement.CLOUD_RESET_REMOTE_BATTERY_CHARGING_TO_DEFAULT.toString());
        mappings.put(ResetRemoteDepartureTimeToDefault.class, PubSubId.RemoteDepartureTime.RESET_REMOTE_DEPARTURE_TIME_TO_DEFAULT.toString());
        mappings.put(ResetRemotePreTripClimaToDefault.class, PubSubId.RemotePretripClimatisation.CLOUD_RESET_REMOTE_PRE_TRIP_CLIMA_TO_DEFAULT.toString());
        mappings.put(SendVehicleStatus.class, PubSubId.RemoteVehicleStatus.VEHICLE_STATUS_REQUEST.toString());
        mappings.put(SetBatteryChargingSettings.class, PubSubId.RemoteBatteryChargeManagement.CLOUD_SET_BATTERY_CHARGING_SETTINGS.toString());
        mappings.put(SetClimatisationSettings.class, PubSubId.RemotePretripClimatisation.CLOUD_SET_CLIMATISATION_SETTING.toString());
        mappings.put(SetCommunicationParametersType.class, SystemPubSubId.CoreServices.SET_COMMUNICATION_PARAMETERS.toString());
        mappings.put(SetDepartureTimeBasicSettings.class, PubSubId.RemoteDepartureTime.SET_DEPARTURE_TIME_BASIC_SETTINGS.toString());
        mappings.put(SetDepartureTimersAndProfiles.class, PubSubId.RemoteDepartureTime.SET_DEPARTURE_TIMERS_AND_PROFILES.toString());
        mappings.put(StartBatteryCharging.class, PubSubId.RemoteBatteryChargeManagement.CLOUD_START_BATTERY_CHARGING.toString());
        mappings.put(AllowWirelessChargingJobType.class, PubSubId.RemoteBatteryChargeManagement.CLOUD_ALLOW_WIRELESS_CHARGING.toString());
        mappings.put(ChargingModeSelectionJobType.class, PubSubId.RemoteBatteryChargeManagement.CLOUD_CHARGE_MODE_SELECTION.toString());
        mappings.put(StartClimatisation.class, PubSubId.RemotePretripClimatisation.CLOUD_START_CLIMATISATION.toString());
        mappings.put(StartWindowHeating.class, PubSubId.RemotePretripClimatisation.CLOUD_START_WINDOW_HEATING.toString());
        mappings.put(StopBatteryCharging.class, PubSubId.RemoteBatteryChargeManagement.CLOUD_STOP_BATTERY_CHARGING.toString());
        mappings.put(StopClimatisation.class, PubSubId.RemotePretripClimatisation.CLOUD_STOP_CLIMATISATION.toString());
        mappings.put(StopWindowHeating.class, PubSubId.RemotePretripClimatisation.CLOUD_STOP_WINDOW_HEATING.toString());
        mappings.put(UpdateTruststoreJob.class, SystemPubSubId.CoreServices.CAI_TRUST_STORE_UPDATE.toString());
        mappings.put(UpdateVehicleUsersJob.class, SystemPubSubId.RolesAndRights.RUR_UPDATE_VEHICLE_USERS_JOB.toString());
        mappings.put(UpdateJob.class, SystemPubSubId.OnlineRemoteUpdate.ONLINE_UPDATE_JOB.toString());
        mappings.put(CancelUpdateJob.class, SystemPubSubId.OnlineRemoteUpdate.CANCEL_UPDATE_JOB.toString());
        mappings.put(TriggerDealerMaintenanceJobType.class, PubSubId.DealerMaintenanceScheduling.BACKEND_TRIGGER.toString());
        mappings.put(TriggerBreakdownCallJobType.class, PubSubId.RoadsideAssistance.BACKEND_TRIGGER.toString());
        mappings.put(RbcAllowAutomaticPlugUnlockJobType.class, PubSubId.RemoteBatteryChargeManagement.CLOUD_ALLOW_AUTOMATIC_PLUG_UNLOCK.toString());
        jobToMessageIdMap = Collections.unmodifiableMap( mappings );
    }
}
