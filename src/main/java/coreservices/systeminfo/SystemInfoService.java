/*
 * Bridges the backend message broker and the internal Messenger channels, and sets itself up only
 * when the configured backend type is ATC. onCreate registers a binder proxy and subscribes two
 * listeners, which feed the two onMessage overloads: one for broker topics, one for Caiman and
 * modem-control channels. Once the power manager reports ready, SYSTEM power changes become
 * PowerRequest publications. The handshake runs in order: setAmpConfig starts a timer that repeats
 * ProcessRequest, a ProcessResponse swaps it for a ServiceInitRequest timer, and a
 * ServiceInitResponse stops that. Other handlers turn SMS, data, radio and voice indications into
 * backend notifications and answer vehicle-info, modem-info, SMS-send and upstream-configuration
 * requests.
 */
package coreservices.systeminfo;

import coreservices.atc.AtcMessageUtil;
import coreservices.configuration.SystemConfigData;
import coreservices.net.DataConnectionState;
import coreservices.power.IPowerManager;
import coreservices.power.IPowerStateListener;
import coreservices.provisioning.IProvisioningManager;
import coreservices.pubsub.Channel;
import coreservices.pubsub.ChannelIntern;
import coreservices.pubsub.IServiceMangagerObserver;
import coreservices.pubsub.MessageListener;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.SystemPubSubId;

import domain.backend.atc.v1_0.models.configureupstream.ConfigureUpstreamRequest;
import domain.backend.atc.v1_0.models.configureupstream.ConfigureUpstreamResponse;
import domain.backend.atc.v1_0.models.configureupstream.UpstreamConfiguration;
import domain.backend.atc.v1_0.models.data.DataNotification;
import domain.backend.atc.v1_0.models.modem.ModemInfoNotification;
import domain.backend.atc.v1_0.models.modem.ModemInfoRequest;
import domain.backend.atc.v1_0.models.modem.PLMN;
import domain.backend.atc.v1_0.models.power.PowerRequest;
import domain.backend.atc.v1_0.models.power.PowerResponse;
import domain.backend.atc.v1_0.models.process.ProcessRequest;
import domain.backend.atc.v1_0.models.process.ProcessResponse;
import domain.backend.atc.v1_0.models.rnp.RnpNotify;
import domain.backend.atc.v1_0.models.serviceinit.ServiceInitRequest;
import domain.backend.atc.v1_0.models.serviceinit.ServiceInitResponse;
import domain.backend.atc.v1_0.models.sms.SmsReceive;
import domain.backend.atc.v1_0.models.sms.SmsReceiveAck;
import domain.backend.atc.v1_0.models.sms.SmsSendRequest;
import domain.backend.atc.v1_0.models.sms.SmsSendResponse;
import domain.backend.atc.v1_0.models.vehicleinfo.VehicleInfoRequest;
import domain.backend.atc.v1_0.models.vehicleinfo.VehicleInfoResponse;
import domain.backend.atc.v1_0.models.voice.VoiceNotification;
import domain.javasystem.v1.models.CaimanMqttBroker;
import domain.javasystem.v1.models.CaimanSetMqttForwardingReqds;
import domain.javasystem.v1.models.CaimanSetMqttForwardingRespds;
import domain.javasystem.v1.models.CaimanString;
import domain.javasystem.v1.models.ModemctrlDataCallStateIndds;
import domain.javasystem.v1.models.ModemctrlRadioNetworkProviderIndds;
import domain.javasystem.v1.models.ModemctrlRadioRegisterstateIndds;
import domain.javasystem.v1.models.ModemctrlSmsReceivedIndds;
import domain.javasystem.v1.models.ModemctrlVoiceCallStateIndds;
import domain.javasystem.v1.models.ModemctrlVoiceStartCallIndds;
import domain.vehicle.v1.models.StatefulBool;
import domain.vehicle.v1.models.VIN;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import mitetec.app.Service;
import mitetec.content.Intent;
import mitetec.os.Binder;
import mitetec.os.Bundle;
import mitetec.os.IBinder;
import mitetec.os.ServiceManager;
import mitetec.telephony.ITelephonyManager;
import mitetec.telephony.MobileNetworkParameterSet;
import mitetec.telephony.TelephonyManager;
import mitetec.util.Base64;
import mitetec.util.Log;

import pubsub.PubSubTopic;
import pubsub.SystemPubSubTopic;
import pubsub.broker.MessageBroker;

/**
 * System info service for the ATC backend. It is responsible for:
 *   - Sending vehicle info messages to the backend
 *   - The process / service init handshake with the backend
 *   - Forwarding SMS, data, modem and voice state to the backend
 *   - Configuring the upstream MQTT forwarding
 */
public class SystemInfoService extends Service {
	private static final String LOG_TAG = SystemInfoService.class.getSimpleName();
	
	//Length of the VIN number, 17 characters
	private static final int VIN_SIZE = 17;
	
	/**
	 * Initial delay in milliseconds before the first run of both the ProcessRequest and the
	 * ServiceInitRequest timers; after that each repeats every TIMER_REPEAT.
	 */
	private static final long TIMER_DELAY = 15000;
	
	// Polling interval, 30 secs
    private static final long TIMER_REPEAT = 30000;
    
	private static final String COLON_SLASH_SLASH = "://";
	
	/**
	 * Direction codes stored in VoiceStateTracker and copied into VoiceNotification; a start-call
	 * indication records inbound, a stop-call indication records outbound.
	 */
	public static final int CALL_DIRECTION_OUTBOUND = 0;
	public static final int CALL_DIRECTION_INBOUND = 1;
	
	/**
	 * Termination reason the tracker reports until a stop or state indication supplies one.
	 */
	public static final int DEFAULT_TERMINATION_REASON = 6;

	/**
	 * Created in onCreate only for the ATC backend and otherwise left null, which is why onDestroy
	 * checks it; the power listener and both timer tasks also publish through it.
	 */
	private MessageBroker mMsgBroker;
	/**
	 * Created only for the ATC backend, like mMsgBroker; besides subscriptions it serves cached
	 * vehicle values (VIN, clamp 30) through get.
	 */
	private Messenger mMessenger;
    /**
     * Source of the SIM, device and network data used for vehicle info, modem info and PLMN
     * building.
     */
    private TelephonyManager mTelephonyManager;
	/**
	 * Set through the binder interface; handleProcessResponse starts the service-init timer only
	 * when it is non-null. The timer task reads it on every run, so a later setAmpConfig changes
	 * the requests that follow.
	 */
	private String mAmpConfig;
	
	/**
	 * Keeps direction, number and termination reason between voice indications, because each
	 * indication carries only part of what a VoiceNotification needs.
	 */
	private VoiceStateTracker voiceStateTracker;
	
	/**
	 * Assigned only after the service-manager observer reports startup ready, so it can still be
	 * null at onDestroy.
	 */
	private IPowerManager mPowerManager;
	/**
	 * True after a "standby" or "stop" request has been published; it lets ACTIVE publish "active"
	 * only once after such a request, and not on every ACTIVE notification.
	 */
	private boolean mIsStandby = false;
	
	// Listener for Messenger events
	private final MessageListener mMessageListener = new MessageListener() {
		@Override
		public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
			// Drops the metadata and routes into the channel-based onMessage overload.
			SystemInfoService.this.onMessage(channel, id, message);
		}
	};
	
	// Listener for MessageBroker events
	private final pubsub.MessageListener mBrokerListener = new pubsub.MessageListener() {
		@Override
		public void onMessage(PubSubTopic pst, Object message, Bundle metaData) {
			// Drops the metadata and routes into the topic-based onMessage overload.
			SystemInfoService.this.onMessage(pst, message);
		}
	};

	// Power State Listener for IPowerManager
	private final IPowerStateListener mPowerListener = new IPowerStateListener() {
		@Override
		public void onPowerStateChange(IPowerManager.Component component, IPowerManager.State state) {
			if (IPowerManager.Component.SYSTEM == component) {		// only treat SYSTEM related standby requests here
				// ABOUT_TO_PAUSE and ABOUT_TO_STOP both set the standby flag, so either one is
				// followed by "active" on the next ACTIVE state.
				if (state == IPowerManager.State.ABOUT_TO_PAUSE) {
					PowerRequest req = new PowerRequest();
					req.setStatus("standby");
					mMsgBroker.publish(SystemPubSubTopic.SystemInfo.POWER_REQUEST, req);
					mIsStandby = true;
				}
				else if (state == IPowerManager.State.ABOUT_TO_STOP) {
					PowerRequest req = new PowerRequest();
					req.setStatus("stop");
					mMsgBroker.publish(SystemPubSubTopic.SystemInfo.POWER_REQUEST, req);
					mIsStandby = true;
				}
				else if (state == IPowerManager.State.ACTIVE) {
					// Example: ABOUT_TO_PAUSE then ACTIVE publishes "standby" and then "active"; a
					// second ACTIVE after that publishes nothing because the flag was cleared.
					if (mIsStandby) {
						PowerRequest req = new PowerRequest();
						req.setStatus("active");
						mMsgBroker.publish(SystemPubSubTopic.SystemInfo.POWER_REQUEST, req);
						mIsStandby = false;
					}
				}
			}
		}
	};

	/*
	 * TimerTask for Process Request Message
	 */
	private Timer mProcessTimer = null;
	
	/*
	 * TimerTask for ASSA ServiceInitialization Request 
	 */
	private Timer mServiceInitTimer = null;
	
	/**
	 * For any backend other than ATC nothing is created or subscribed, so every field stays null
	 * and the handlers never run.
	 */
	@Override
	public void onCreate() {
		if (SystemConfigData.getInstance().getBackendType() == SystemConfigData.BackendType.ATC) {
			Log.d(LOG_TAG, "onCreate");
			// mSystemInfoService is a field initializer, so it already exists when onCreate wraps
			// it in the proxy and registers it under "systemInfoService".
			ServiceManager.addService("systemInfoService", new SystemInfoServiceProxy(mSystemInfoService).asBinder());
			mMsgBroker = new MessageBroker();
			mMessenger = new Messenger();
			mTelephonyManager = new TelephonyManager(this);
			voiceStateTracker = new VoiceStateTracker();
			// Each topic subscribed here needs a matching branch in onMessage(PubSubTopic, Object)
			// and a matching unsubscribe in onDestroy, or its messages are ignored or the listener
			// stays registered.
			mMsgBroker.subscribe(SystemPubSubTopic.SystemInfo.PROCESS_RESPONSE, mBrokerListener);
			mMsgBroker.subscribe(SystemPubSubTopic.SystemInfo.SERVICE_INIT_RESPONSE, mBrokerListener);
			mMsgBroker.subscribe(SystemPubSubTopic.SystemInfo.POWER_RESPONSE, mBrokerListener);
			mMsgBroker.subscribe(SystemPubSubTopic.SystemInfo.VEHICLE_INFO_REQUEST, mBrokerListener);
			mMsgBroker.subscribe(SystemPubSubTopic.SystemInfo.CONFIGURE_UPSTREAM_REQUEST, mBrokerListener);
			mMsgBroker.subscribe(SystemPubSubTopic.CoreServiceManagemenet.RNP_NOTIFY, mBrokerListener);
			mMsgBroker.subscribe(SystemPubSubTopic.SystemInfo.SMS_SEND_REQUEST, mBrokerListener);
			mMsgBroker.subscribe(SystemPubSubTopic.SystemInfo.SMS_RECIEVE_ACK, mBrokerListener);
            mMsgBroker.subscribe(SystemPubSubTopic.SystemInfo.MODEM_INFO_REQUEST, mBrokerListener);
			// Messenger subscriptions end in onMessage(Channel, PubSubId, Object); the voice
			// start, stop and state indications all feed the VoiceStateTracker.
			mMessenger.subscribe(ChannelIntern.CAIMAN_CHANNEL, SystemPubSubId.CaiManager.SET_MQTT_FORWARDING_RESP, mMessageListener);
			mMessenger.subscribe(ChannelIntern.MODEMCTRL_CHANNEL, SystemPubSubId.TelephonyService.SMS_RECEIVED_IND, mMessageListener);
			mMessenger.subscribe(ChannelIntern.MODEMCTRL_CHANNEL, SystemPubSubId.ModemInfo.DATA_CALL_STATE_IND, mMessageListener);
            mMessenger.subscribe(ChannelIntern.MODEMCTRL_CHANNEL, SystemPubSubId.ModemInfo.RADIO_REGISTERSTATE_IND, mMessageListener);
            mMessenger.subscribe(ChannelIntern.MODEMCTRL_CHANNEL, SystemPubSubId.ModemInfo.RADIO_NETWORK_PROVIDER_IND, mMessageListener);
			mMessenger.subscribe(ChannelIntern.MODEMCTRL_CHANNEL, SystemPubSubId.TelephonyService.VOICE_CALL_STATE_IND, mMessageListener);
			mMessenger.subscribe(ChannelIntern.MODEMCTRL_CHANNEL, SystemPubSubId.TelephonyService.VOICE_START_CALL_IND, mMessageListener);
			mMessenger.subscribe(ChannelIntern.MODEMCTRL_CHANNEL, SystemPubSubId.TelephonyService.VOICE_STOP_CALL_IND, mMessageListener);
			// The power manager may not be up yet, so registering the power listener waits until
			// the observer reports that "powerManager" is ready.
			final IServiceMangagerObserver observer = (IServiceMangagerObserver) ServiceManager.getSystemServiceInterfaceEx("serviceManagerObserver");
			observer.addServicesReadyObserver(Arrays.asList("powerManager"), (channel, id, message, metaData) -> {
				// Only SERVICES_STARTUP_READY triggers the lookup; other ids delivered to this
				// callback are ignored.
				if (SystemPubSubId.ModSystemState.SERVICES_STARTUP_READY.equals(id)) {
					mPowerManager = (IPowerManager) ServiceManager.getSystemServiceInterfaceEx("powerManager");
					mPowerManager.addPowerStateListener(IPowerManager.Component.SYSTEM, mPowerListener);
				}
			});
		}
		else {
			Log.d(LOG_TAG, "onCreate: no initialization for current backend");
		}
	}
	
	/**
	 * Reverses onCreate; every step is null-guarded because onCreate may have skipped setup and
	 * the power manager may never have become ready.
	 */
	@Override
	public void onDestroy() {
		if (mMsgBroker != null) {
			mMsgBroker.unsubscribe(SystemPubSubTopic.SystemInfo.PROCESS_RESPONSE, mBrokerListener);
			mMsgBroker.unsubscribe(SystemPubSubTopic.SystemInfo.SERVICE_INIT_RESPONSE, mBrokerListener);
			mMsgBroker.unsubscribe(SystemPubSubTopic.SystemInfo.POWER_RESPONSE, mBrokerListener);
			mMsgBroker.unsubscribe(SystemPubSubTopic.SystemInfo.VEHICLE_INFO_REQUEST, mBrokerListener);
			mMsgBroker.unsubscribe(SystemPubSubTopic.SystemInfo.CONFIGURE_UPSTREAM_REQUEST, mBrokerListener);
			mMsgBroker.unsubscribe(SystemPubSubTopic.CoreServiceManagemenet.RNP_NOTIFY, mBrokerListener);
			mMsgBroker.unsubscribe(SystemPubSubTopic.SystemInfo.SMS_SEND_REQUEST, mBrokerListener);
			mMsgBroker.unsubscribe(SystemPubSubTopic.SystemInfo.SMS_RECIEVE_ACK, mBrokerListener);
            mMsgBroker.unsubscribe(SystemPubSubTopic.SystemInfo.MODEM_INFO_REQUEST, mBrokerListener);
		}
		
		if (mMessenger != null) {
			mMessenger.unsubscribe(ChannelIntern.CAIMAN_CHANNEL, SystemPubSubId.CaiManager.SET_MQTT_FORWARDING_RESP, mMessageListener);
			mMessenger.unsubscribe(ChannelIntern.MODEMCTRL_CHANNEL, SystemPubSubId.TelephonyService.SMS_RECEIVED_IND, mMessageListener);
			mMessenger.unsubscribe(ChannelIntern.MODEMCTRL_CHANNEL, SystemPubSubId.ModemInfo.DATA_CALL_STATE_IND, mMessageListener);
            mMessenger.unsubscribe(ChannelIntern.MODEMCTRL_CHANNEL, SystemPubSubId.ModemInfo.RADIO_REGISTERSTATE_IND, mMessageListener);
            mMessenger.unsubscribe(ChannelIntern.MODEMCTRL_CHANNEL, SystemPubSubId.ModemInfo.RADIO_NETWORK_PROVIDER_IND, mMessageListener);
			mMessenger.unsubscribe(ChannelIntern.MODEMCTRL_CHANNEL, SystemPubSubId.TelephonyService.VOICE_CALL_STATE_IND, mMessageListener);
			mMessenger.unsubscribe(ChannelIntern.MODEMCTRL_CHANNEL, SystemPubSubId.TelephonyService.VOICE_START_CALL_IND, mMessageListener);
			mMessenger.unsubscribe(ChannelIntern.MODEMCTRL_CHANNEL, SystemPubSubId.TelephonyService.VOICE_STOP_CALL_IND, mMessageListener);
		}
		
		if (mPowerManager != null) {
			mPowerManager.removePowerStateListener(mPowerListener);
		}
		
		// Cancelling both timers stops their tasks from publishing through the broker after the
		// service is gone.
		if (mProcessTimer != null) {
			mProcessTimer.cancel();
			mProcessTimer = null;
		}
		
		if (mServiceInitTimer != null) {
			mServiceInitTimer.cancel();
			mServiceInitTimer = null;
		}
		
		ServiceManager.removeService("systemInfoService");
	}

	/**
	 * 
	 * @param id
	 *            Pub Sub Id
	 * @param msg
	 *            Message which contains the content of the event
	 */
	private void onMessage(final PubSubTopic id, final Object msg) {
		// Dispatches on both topic and payload type; a message whose type does not match its topic
		// falls through every branch and is only logged.
		Log.d(LOG_TAG, "onMessage id=" + id + ", msg=" + msg);
		if (SystemPubSubTopic.SystemInfo.PROCESS_RESPONSE.equals(id)
				&& msg instanceof ProcessResponse) {
			ProcessResponse resp = (ProcessResponse) msg;
			handleProcessResponse(resp);

		} else if (SystemPubSubTopic.SystemInfo.SERVICE_INIT_RESPONSE.equals(id)
				&& msg instanceof ServiceInitResponse) {
			ServiceInitResponse resp = (ServiceInitResponse) msg;
			handleServiceInitResponse(resp);

		} else if (SystemPubSubTopic.SystemInfo.POWER_RESPONSE.equals(id)
				&& msg instanceof PowerResponse) {
			PowerResponse resp = (PowerResponse) msg;
			handlePowerResponse(resp);
		} else if (SystemPubSubTopic.SystemInfo.VEHICLE_INFO_REQUEST.equals(id) 
				&& msg instanceof VehicleInfoRequest) {
			VehicleInfoRequest req = (VehicleInfoRequest) msg;
			handleVehicleInfoRequest(req);
		} else if (SystemPubSubTopic.SystemInfo.CONFIGURE_UPSTREAM_REQUEST.equals(id) 
				&& msg instanceof ConfigureUpstreamRequest) {
			ConfigureUpstreamRequest req = (ConfigureUpstreamRequest) msg;
			handleConfigureUpstreamRequest(req);
		} else if (SystemPubSubTopic.CoreServiceManagemenet.RNP_NOTIFY.equals(id)
                && msg instanceof RnpNotify) {
            RnpNotify req = (RnpNotify) msg;
            handleRnpNotify(req);
        } else if (SystemPubSubTopic.SystemInfo.SMS_SEND_REQUEST.equals(id)
				&& msg instanceof SmsSendRequest) {
			SmsSendRequest req = (SmsSendRequest) msg;
			handleSmsSendRequest(req);
		} else if (SystemPubSubTopic.SystemInfo.SMS_RECIEVE_ACK.equals(id)
				&& msg instanceof SmsReceiveAck) {
			SmsReceiveAck ack = (SmsReceiveAck) msg;
			handleSmsReceiveAck(ack);
		} else if (SystemPubSubTopic.SystemInfo.MODEM_INFO_REQUEST.equals(id)
                && msg instanceof ModemInfoRequest) {
            ModemInfoRequest req = (ModemInfoRequest) msg;
            handleModemInfoRequest(req);
        }
	}

	/**
	 * 
	 * @param channel
	 *            The channel of the event
	 * @param id
	 *            The PubSub Id of the event
	 * @param msg
	 *            The message which contains the content of the event
	 */
	private void onMessage(final Channel channel, final PubSubId id, final Object msg) {
		// Dispatches first on channel, then on id and payload type; mismatched payloads are only
		// logged.
		Log.d(LOG_TAG, "onMessage channel=" + channel + ", id=" + id + ", msg=" + msg);
		// MQTT forwarding response from Caiman
		if (ChannelIntern.CAIMAN_CHANNEL.equals(channel)) {
			if (SystemPubSubId.CaiManager.SET_MQTT_FORWARDING_RESP.equals(id)
					&& msg instanceof CaimanSetMqttForwardingRespds) {
				CaimanSetMqttForwardingRespds resp = (CaimanSetMqttForwardingRespds) msg;
				handleCaimanSetMqttForwardingRespds(resp);
			}
		} else if (ChannelIntern.MODEMCTRL_CHANNEL.equals(channel)) {
			if (SystemPubSubId.TelephonyService.SMS_RECEIVED_IND.equals(id)
					&& msg instanceof ModemctrlSmsReceivedIndds) {
				ModemctrlSmsReceivedIndds req = (ModemctrlSmsReceivedIndds) msg;
				handleSmsReceived(req);
			} else if (SystemPubSubId.ModemInfo.DATA_CALL_STATE_IND.equals(id)
                    && msg instanceof ModemctrlDataCallStateIndds) {
                // Indications for other PDP ids are dropped without any notification.
                ModemctrlDataCallStateIndds req = (ModemctrlDataCallStateIndds) msg;
                // Only the first PDP context is handled
                if (req.getPdpId() == 0) {
                    handleModemDataStateChange(req);
                }
            } else if (SystemPubSubId.ModemInfo.RADIO_REGISTERSTATE_IND.equals(id)
                        && msg instanceof ModemctrlRadioRegisterstateIndds) {
                ModemctrlRadioRegisterstateIndds req = (ModemctrlRadioRegisterstateIndds) msg;
                handleRadioRegisterStateChange(req);
            } else if (SystemPubSubId.ModemInfo.RADIO_NETWORK_PROVIDER_IND.equals(id)
                        && msg instanceof ModemctrlRadioNetworkProviderIndds) {
                ModemctrlRadioNetworkProviderIndds req = (ModemctrlRadioNetworkProviderIndds) msg;
                handleRadioNetworkProviderStateChange(req);
            } else if (SystemPubSubId.TelephonyService.VOICE_START_CALL_IND.equals(id)
						&& msg instanceof ModemctrlVoiceStartCallIndds) {
				ModemctrlVoiceStartCallIndds startCallMessage = (ModemctrlVoiceStartCallIndds) msg;
				// A start indication without a destination address leaves the tracker unchanged.
				// The bytes are decoded with the platform default charset, and nothing is
				// published until a later state indication.
				if (startCallMessage.getDestAdress() != null) {
					voiceStateTracker.startCall(CALL_DIRECTION_INBOUND, new String(startCallMessage.getDestAdress()));
				}
			} else if (SystemPubSubId.TelephonyService.VOICE_STOP_CALL_IND.equals(id)
						&& msg instanceof ModemctrlVoiceCallStateIndds) {
				// stopCall runs before changeState so the published notification already shows
				// outbound direction, an empty number and the new reason. Example: a stop with
				// reason 2 publishes direction 0, number "" and reason 2.
				ModemctrlVoiceCallStateIndds stopCallState = (ModemctrlVoiceCallStateIndds) msg;
				voiceStateTracker.stopCall(CALL_DIRECTION_OUTBOUND, stopCallState.getTermReason());
				voiceStateTracker.changeState(stopCallState.getCallState(), stopCallState.getTermReason());
			} else if (SystemPubSubId.TelephonyService.VOICE_CALL_STATE_IND.equals(id)
						&& msg instanceof ModemctrlVoiceCallStateIndds) {
				ModemctrlVoiceCallStateIndds callState = (ModemctrlVoiceCallStateIndds) msg;
				// Keeps the direction and number from the last start or stop, updates only the
				// reason, and publishes a VoiceNotification with the indicated state.
				voiceStateTracker.changeState(callState.getCallState(), callState.getTermReason());
			}
		}
	}

	/**
	 * Returns the stored value only when a clamp-30 state exists and its state field is 0; a
	 * missing value or any other state gives false. Example: state 0 with value true gives true,
	 * so the process timer sends "reset".
	 */
	private boolean isClamp30() {
		final StatefulBool state = (StatefulBool)mMessenger.get(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.CLAMP_30);
		return state != null && state.getState() == 0 ? state.getValue() : false;
	}

	/**
	 * Ends the ProcessRequest phase and moves on to the ServiceInitRequest phase of the handshake.
	 */
	private void handleProcessResponse(final ProcessResponse resp) {
		Log.d(LOG_TAG, "handleProcessResponse: " + resp);
		// Cancel sending ProcessRequest timer
		if (null != mProcessTimer) {
			mProcessTimer.cancel();
			mProcessTimer = null;
		}
		
		//Do not start this timer for ASSA, if AMP Configuration is not received
		
		if (null != mAmpConfig) {
			// The null check keeps a repeated ProcessResponse from scheduling a second
			// service-init timer.
			if (null == mServiceInitTimer) {
				mServiceInitTimer = new Timer();
				mServiceInitTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Runs on the Timer's own thread and repeats every TIMER_REPEAT until
						// handleServiceInitResponse or onDestroy cancels the timer.
						final ServiceInitRequest serviceInitRequest = new ServiceInitRequest();
						String ampConfig = mAmpConfig;
						serviceInitRequest.setAmpConfig(ampConfig);
						mMsgBroker.publish(SystemPubSubTopic.SystemInfo.SERVICE_INIT_REQUEST, serviceInitRequest);
					}
				}, TIMER_DELAY,TIMER_REPEAT);
							
			}
		}

		
	}

	/**
	 * Any ServiceInitResponse ends the handshake; its content is only logged.
	 */
	private void handleServiceInitResponse(final ServiceInitResponse resp) {
		Log.d(LOG_TAG, "handleServiceInitResponse: " + resp);
		// Cancel sending ServiceInitRequest timer
		if (mServiceInitTimer != null) {
			mServiceInitTimer.cancel();
			mServiceInitTimer = null;
		}
	}

	/**
	 * Power responses are only logged; the power listener does not wait for them.
	 */
	private void handlePowerResponse(final PowerResponse resp) {
		Log.d(LOG_TAG, "handlePowerResponse: " + resp);
	}
	
	/**
	 * The request's transaction id is passed on so the response can be matched; the request's
	 * other content is not read.
	 */
	private void handleVehicleInfoRequest(final VehicleInfoRequest req) {
		Log.d(LOG_TAG, "handleVehicleInfoRequest: " + req);
		sendVehicleInfoToBackend(req.getTid());
	}
	
	/**
	 * Each URL becomes a CaimanString holding its length() and its bytes in the default charset.
	 * The answer arrives later as SET_MQTT_FORWARDING_RESP. A null or empty list is only logged
	 * and gets no response.
	 */
	private void handleConfigureUpstreamRequest(final ConfigureUpstreamRequest req) {
		Log.d(LOG_TAG, "handleConfigureUpstreamRequest: " + req);
		final List<String> urls = req.getUpstreamAddress();
		if ((urls != null) && !urls.isEmpty()) {
    		final CaimanString[] caimanBrokerUrlsArray = new CaimanString[urls.size()];
    		for(int i=0; i<urls.size(); i++) {
    			String upstreamAddress = urls.get(i);
    			caimanBrokerUrlsArray[i] = new CaimanString(upstreamAddress.length(), upstreamAddress.getBytes());
    		}
    		CaimanSetMqttForwardingReqds request = new CaimanSetMqttForwardingReqds(caimanBrokerUrlsArray.length, caimanBrokerUrlsArray);
    		mMessenger.publish(ChannelIntern.CAIMAN_CHANNEL, SystemPubSubId.CaiManager.SET_MQTT_FORWARDING_REQ, request);
		} else {
			Log.w(LOG_TAG, "Invalid urls=" + urls);
		}
	}
	
	/**
	 * A null or empty broker array is only logged, and no ConfigureUpstreamResponse is published.
	 * Brokers without a URL, or whose URL fails the separator check, are skipped, so the response
	 * can carry an empty list.
	 */
	private void handleCaimanSetMqttForwardingRespds(final CaimanSetMqttForwardingRespds resp) {
		CaimanMqttBroker[] caimanMqttBroker = resp.getMqttBrokers();
		if ((caimanMqttBroker == null) || (caimanMqttBroker.length == 0)) {
			Log.w(LOG_TAG, "Invalid caimanMqttBroker: " + Arrays.toString(caimanMqttBroker));
			return;
		}
		Log.d(LOG_TAG, "Received caiman response: " + Arrays.asList(caimanMqttBroker));
		final List<UpstreamConfiguration> cfgs = new ArrayList<>(caimanMqttBroker.length);
		for (CaimanMqttBroker broker : caimanMqttBroker) {
			if (broker.getMqttBrokerUrl() != null) {
				UpstreamConfiguration cfg = new UpstreamConfiguration();
				// Decoded with the platform default charset, the reverse of the encoding in
				// handleConfigureUpstreamRequest.
				String upstreamAddress = new String(broker.getMqttBrokerUrl().getData());
				int index = upstreamAddress.indexOf(COLON_SLASH_SLASH);
				// Rejects a URL with no separator (index -1) or a protocol shorter than three
				// characters. Example: a "tcp" prefix has index 3 and passes, while a "ws" prefix
				// has index 2 and is skipped.
				if (index < 3 ) {
					Log.w(LOG_TAG, "Invalid upstreamAddress: " + upstreamAddress);
					continue;
				}
	            String protocol = upstreamAddress.substring(0, index + COLON_SLASH_SLASH.length());
				String localAddress = protocol + "localhost" + ":" + broker.getPort();
				cfg.setUpstreamAddress(upstreamAddress);
				cfg.setLocalAddress(localAddress);
				cfgs.add(cfg);
	            
			}
		}
		
		final ConfigureUpstreamResponse configureUpstreamResponse = new ConfigureUpstreamResponse();
		configureUpstreamResponse.setUpstreamConfiguration(cfgs);
		mMsgBroker.publish(SystemPubSubTopic.SystemInfo.CONFIGURE_UPSTREAM_RESPONSE, configureUpstreamResponse);
		
	}
	
	/**
	 * The payload is only logged; any RNP notification resets provisioning through the
	 * "provisioningService" interface, which is looked up on every call.
	 */
	private void handleRnpNotify(final RnpNotify req) {
        Log.d(LOG_TAG, "handleRnpNotify: " + req);
        
        final IProvisioningManager provisioningManager = (IProvisioningManager) ServiceManager.getSystemServiceInterfaceEx(
                "provisioningService");
        
        provisioningManager.resetProvisioning();
        
    }
	
	private void handleSmsSendRequest(final SmsSendRequest req) {
		Log.d(LOG_TAG, "handleSmsSendRequest: " + req);
		
		// Stays empty when the request has no payload, so an empty text is still sent.
		String payload = new String();
		if (req.getPayload() != null) {
			payload = new String(Base64.decode(req.getPayload(), Base64.DEFAULT));
		}

		ITelephonyManager telephonyService = (ITelephonyManager) ServiceManager.getSystemServiceInterfaceEx("telephonyService");
		
		// The call returns synchronously, and its boolean alone decides the reported status.
		boolean smsSentSuccessfully = telephonyService.sendTextMessage(req.getDestinationNummber(), null, payload);
		
		// Send Sms Send Ack to backend with status of operation
		SmsSendResponse sendAck = new SmsSendResponse();
		sendAck.setTid(req.getTid());
		if (smsSentSuccessfully) {
			// DELIVERED here only means sendTextMessage returned true; no delivery report is
			// awaited.
			sendAck.setSmsSentStatusRaw(SmsSendResponse.SmsSentStatus.DELIVERED);
		}
		else {
			sendAck.setSmsSentStatusRaw(SmsSendResponse.SmsSentStatus.FAILED);
		}
		
		mMsgBroker.publish(SystemPubSubTopic.SystemInfo.SMS_SEND_RESPONSE, sendAck);
		
	}
	
	/**
	 * Publishes only when an originating address is present; otherwise the indication is dropped.
	 * A fresh transaction id is generated because the message is not a reply.
	 */
	public void handleSmsReceived(final ModemctrlSmsReceivedIndds mcSmsMessage) {
		Log.d(LOG_TAG, "handleSmsReceived: " + mcSmsMessage);
		String origAdress = null;
		String scAdress = null;
		if (mcSmsMessage.getOrigAdress() != null) {
			// Only the first getOrigAdressLen bytes are decoded, so trailing buffer content is
			// ignored.
			origAdress = new String(mcSmsMessage.getOrigAdress(), 0, mcSmsMessage.getOrigAdressLen());
			
			SmsReceive receivedMessage = new SmsReceive();
			receivedMessage.setTid(AtcMessageUtil.getTransactionId());
			receivedMessage.setOrig(origAdress);
			receivedMessage.setDest(scAdress);
			// if we received binary data, use data, else use text
			if (mcSmsMessage.getDataLen() > 0) {
				// Copies exactly dataLen entries of getData(), so the data array must hold at
				// least that many.
				byte[] data = new byte[mcSmsMessage.getDataLen()];
				for (int i = 0; i < mcSmsMessage.getDataLen(); i++) {
					data[i] = (byte) (mcSmsMessage.getData()[i] & 0xFF); 
				}
				receivedMessage.setSmsMessagePayload(Base64.encodeToString(data, Base64.DEFAULT));
			} else {
				receivedMessage.setSmsMessagePayload(Base64.encodeToString(mcSmsMessage.getText(), Base64.DEFAULT));
			}
			
			// Publish Event for Listener Service
			mMsgBroker.publish(SystemPubSubTopic.SystemInfo.SMS_RECIEVE, receivedMessage);
		}
	}
	
	/**
	 * Acknowledgements are only logged; nothing waits for them.
	 */
	private void handleSmsReceiveAck(final SmsReceiveAck ack) {
		Log.d(LOG_TAG, "Received SMS receive ack: " + ack);
	}
	
	/**
	 * Maps the modem status codes 0 to 9 in order, from off through unavailable; any other code
	 * gives unknown. Example: status 5 gives connected and status 12 gives unknown. Each
	 * notification gets a fresh transaction id.
	 */
	public void handleModemDataStateChange(final ModemctrlDataCallStateIndds mcDataState) {
		Log.d(LOG_TAG, "handleModemDataStateChange: " + mcDataState);
		// Map data/network state to backend data state
		DataNotification dataOut = new DataNotification();
		switch (mcDataState.getStatus()) {
			case 0: dataOut.setStatus(DataNotification.DataStatus.off);
            	break;
			case 1: dataOut.setStatus(DataNotification.DataStatus.idle);
        		break;
			case 2: dataOut.setStatus(DataNotification.DataStatus.scanning);
        		break;
			case 3: dataOut.setStatus(DataNotification.DataStatus.connecting);
        		break;
			case 4: dataOut.setStatus(DataNotification.DataStatus.authenticating); 
        		break;
			case 5: dataOut.setStatus(DataNotification.DataStatus.connected); 
        		break;
			case 6: dataOut.setStatus(DataNotification.DataStatus.disconnected); 
        		break;
			case 7: dataOut.setStatus(DataNotification.DataStatus.disconnecting); 
        		break;
			case 8: dataOut.setStatus(DataNotification.DataStatus.failed); 
        		break;
			case 9: dataOut.setStatus(DataNotification.DataStatus.unavailable); 
        		break;
        	default: dataOut.setStatus(DataNotification.DataStatus.unknown); 
        		break;
        }
		dataOut.setTid(AtcMessageUtil.getTransactionId());
		
		mMsgBroker.publish(SystemPubSubTopic.SystemInfo.DATA_STATE_NOTIFICATION, dataOut);
	}
	
	private void sendVehicleInfoToBackend(final String transactionId) {
		// A null or empty transaction id means no response is published at all.
		if (null != transactionId && 0 != transactionId.length()) {
			// Uses the VIN cached on the vehicle channel; if none is cached, the VIN is null and
			// validation rejects the response.
			final VIN vin = (VIN)mMessenger.get(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.VIN);
			final VehicleInfoResponse infoResponse = getVehicleInfo(null != vin ? vin.getValue() : null, transactionId ); 
			// Only a response that passes validateVehicleInfo is published; otherwise the request
			// gets no reply and only a warning is logged.
			if (true == validateVehicleInfo(infoResponse)) {
				mMsgBroker.publish(SystemPubSubTopic.SystemInfo.VEHICLE_INFO_RESPONSE, infoResponse);
			}
			else {
				Log.w(LOG_TAG, "VehicleInfoResponse validation error, not sent to backend");
			}
		}
		else {
			Log.w(LOG_TAG, "No Transaction Id in VehicleInfoRequest.");
		}
	}
	
	/**
	 *    Builds the vehicle info response from the given VIN and the telephony data.
	 */
	public VehicleInfoResponse getVehicleInfo(final String vin, final String transactionId) {
		// Null telephony values are replaced by empty strings, so MSISDN, ICCID, IMEI and IMSI are
		// never null in the response; validateVehicleInfo relies on this for the IMEI.
		String msisdn = mTelephonyManager.getLine1Number();
        if (null == msisdn) {
            msisdn = "";
        }
        String iccid = mTelephonyManager.getSimSerialNumber();
        if (null == iccid) {
            iccid = "";
        }
        String imei = mTelephonyManager.getDeviceId();
        if (null == imei) {
            imei = "";
        }
        String imsi = mTelephonyManager.getSubscriberId();
        if (null == imsi) {
            imsi = "";
        }
        String simOperator = mTelephonyManager.getSimOperator();
        // Operator parameters are looked up by the SIM operator code; if none are found the APN
        // list stays empty, otherwise it holds exactly one entry.
        MobileNetworkParameterSet curNetworkOperator = mTelephonyManager.getNetworkOperatorInfo(simOperator);

        // APN
        List<String> apnList = new ArrayList<>(); //setApnList expects a list to be passed as an argument

        // populate apn with the information from getNetworkOperatorInfo
        if (null != curNetworkOperator) {
            String apn = curNetworkOperator.getApn();
            apnList.add(apn);

        }

        //Package the strings into the Vehicle Info Response
        final VehicleInfoResponse infoResponse = new VehicleInfoResponse();
        infoResponse.setVin(vin);
        infoResponse.setIccid(iccid);
        infoResponse.setImei(imei);
        infoResponse.setImsi(imsi);
        infoResponse.setMsisdn(msisdn);
        infoResponse.setApnList(apnList);
        infoResponse.setTid(transactionId);
        
		return infoResponse;
	}
	
	/**
	 *   Validate Vehicle Info Response 
	 */
	public boolean validateVehicleInfo(final VehicleInfoResponse infoResponse) {
		// get vin, imei from VehicleInfoResponse
		final String vin = infoResponse.getVin();
		// Requires the VIN to be exactly VIN_SIZE characters and the IMEI to be non-empty. It
		// expects a non-null IMEI, which getVehicleInfo guarantees.
		final String imei = infoResponse.getImei();
		if (vin == null || vin.length() != VIN_SIZE) {
			Log.w(LOG_TAG, "VehicleInfoResponse: VIN validation error, vin = " + vin);
			return false;
		}
		
		if (imei.length() == 0) {
			Log.w(LOG_TAG, "VehicleInfoResponse: IMEI validation error, imei = " + imei);
			return false;
		}
		// else success
		return true;
	}
	
    /**
     * A non-static inner class, so changeState can call the enclosing service's
     * publishVoiceStateEvent. Only changeState publishes; startCall and stopCall just record
     * state.
     */
    public class VoiceStateTracker {
        private String destPhoneNumber = "";
        /**
         * Stays at the default until a stop or state indication supplies a reason; startCall does
         * not reset it.
         */
        private int lastTermReason = DEFAULT_TERMINATION_REASON;
        private int callDirection = CALL_DIRECTION_INBOUND;
        
        VoiceStateTracker() {
        }
        
        /**
         * Clears the number and records the direction and reason without publishing; the caller
         * publishes through changeState.
         */
        void stopCall(int pCallDirection, int pTermReason) {
            callDirection = pCallDirection;
            destPhoneNumber = "";
            lastTermReason = pTermReason;
        }
        
        /**
         * Leaves lastTermReason from the previous call in place, so the next state notification
         * shows the old reason until a new indication replaces it.
         */
        void startCall(int pCallDirection, String pPhoneNumber) {
            callDirection = pCallDirection;
            destPhoneNumber = pPhoneNumber;
        }
        
        /**
         * Stores the reason before publishing, so the notification carries this indication's
         * reason.
         */
        public void changeState(int pNewVoiceState, int pTermReason) {
            lastTermReason = pTermReason;
            publishVoiceStateEvent(pNewVoiceState);
        }
        
        String getDestPhoneNumber() {
            return destPhoneNumber;
        }
        
        int getCallDirection() {
            return callDirection;
        }
        
        int getTerminationReason() {
            return lastTermReason;
        }
    }
    
    /**
     * Reads the tracker after the caller has updated it, so the order of calls in onMessage
     * decides what is published; each notification gets a fresh transaction id.
     */
    private void publishVoiceStateEvent(final int pState) {
        final VoiceNotification voiceNotification = new VoiceNotification();
        voiceNotification.setTid(AtcMessageUtil.getTransactionId());
        voiceNotification.setCallDirection(voiceStateTracker.getCallDirection());
        voiceNotification.setStatus(pState);
        voiceNotification.setReason(voiceStateTracker.getTerminationReason());
        voiceNotification.setDestinationNumber(voiceStateTracker.getDestPhoneNumber());
        mMsgBroker.publish(SystemPubSubTopic.SystemInfo.VOICE_NOTIFICATION, voiceNotification);
    }

	/**
	 * Exposed to other services through the SystemInfoServiceProxy registered in onCreate.
	 */
	private final ISystemInfoService mSystemInfoService = new ISystemInfoService() {
        @Override
        public void setAmpConfig(String ampConfig) {
            Log.d(LOG_TAG, "setAmpConfig ampConfig=" + ampConfig);
            
            // Replacing the config while the process timer exists changes only what later
            // ServiceInitRequests carry; the timer is not restarted.
            mAmpConfig = ampConfig;
            
            // Start sending ProcessRequest periodically til received ProcessResponse
            if (null == mProcessTimer) {
                // Created only when no process timer exists; handleProcessResponse cancels it and
                // sets it to null, so a later setAmpConfig starts the handshake again.
                mProcessTimer = new Timer();
                mProcessTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                    	// While the backend is not connected the task skips that run and tries
                    	// again TIMER_REPEAT later.
                    	if (DataConnectionState.getInstance().isConnectedToBackend()) {
                    		final ProcessRequest req = new ProcessRequest();
                            // Sends "reset" when clamp 30 is reported true, and "ready" otherwise.
                            req.setStatus(isClamp30() ? "reset" : "ready");
                            mMsgBroker.publish(SystemPubSubTopic.SystemInfo.PROCESS_REQUEST, req);
                    	}
                    }
                }, TIMER_DELAY, TIMER_REPEAT);
            }
        }
	};

	    
	@Override
	public IBinder onBind(final Intent intent) {
		// Returns a plain Binder; callers reach the service interface through the ServiceManager
		// entry added in onCreate.
		return new Binder();
	}

	
	/**
	 *  Handler for the RADIO_REGISTERSTATE_IND which publishes a modem state notification
	 *  built from the register state and signal data of the indication.
	 */
	private void handleRadioRegisterStateChange(final ModemctrlRadioRegisterstateIndds req) {
	    Log.d(LOG_TAG, "handleRadioRegisterStateChange");
        // Starts from getPlmn for operator and name, then overwrites the signal values and the
        // technology with the indication's data.
        final ModemInfoNotification modemNotification = new ModemInfoNotification();
        final PLMN plmn = getPlmn();
        // The register state is passed through unchanged, unlike getModemInfoNotification, which
        // maps the data state.
        modemNotification.setState(req.getRegisterStateData());
        plmn.setRsrp(req.getRsrp());
        plmn.setRsrq(req.getRsrq());
        plmn.setRssi(req.getRssi());
        plmn.setSnr(req.getSnr());
        plmn.setEcio(req.getEcio());
        plmn.setCellId(req.getCellId());

        // Example: network type 6 gives LTE and the string "LTE"; an unlisted id such as 7 gives
        // UNKNOWN, which lands in the default branch as "UNKNOWN_DATA_NETWORK".
        Technology tech = Technology.getTechnology(req.getNetworkTypeData());
        switch (tech) {
                case NO_DATA:
                plmn.setTechnology("NO_DATA");
                    break;
                case GPRS:
                    plmn.setTechnology("GPRS");
                    break;
                case EDGE:
                    plmn.setTechnology("EDGE");
                    break;
                case HSDPA:
                    plmn.setTechnology("HSDPA");
                    break;
                case HSUPA:
                    plmn.setTechnology("HSUPA");
                    break;
                case CDMA:
                    plmn.setTechnology("CDMA");
                    break;
                case LTE:
                    plmn.setTechnology("LTE");
                    break;
                default:
                    plmn.setTechnology("UNKNOWN_DATA_NETWORK");
                    break;

        }
        modemNotification.setPlmn(plmn);
        mMsgBroker.publish(SystemPubSubTopic.SystemInfo.MODEM_STATE_NOTIFICATION, modemNotification);
	    
	}
	
	private void handleModemInfoRequest(final ModemInfoRequest req) {
	    Log.d(LOG_TAG, "handleModemInfoRequest");
        // Builds the current modem state and then replaces its generated transaction id with the
        // request's, so the response matches the request.
        final ModemInfoNotification modemInfoReponse = getModemInfoNotification();
        modemInfoReponse.setTid(req.getTid());
        mMsgBroker.publish(SystemPubSubTopic.SystemInfo.MODEM_INFO_RESPONSE, modemInfoReponse);
	}
	 
	/**
	 *     Handler for the RADIO_NETWORK_PROVIDER_IND which publishes the current modem info
	 *     as a modem state notification.
	 */
    private void handleRadioNetworkProviderStateChange(final ModemctrlRadioNetworkProviderIndds req) {
        // The indication's payload is not read; the notification reflects the state queried from
        // telephony at this moment.
        Log.d(LOG_TAG, "handleRadioNetworkProviderStateChange");
        final ModemInfoNotification modemNotification = getModemInfoNotification();
        mMsgBroker.publish(SystemPubSubTopic.SystemInfo.MODEM_STATE_NOTIFICATION, modemNotification);
    }

    private ModemInfoNotification getModemInfoNotification() {
        final ModemInfoNotification modemInfoNotification = new ModemInfoNotification();
        // Gets a fresh transaction id; handleModemInfoRequest overwrites it with the request's.
        modemInfoNotification.setTid(AtcMessageUtil.getTransactionId());
        // Map the telephony data state to the backend modem state
        int dataState = mTelephonyManager.getDataState();
        // Maps data state 5 to 1; 0, 1 and 2 to 2; 8 to 3; 9 to 255; and 6 to 0. Any other value
        // gives 4 when roaming and 6 otherwise. Example: data state 3 while roaming gives 4.
        if (dataState == 5) {
            modemInfoNotification.setState(1);
        } else if (((dataState == 0) ||
                    (dataState == 1) ||
                    (dataState == 2))) {
            modemInfoNotification.setState(2);
        } else if (dataState == 8) {
            modemInfoNotification.setState(3);
        } else if (dataState == 9) {
            modemInfoNotification.setState(255);
        } else if (dataState == 6) {
            modemInfoNotification.setState(0);
        } else {
            if (mTelephonyManager.isNetworkRoaming()) {
                modemInfoNotification.setState(4);  
            } else {
                modemInfoNotification.setState(6);
            }
        }

        PLMN plmn = getPlmn();
        modemInfoNotification.setPlmn(plmn);
        return modemInfoNotification;
    }
	
    /**
     *    Builds a PLMN from the current network operator and network type.
     */
    private PLMN getPlmn() {
        // Fills the registered operator, name and technology name from the telephony manager;
        // callers add signal data or overwrite the technology as needed.
        final PLMN plmn = new PLMN();
        plmn.setRegistered(mTelephonyManager.getNetworkOperator());
        plmn.setName(mTelephonyManager.getNetworkOperatorName());
        plmn.setTechnology(TelephonyManager.getNetworkTypeName(mTelephonyManager.getNetworkType()));
        return plmn;
    }
    
    /**
     * Maps the modem's numeric network-type ids to names used by handleRadioRegisterStateChange.
     */
    public enum Technology {
        NO_DATA(0),
        GPRS(1),     //Legacy GPRS technology
        EDGE(2),    //Legacy EDGE technology
        HSDPA(3),   //3G HSDPA
        HSUPA(4),   //3G HSUPA
        CDMA(5),
        LTE(6),    //4G Long Term Evolution
        UNKNOWN(255);

        /**
         * The numeric id matched by getTechnology; it is not the same as the enum's ordinal, since
         * UNKNOWN is 255.
         */
        private int technology;

        private Technology(int technology) {
            this.technology = technology;
        }

        /**
         * Returns technology by it's id represented as int
         * @param technology technology id
         * @return Technology
         */
        public static Technology getTechnology(final int technology) {
            // A linear search over all constants; any id with no match, and 255 itself, gives
            // UNKNOWN.
            for (final Technology tech : values()) {
                if (tech.technology == technology) {
                    return tech;
                }
            }
            return UNKNOWN;
        }
    }
}
