package coreservices.security;

import coreservices.models.SubscriberState;

import domain.vehicle.v1.models.IdsMasterStatus;
import domain.vehicle.v1.models.IntrusionDetectionMasterEvent;

import mitetec.app.Service;
import mitetec.os.Bundle;
import mitetec.util.Log;

import pubsub.MessageListener;
import pubsub.PubSubTopic;
import pubsub.SystemPubSubTopic;
import pubsub.broker.MessageBroker;

import viwi.idsmobilecomsensor.v0_2_0.IDSMobileComSensor;
import viwi.idssecenforcersensor.IDSSecEnforcerSensor;

/**
 * Implements the IDS Dispatcher Service. The IDS Dispatcher Service receives raw
 * IDS master events and further distributes these events towards the subscribed
 * consumers based on the event type.
 *
 */
public class IDSDispatcherService extends Service{
	private static final String LOG_TAG = IDSDispatcherService.class.getSimpleName();
	private boolean mSecEnforcerHasSubscriptions = false;
	private boolean mMobileComHasSubscriptions = false;
	private MessageBroker mMessageBroker;
	
    /**
     * The broker must exist before subscribing. The initial status is 2 because both flags start
     * false, so consumers get a value before any subscription event.
     */
    @Override
    public void onCreate() {
    	Log.d(LOG_TAG, "Creating IDSDispatcher service ");
    	mMessageBroker = new MessageBroker();
		subscribeToIDSMasterEvent();
		calculateAndPublishStatus();
    }
    
    /**
     * Subscribes to the IDS master notifications, the subscription status and the IDS master status requests.
     */
    private void subscribeToIDSMasterEvent(){
    	mMessageBroker.subscribe(SystemPubSubTopic.IDSMaster.IDS_MASTER_NOTIFICATION, new MessageListener<Object>() {
            @Override
            public void onMessage(PubSubTopic topic, Object message, Bundle metadata) {
            	onIDSMasterNotificationMessage(topic, message, metadata);
            }
        });  
    	
    	mMessageBroker.subscribe(SystemPubSubTopic.Viwi.SUBSCRIPTION_STATUS, new MessageListener<Object>() {
            @Override
            public void onMessage(PubSubTopic topic, Object message, Bundle metadata) {
            	onIDSServicesNotificationMessage(topic, message);
            }
        }); 
    	
    	
    	// Answers a status request by republishing the current computed status.
    	mMessageBroker.subscribe(SystemPubSubTopic.IDSMaster.IDS_MASTER_STATUS_REQ, new MessageListener<Object>() {
            @Override
            public void onMessage(PubSubTopic topic, Object message, Bundle metadata) {
            	Log.i(LOG_TAG, "Received a request for the IDS master status");
            	calculateAndPublishStatus();
            }
        }); 
    }
    
    /**
     * Receives the raw IDS master notification and further distributes it
     * to the subscribed consumers based on the event type.
     * 
     * @param topic Current implementation uses IDS_MASTER_NOTIFICATION topic
     * @param message The original raw event. It is of type IntrusionDetectionMasterEvent.
     * @param metadata Unused
     */
    private void onIDSMasterNotificationMessage(PubSubTopic topic, Object message, Bundle metadata) {
    	// Payloads of any other type are ignored without a log entry.
    	if (message instanceof IntrusionDetectionMasterEvent) {
        	IntrusionDetectionMasterEvent request = (IntrusionDetectionMasterEvent) message;
        	
        	// Decodes the event bytes with the platform default charset.
        	String idsMessage = new String(request.getEventData());
        	Log.i(LOG_TAG, "Received IDS notification message is "+idsMessage);
        	
        	// Codes 0 to 2 go to SecEnforcer topics and 3 to 11 to MobileCom topics, as text. Any
        	// other code is only logged.
        	switch (request.getEventType()) {
        	case 0:
        		mMessageBroker.publish(SystemPubSubTopic.IDSMaster.IDS_SEC_ENFORCER_AUTHORIZATION_ERRORS_REPORTS, idsMessage);
        		break;
        	case 1:
        		mMessageBroker.publish(SystemPubSubTopic.IDSMaster.IDS_SEC_ENFORCER_TRANSPORT_SECURITY_FAIL_REPORTS, idsMessage);
        		break;
        	case 2:
        		mMessageBroker.publish(SystemPubSubTopic.IDSMaster.IDS_SEC_ENFORCER_VTTL_CHECK_ERRORS_REPORTS, idsMessage);
        		break;
        	case 3:
        		mMessageBroker.publish(SystemPubSubTopic.IDSMaster.IDS_MOBILE_COM_VTTL_UPDATE, idsMessage);
        		break;
        	case 4:
        		mMessageBroker.publish(SystemPubSubTopic.IDSMaster.IDS_MOBILE_COM_APN_CONFIG_UPDATE, idsMessage);
        		break;
        	case 5:
        		mMessageBroker.publish(SystemPubSubTopic.IDSMaster.IDS_MOBILE_COM_SMS_LOG_REPORT, idsMessage);
        		break;
        	case 6:
        		mMessageBroker.publish(SystemPubSubTopic.IDSMaster.IDS_MOBILE_COM_FIREWALL_LOG_REPORT, idsMessage);
        		break;
        	case 7:
        		mMessageBroker.publish(SystemPubSubTopic.IDSMaster.IDS_MOBILE_COM_SMACK_LOG_REPORT, idsMessage);
        		break;
        	case 8:
        		mMessageBroker.publish(SystemPubSubTopic.IDSMaster.IDS_MOBILE_COM_OS_LOG_REPORT, idsMessage);
        		break;
        	case 9:
        		mMessageBroker.publish(SystemPubSubTopic.IDSMaster.IDS_MOBILE_COM_PROCESS_START_STOP, idsMessage);
        		break;
        	case 10:
        		mMessageBroker.publish(SystemPubSubTopic.IDSMaster.IDS_MOBILE_COM_PROCESS_PERFORMANCE, idsMessage);
        		break;
        	case 11:
        		mMessageBroker.publish(SystemPubSubTopic.IDSMaster.IDS_MOBILE_COM_NAT_UPDATE, idsMessage);
        		break;
        	default:
        		Log.w(LOG_TAG,"Received unknown intrusion detection sensor event from VAL");
        		break;
        }
        }
    }
    
    /**
     * Gets notifications about IDS services subscriptions events, tracks whether the
     * IDS sensor services have subscribers and republishes the IDS master status.
     *
     * @param topic Current implementation uses SUBSCRIPTION_STATUS topic
     * @param message Message from subscriptions events.
     */
    private synchronized void onIDSServicesNotificationMessage(PubSubTopic topic, Object message) {
    	if (SystemPubSubTopic.Viwi.SUBSCRIPTION_STATUS.equals(topic) && message instanceof SubscriberState){
    		SubscriberState state = (SubscriberState) message;
    		Log.d(LOG_TAG, " The received message for SUBSCRIPTION_STATUS is: "+state.toString());
    		// Service names are compared case-insensitively, and MobileCom is checked first.
    		if(IDSMobileComSensor.getInstance().getServiceId().equalsIgnoreCase(state.getServiceName())){
    			mMobileComHasSubscriptions = state.getState();
    			calculateAndPublishStatus();
    		} else if (IDSSecEnforcerSensor.getInstance().getServiceId().equalsIgnoreCase(state.getServiceName())){
    			mSecEnforcerHasSubscriptions = state.getState();
    			calculateAndPublishStatus();
    		} else {
    			Log.w(LOG_TAG, "The IDS service does not supported the service "+state.getServiceName());
    		}
    	} else {
    		Log.w(LOG_TAG, "The topic: "+topic+" is unsupported by IDS");
    	}
    }
    
    /**
     * Publishes 1 only when both sensors have subscribers, otherwise 2. It publishes on every
     * call, even when the value is unchanged.
     */
    private void calculateAndPublishStatus(){
    	if(mMobileComHasSubscriptions && mSecEnforcerHasSubscriptions){
    		publishIDSSubscriptionStatus((short) 1);
    	} else {
    		publishIDSSubscriptionStatus((short) 2);
    	}
    }
    
    /**
     * The calculated status of the IDS sensors is published here.
     * @param idsMasterStatus The status of the IDS
     */
    private void publishIDSSubscriptionStatus(short idsMasterStatus){	
		Log.d(LOG_TAG, "IDS master status is : "+idsMasterStatus);
		mMessageBroker.publish(SystemPubSubTopic.IDSMaster.IDS_MASTER_STATUS_IND, new IdsMasterStatus(idsMasterStatus));
	}
}
