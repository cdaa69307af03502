/*
 * Handles GET, POST, DELETE, subscribe and periodic event requests for the device connectivity
 * state, DNS configuration and external DNS configuration resources of an online-state service,
 * reading and writing a shared state data holder. Every handler reports its outcome through the
 * request result handler or data listener, either as a resource body or as a status code and
 * message set through mViwiServiceUtil. POST has two routes. When the path or parameters carry
 * ids, each id is checked and merged into its own result object first, and writes happen only
 * after every id passes. Without ids, the stored object is found by the lowercased name in the
 * payload and its fields are changed in place. Subscribe calls register the observer on the data
 * holder, and the periodic senders push current values to a data listener.
 */
package coreservices.viwi.servicedata.onlinestate.service;

import coreservices.util.JsonConverter;
import coreservices.viwi.ViwiDataListener;
import coreservices.viwi.ViwiRequestResultHandler;
import coreservices.viwi.servicedata.onlinestate.ViwiOnlineStateUtil;
import coreservices.viwi.servicedata.onlinestate.data.ViwiServiceOnlineStateDataBase;
import coreservices.viwi.servicedata.onlinestate.data.ViwiServiceOnlineStateDataV2_0_1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Observer;

import mitetec.util.Log;

import viwi.common.v1_0.models.ViwiObject;
import viwi.onlinestate.v1_0.models.DnsConfigurationObject;
import viwi.onlinestate.v2_0_1.jsonconverter.ExternalDnsConfigurationObjectJsonConverter;
import viwi.onlinestate.v2_0_1.models.ConnectivityState;
import viwi.onlinestate.v2_0_1.models.DeviceConnectivityStateObject;
import viwi.onlinestate.v2_0_1.models.ExternalDnsConfigurationObject;

public class ViwiServiceOnlineStateV2_0_1 extends ViwiServiceOnlineStateBase {
	private static final String LOG_TAG = ViwiServiceOnlineStateV2_0_1.class.getSimpleName();

	/**
	 * Parses external DNS configuration payloads for both POST routes of
	 * doPost_ExternalDnsConfiguration.
	 */
	private final ExternalDnsConfigurationObjectJsonConverter mExternalDnsConfigurationObjectJsonConverter = new ExternalDnsConfigurationObjectJsonConverter();

	/**
	 * Typed view of the base class's data holder, so the V2.0.1-only maps and update methods can
	 * be called on it.
	 */
	private final ViwiServiceOnlineStateDataV2_0_1 mServiceOnlineStateDataV2_0_1;

	public ViwiServiceOnlineStateV2_0_1(ViwiServiceOnlineStateDataBase serviceOnlineStateData) {
		super(serviceOnlineStateData);
		// The cast requires the data passed in to be a ViwiServiceOnlineStateDataV2_0_1; any other
		// subtype throws ClassCastException during construction.
		mServiceOnlineStateDataV2_0_1 = (ViwiServiceOnlineStateDataV2_0_1) mServiceOnlineStateData;
	}

	@Override
	public void doGet_DnsConfiguration(String element, ViwiRequestResultHandler requestResultHandler) {
		// A null or empty element means the whole collection is returned as a list; otherwise
		// element is used as the UUID key of a single entry.
		if(null==element || element.isEmpty()) {
			List<DnsConfigurationObject> dnsObjectList = new ArrayList<DnsConfigurationObject>();
			for(Entry<String, DnsConfigurationObject> entry : mServiceOnlineStateData.getDnsConfigurationsObjectMap().entrySet()) {
				DnsConfigurationObject dnsConfiguration = entry.getValue();
				if(null != dnsConfiguration) {
					dnsObjectList.add(dnsConfiguration);
				} else {
					mViwiServiceUtil.setResponseErrorMessage(404, "Element (UUID) not found", requestResultHandler);
				}
			}
			requestResultHandler.set(dnsObjectList);
			return;
		} else {
			// The element is used directly as the map key, so an unknown UUID produces the 404
			// response and no body.
			DnsConfigurationObject dnsConfiguration = mServiceOnlineStateData.getDnsConfigurationsObjectMap().get(element);
			if(null != dnsConfiguration) {
				requestResultHandler.set(dnsConfiguration);
			} else {
				mViwiServiceUtil.setResponseErrorMessage(404, "Element (UUID) not found", requestResultHandler);
			}
		}
	}

	@Override
	public void doGet_DeviceConnectivityState(String element, ViwiRequestResultHandler requestResultHandler) {
		// Same collection-or-single pattern as the DNS getter, but every map value is copied into
		// the list without a null check.
		if(null==element || element.isEmpty()) {
			List<DeviceConnectivityStateObject> deviceConnectivityStateObjectList = new ArrayList<DeviceConnectivityStateObject>();
			for(Entry<String, DeviceConnectivityStateObject> entry : mServiceOnlineStateDataV2_0_1.getDeviceConnectivityStateObjectMap().entrySet()) {
				deviceConnectivityStateObjectList.add(entry.getValue());
			}
			requestResultHandler.set(deviceConnectivityStateObjectList);
			return;
		} else {
			DeviceConnectivityStateObject deviceConnectivityStateObject = mServiceOnlineStateDataV2_0_1.getDeviceConnectivityStateObjectMap().get(element);
			if(null != deviceConnectivityStateObject) {
				requestResultHandler.set(deviceConnectivityStateObject);
			} else {
				mViwiServiceUtil.setResponseErrorMessage(404, "Element (UUID) not found", requestResultHandler);
			}
		}
	}

	@Override
	public void doGet_ExternalDnsConfiguration(String element, ViwiRequestResultHandler requestResultHandler) {
		// Same collection-or-single pattern, over the external DNS configuration map of the typed
		// data holder.
		if(null==element || element.isEmpty()) {
			List<ExternalDnsConfigurationObject> externalDnsConfigurationObjectList = new ArrayList<ExternalDnsConfigurationObject>();
			for(Entry<String, ExternalDnsConfigurationObject> entry : mServiceOnlineStateDataV2_0_1.getExternalDnsConfigurationsObjectMap().entrySet()) {
				externalDnsConfigurationObjectList.add(entry.getValue());
			}
			requestResultHandler.set(externalDnsConfigurationObjectList);
			return;
		} else {
			ExternalDnsConfigurationObject externalDnsConfigurationObject = mServiceOnlineStateDataV2_0_1.getExternalDnsConfigurationsObjectMap().get(element);
			if(null != externalDnsConfigurationObject) {
				requestResultHandler.set(externalDnsConfigurationObject);
			} else {
				mViwiServiceUtil.setResponseErrorMessage(404, "Element (UUID) not found", requestResultHandler);
			}
		}
	}

	@Override
	public void doPost_DeviceConnectivityState(String element, Map<String, String[]> parameterMap, Object jsonPayload, ViwiRequestResultHandler requestResultHandler) {
		DeviceConnectivityStateObject receivedDeviceConnectivityStateObject = null;
		DeviceConnectivityStateObject storedDeviceConnectivityStateObject = null;
		// A null payload is rejected before any parsing, so both routes below may call
		// jsonPayload.toString() safely.
		if(null == jsonPayload) {
			mViwiServiceUtil.setResponseErrorMessage(400, "Empty body!", requestResultHandler);
			return;
		}
		Log.d(LOG_TAG, "doPost in "+this.getClass().getSimpleName()+", with payload="+jsonPayload.toString());
		// A non-null array means the request names one or more target UUIDs; null sends the
		// request down the name-based route.
		String[] ids = mViwiServiceUtil.getIdsFromPath(element, parameterMap);
		if(ids!=null) {
			// This POST wants to update ONE or MORE existing DeviceConnectivityState object(s)
			receivedDeviceConnectivityStateObject = (DeviceConnectivityStateObject) ViwiOnlineStateUtil.convertPayloadToViwiObject(jsonPayload, mDeviceConnectivityStateObjectJsonConverter, mViwiServiceUtil, requestResultHandler);
			if(null == receivedDeviceConnectivityStateObject) {
				return;
			}
			Map<String, DeviceConnectivityStateObject> deviceConnectivityStateObjectsToUpdate = new HashMap<String, DeviceConnectivityStateObject>();
			// The loop stops at the first id that fails. The helper has already set the error
			// response, and no update is written for any id, including those that passed earlier.
			for(String uuid : ids) {
				final DeviceConnectivityStateObject changedDeviceConnectivityState = processDeviceConnectivityStateForElement(uuid,
																											receivedDeviceConnectivityStateObject,
																											requestResultHandler);

				if(null == changedDeviceConnectivityState) {
					return;
				}
				// Keyed by UUID, so a repeated id in the request collapses to a single pending
				// update.
				deviceConnectivityStateObjectsToUpdate.put(uuid, changedDeviceConnectivityState);
			}
			// Writes run only once every id has produced a result object, so an update is never
			// applied for only some of the requested ids.
			deviceConnectivityStateObjectsToUpdate.entrySet().forEach(entry -> {
				mServiceOnlineStateDataV2_0_1.updateDeviceConnectivityState(entry.getKey(), entry.getValue());
			});
			// The id route answers 200, while the name route below answers 202.
			mViwiServiceUtil.setResponseOkWithCodeMessage(200, requestResultHandler);
			return;
		} else {
			// No path, so the stored DeviceConnectivityState object is looked up by the name in the payload
			receivedDeviceConnectivityStateObject = mDeviceConnectivityStateObjectJsonConverter.fromJsonString(jsonPayload.toString());

			boolean objectChanged = false;
			boolean deviceConnectivityStateFoundInPayload = false;

			if(null == receivedDeviceConnectivityStateObject) {
				mViwiServiceUtil.setResponseErrorMessage(400, "Bad JSON Payload: Error in JSON format", requestResultHandler);
				return;
			}

			final String receivedName = receivedDeviceConnectivityStateObject.getName();
			if(null == receivedName) {
				mViwiServiceUtil.setResponseErrorMessage(400, "Bad JSON Payload: Error in JSON format", requestResultHandler);
				return;
			}
			// The name is lowercased before lookup, so for example a payload name of "WiFi" is
			// matched under "wifi". A null or empty UUID means no stored object is touched.
			final String rUuid = mServiceOnlineStateDataV2_0_1.getDeviceConnectivityStateUuid(receivedName.toLowerCase());
			if(null != rUuid && !rUuid.isEmpty()) {
				storedDeviceConnectivityStateObject = mServiceOnlineStateDataV2_0_1.getDeviceConnectivityStateObjectMap().get(rUuid);
				// If the name or its stored object is not found, the found flag stays false and
				// the request ends with the 400 missing-properties response below.
				if(storedDeviceConnectivityStateObject != null) {

					final ConnectivityState receivedConnectivityState = receivedDeviceConnectivityStateObject.getConnectivityState();
					if(null != receivedConnectivityState) {
						final ConnectivityState storedConnectivityState = storedDeviceConnectivityStateObject.getConnectivityState();
						// The flag is set whenever the field is present, even if its value
						// matches, so a payload that repeats current values still gets 202 and
						// only skips the update.
						deviceConnectivityStateFoundInPayload = true;
						// States are compared by their string form, so two values that print the
						// same count as unchanged.
						if(!receivedConnectivityState.toString().equals(storedConnectivityState.toString())) {
							objectChanged = true;
							// The stored object is changed in place here, and the update call
							// below then passes that same object back to the data holder.
							storedDeviceConnectivityStateObject.setConnectivityState(receivedConnectivityState);
						}
					}
					final Boolean receivedLowOnDataWarning = receivedDeviceConnectivityStateObject.getLowOnDataWarning();
					if(null != receivedLowOnDataWarning) {
						final Boolean storedLowOnDataWarning = storedDeviceConnectivityStateObject.getLowOnDataWarning();
						deviceConnectivityStateFoundInPayload = true;
						// Calls equals on the stored value, so this assumes the stored Boolean is
						// non-null whenever the payload carries the field.
						if(!storedLowOnDataWarning.equals(receivedLowOnDataWarning)) {
							objectChanged = true;
							storedDeviceConnectivityStateObject.setLowOnDataWarning(receivedLowOnDataWarning);
						}
					}

					final Boolean receivedTimeExpiringWarning = receivedDeviceConnectivityStateObject.getTimeExpiringWarning();
					if(null != receivedTimeExpiringWarning) {
						final Boolean storedTimeExpiringWarning = storedDeviceConnectivityStateObject.getTimeExpiringWarning();
						deviceConnectivityStateFoundInPayload = true;
						if(!storedTimeExpiringWarning.equals(receivedTimeExpiringWarning)) {
							objectChanged = true;
							storedDeviceConnectivityStateObject.setTimeExpiringWarning(receivedTimeExpiringWarning);
						}
					}
				}
			}
			// For example, {"name":"Cellular","lowOnDataWarning":true} against a stored false sets
			// both flags, writes true and reaches the update. The same payload against a stored
			// true reaches 202 with no update.
			if(!deviceConnectivityStateFoundInPayload) {
				mViwiServiceUtil.setResponseErrorMessage(400, "Bad JSON Payload: Missing JSON property names", requestResultHandler);
				return;
			}
			if(objectChanged) {
				// The update goes through the static instance accessor instead of the typed field,
				// keyed by the UUID resolved from the name.
				ViwiServiceOnlineStateDataV2_0_1.getInstance().updateDeviceConnectivityState(rUuid, storedDeviceConnectivityStateObject);
			} else {
				Log.d(LOG_TAG, "doPost DeviceConnectivityState: No change detected");
			}
			// 202 is sent both when an update was made and when nothing differed.
			mViwiServiceUtil.setResponseOkWithCodeMessage(202, requestResultHandler);
		}
	}

	@Override
	public void doPost_ExternalDnsConfiguration(String element, Map<String, String[]> parameterMap, Object jsonPayload, ViwiRequestResultHandler requestResultHandler) {
		ExternalDnsConfigurationObject receivedExternalDnsConfObject = null;
		ExternalDnsConfigurationObject storedExternalDnsConfObject = null;
		if(null == jsonPayload) {
			mViwiServiceUtil.setResponseErrorMessage(400,"Empty body!", requestResultHandler);
			return;
		}
		Log.d(LOG_TAG, "doPost in "+this.getClass().getSimpleName()+", with payload="+jsonPayload.toString());
		String[] ids = mViwiServiceUtil.getIdsFromPath(element, parameterMap);
		if(null!=ids) {
			// This POST wants to update one or multiple existing ExternalDnsConfiguration objects
			receivedExternalDnsConfObject = (ExternalDnsConfigurationObject)convertPayloadToViwiObject(jsonPayload, mExternalDnsConfigurationObjectJsonConverter, requestResultHandler);
			if(null == receivedExternalDnsConfObject) {
				return;
			}
			Map<String, ExternalDnsConfigurationObject> externalDnsConfObjectsToUpdate = new HashMap<String, ExternalDnsConfigurationObject>();
			// As in the connectivity POST, the first failing id ends the request with its error
			// response and nothing is written.
			for(String uuid : ids) {
				final ExternalDnsConfigurationObject changedExternalDnsConfObject = processExternalDnsConfigurationForElement(uuid, receivedExternalDnsConfObject, requestResultHandler);
				if(null == changedExternalDnsConfObject) {
					return;
				}
				externalDnsConfObjectsToUpdate.put(uuid, changedExternalDnsConfObject);
			}
			// Applied only after every id has produced its merged copy; a duplicate id in the
			// request is written once.
			externalDnsConfObjectsToUpdate.entrySet().forEach(entry -> {
				ViwiServiceOnlineStateDataV2_0_1.getInstance().updateExternalDnsConfigurations(entry.getKey(), entry.getValue());
			});
			mViwiServiceUtil.setResponseOkWithCodeMessage(200, requestResultHandler);
			return;
		} else {
			// No path, so the stored ExternalDnsConfiguration object is looked up by the name in the payload
			receivedExternalDnsConfObject = mExternalDnsConfigurationObjectJsonConverter.fromJsonString(jsonPayload.toString());

			boolean objectChanged = false;
			boolean externalDnsConfigFoundInPayload = false;

			if(null == receivedExternalDnsConfObject) {
				mViwiServiceUtil.setResponseErrorMessage(400,  "Bad JSON Payload: Error in JSON format", requestResultHandler);
				return;
			}

			String receivedName = receivedExternalDnsConfObject.getName();
			if(null == receivedName) {
				mViwiServiceUtil.setResponseErrorMessage(400,  "Bad JSON Payload: Error in JSON format", requestResultHandler);
				return;
			}
			// Lookup is by lowercased payload name through the static instance, mirroring the
			// connectivity name route.
			final String rUuid = ViwiServiceOnlineStateDataV2_0_1.getInstance().getExternalDnsConfigurationsUuid(receivedName.toLowerCase());
			if(rUuid != null && !rUuid.isEmpty()) {
				storedExternalDnsConfObject = ViwiServiceOnlineStateDataV2_0_1.getInstance().getExternalDnsConfigurationsObjectMap().get(rUuid);
				// A known UUID whose map entry is missing gets the received object itself as the
				// stored one, marked changed so the update below puts it back.
				if(null == storedExternalDnsConfObject) {
					Log.i(LOG_TAG, "Re-adding WiFiSTA externalDnsConfiguration");
					objectChanged = true;
					storedExternalDnsConfObject = receivedExternalDnsConfObject;
				}

				// In the re-add case the received and stored objects are the same, so each
				// comparison finds equal values and only sets the found flag.
				String receivedPrimaryDnsIpVFour = receivedExternalDnsConfObject.getPrimaryDnsIpVFour();
				if(null != receivedPrimaryDnsIpVFour) {
					externalDnsConfigFoundInPayload = true;
					String storedPrimaryDnsIpVFour = storedExternalDnsConfObject.getPrimaryDnsIpVFour();
					// A stored value of null differs from any received value, so the received
					// address is written.
					if(!receivedPrimaryDnsIpVFour.equals(storedPrimaryDnsIpVFour)) {
						objectChanged = true;
						storedExternalDnsConfObject.setPrimaryDnsIpVFour(receivedPrimaryDnsIpVFour);
					}
				}
				String receivedPrimaryDnsIpVSix = receivedExternalDnsConfObject.getPrimaryDnsIpVSix();
				if(null != receivedPrimaryDnsIpVSix) {
					externalDnsConfigFoundInPayload = true;
					String storedPrimaryDnsIpVSix = storedExternalDnsConfObject.getPrimaryDnsIpVSix();
					if(!receivedPrimaryDnsIpVSix.equals(storedPrimaryDnsIpVSix)) {
						objectChanged = true;
						storedExternalDnsConfObject.setPrimaryDnsIpVSix(receivedPrimaryDnsIpVSix);
					}
				}
				String receivedSecondaryDnsIpVFour = receivedExternalDnsConfObject.getSecondaryDnsIpVFour();
				if(null != receivedSecondaryDnsIpVFour) {
					externalDnsConfigFoundInPayload = true;
					String storedSecondaryDnsIpVFour = storedExternalDnsConfObject.getSecondaryDnsIpVFour();
					if(!receivedSecondaryDnsIpVFour.equals(storedSecondaryDnsIpVFour)) {
						objectChanged = true;
						storedExternalDnsConfObject.setSecondaryDnsIpVFour(receivedSecondaryDnsIpVFour);
					}
				}
				String receivedSecondaryDnsIpVSix = receivedExternalDnsConfObject.getSecondaryDnsIpVSix();
				if(null != receivedSecondaryDnsIpVSix) {
					externalDnsConfigFoundInPayload = true;
					String storedSecondaryDnsIpVSix = storedExternalDnsConfObject.getSecondaryDnsIpVSix();
					if(!receivedSecondaryDnsIpVSix.equals(storedSecondaryDnsIpVSix)) {
						objectChanged = true;
						storedExternalDnsConfObject.setSecondaryDnsIpVSix(receivedSecondaryDnsIpVSix);
					}
				}
			}
			// A known name with no DNS address fields in the payload fails here, even in the
			// re-add case where objectChanged was already set.
			if(!externalDnsConfigFoundInPayload) {
				mViwiServiceUtil.setResponseErrorMessage(400, "Bad JSON Payload: Missing JSON property names", requestResultHandler);
				return;
			}
			if(objectChanged) {
				// Writes the object that was changed in place, or the newly adopted received
				// object, under the UUID found from the name.
				ViwiServiceOnlineStateDataV2_0_1.getInstance().updateExternalDnsConfigurations(rUuid, storedExternalDnsConfObject);
			} else {
				Log.d(LOG_TAG, "doPost ExternalDnsConfiguration: No change detected");
			}
			mViwiServiceUtil.setResponseOkWithCodeMessage(202, requestResultHandler);
		}
	}

	@Override
	public void doDelete_ExternalDnsConfiguration(String element, Map<String, String[]> parameterMap, ViwiRequestResultHandler requestResultHandler) {
		// Deletion works only on ids given in the path or parameters; a request without ids is
		// refused with 403.
		String[] uuids = mViwiServiceUtil.getIdsFromPath(element, parameterMap);
		if(null!=uuids) {
			// The data holder decides the outcome for the whole id array, and a false result is
			// reported as 404.
			if(mServiceOnlineStateDataV2_0_1.deleteExternalDnsConfigurationCollection(uuids)) {
				mViwiServiceUtil.setResponseOkWithCodeMessage(200, requestResultHandler);
			} else {
				mViwiServiceUtil.setResponseErrorMessage(404, "Element (UUID) not found", requestResultHandler);
			}
			return;
		} else {
			mViwiServiceUtil.setResponseErrorMessage(403, "DELETE is not allowed on this service", requestResultHandler);
		}
	}

	@Override
	public void doSubscribe_DeviceConnectivityState(Observer onlineStateObserver, String element, ViwiRequestResultHandler requestResultHandler) {
		// A null or empty element subscribes to the whole collection; null map values are left out
		// of the initial list sent back.
		if(null==element || element.isEmpty()) {
			List<DeviceConnectivityStateObject> deviceConnectivityStateObjectList = new ArrayList<DeviceConnectivityStateObject>();
			for(Entry<String, DeviceConnectivityStateObject> entry : ViwiServiceOnlineStateDataV2_0_1.getInstance().getDeviceConnectivityStateObjectMap().entrySet()) {
				DeviceConnectivityStateObject deviceConnectivityStateObject = entry.getValue();
				if(null != deviceConnectivityStateObject) {
					deviceConnectivityStateObjectList.add(deviceConnectivityStateObject);
				}
			}
			// The observer is registered on the data holder before the initial list is set on the
			// handler.
			mServiceOnlineStateDataV2_0_1.addObserver(onlineStateObserver);
			requestResultHandler.set(deviceConnectivityStateObjectList);
		} else {
			// For a single element the UUID must exist. Otherwise a 404 event error is set and the
			// observer is never registered.
			DeviceConnectivityStateObject deviceConnectivityStateObject = ViwiServiceOnlineStateDataV2_0_1.getInstance().getDeviceConnectivityStateObjectMap().get(element);
			if(null == deviceConnectivityStateObject) {
				mViwiServiceUtil.setResponseEventErrorMessage(404, "Subscription uri invalid", requestResultHandler);
				return;
			}
			requestResultHandler.set(deviceConnectivityStateObject);
			mServiceOnlineStateDataV2_0_1.addObserver(onlineStateObserver);
		}
	}

	@Override
	public void doSubscribe_ExternalDnsConfiguration(Observer onlineStateObserver, String element, ViwiRequestResultHandler requestResultHandler) {
		// Same collection-or-single subscribe pattern. Here the initial list is set on the handler
		// before the observer is registered.
		if(null==element || element.isEmpty()) {
			List<ExternalDnsConfigurationObject> externalDnsConfigurationList = new ArrayList<ExternalDnsConfigurationObject>();
			for(Entry<String, ExternalDnsConfigurationObject> entry : ViwiServiceOnlineStateDataV2_0_1.getInstance().getExternalDnsConfigurationsObjectMap().entrySet()) {
				ExternalDnsConfigurationObject externalDnsConfigurationObject = entry.getValue();
				if(null != externalDnsConfigurationObject) {
					externalDnsConfigurationList.add(externalDnsConfigurationObject);
				}
			}
			requestResultHandler.set(externalDnsConfigurationList);
			mServiceOnlineStateDataV2_0_1.addObserver(onlineStateObserver);
		} else {
			// An unknown element gives a 404 event error and registers no observer, so no later
			// updates reach this subscriber.
			ExternalDnsConfigurationObject externalDnsConfigurationObject = ViwiServiceOnlineStateDataV2_0_1.getInstance().getExternalDnsConfigurationsObjectMap().get(element);
			if(null == externalDnsConfigurationObject) {
				mViwiServiceUtil.setResponseEventErrorMessage(404, "Subscription uri invalid", requestResultHandler);
				return;
			}
			requestResultHandler.set(externalDnsConfigurationObject);
			mServiceOnlineStateDataV2_0_1.addObserver(onlineStateObserver);
		}
	}

	@Override
	public void sendOnDataChangeMessagePeriodic_DeviceConfigurationState(String subscriptionUuid, String eventUrl, Map<String, String[]> parameterMap, ViwiDataListener dataListener) {
		// Reads the device connectivity state map. A null or empty subscription UUID sends the
		// full list of non-null entries on each call.
		if(null==subscriptionUuid || subscriptionUuid.isEmpty()) {
			List<DeviceConnectivityStateObject> deviceConnectivityStateObjectList = new ArrayList<DeviceConnectivityStateObject>();
			for(Entry<String, DeviceConnectivityStateObject> entry : mServiceOnlineStateDataV2_0_1.getDeviceConnectivityStateObjectMap().entrySet()) {
				DeviceConnectivityStateObject deviceConnectivityStateObject = entry.getValue();
				if(null != deviceConnectivityStateObject) {
					deviceConnectivityStateObjectList.add(deviceConnectivityStateObject);
				}
			}
			dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, deviceConnectivityStateObjectList);
		} else {
			// The subscription UUID is used as the resource key. If that entry has been removed
			// since subscribing, a 410 Gone event is sent instead of data.
			DeviceConnectivityStateObject deviceConnectivityStateObjectList = mServiceOnlineStateDataV2_0_1.getDeviceConnectivityStateObjectMap().get(subscriptionUuid);
			if(null != deviceConnectivityStateObjectList) {
				dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, deviceConnectivityStateObjectList);
			} else {
				mViwiServiceUtil.setWebsocketEventErrorMessage(410, "Gone", eventUrl, parameterMap, dataListener);
			}
		}
	}

	@Override
	public void sendOnDataChangeMessagePeriodic_ExternalDnsConfiguration(String subscriptionUuid, String eventUrl, Map<String, String[]> parameterMap, ViwiDataListener dataListener, boolean isResourceChanged) {

		if(null==subscriptionUuid || subscriptionUuid.isEmpty()) {
			// For the whole collection an event is sent only when isResourceChanged is true. The
			// single-element branch below ignores that flag and sends on every call.
			if(!isResourceChanged) {
				return;
			}
			List<ExternalDnsConfigurationObject> externalDnsConfigurationObjectList = new ArrayList<ExternalDnsConfigurationObject>();
			for(Entry<String, ExternalDnsConfigurationObject> entry : mServiceOnlineStateDataV2_0_1.getExternalDnsConfigurationsObjectMap().entrySet()) {
				ExternalDnsConfigurationObject externalDnsConfiguration = entry.getValue();
				if(null != externalDnsConfiguration) {
					externalDnsConfigurationObjectList.add(externalDnsConfiguration);
				}
			}
			dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, externalDnsConfigurationObjectList);
		} else {
			// A single resource that no longer exists in the map is reported to the listener as
			// 410 Gone.
			ExternalDnsConfigurationObject externalDnsConfiguration = mServiceOnlineStateDataV2_0_1.getExternalDnsConfigurationsObjectMap().get(subscriptionUuid);
			if(null != externalDnsConfiguration) {
				dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, externalDnsConfiguration);
			} else {
				mViwiServiceUtil.setWebsocketEventErrorMessage(410, "Gone", eventUrl, parameterMap, dataListener);
			}
		}
	}

	/**
	 * Builds the merged result for one UUID from the received fields, or sets an error response
	 * and returns null so the POST loop stops.
	 */
	private DeviceConnectivityStateObject processDeviceConnectivityStateForElement(String elementId, DeviceConnectivityStateObject receivedDeviceConnectivityStateObject,
																   ViwiRequestResultHandler requestResultHandler) {
		// The containsKey check and the null check below both end in 404, covering an absent key
		// and a key mapped to null.
		if(!mServiceOnlineStateDataV2_0_1.getDeviceConnectivityStateObjectMap().containsKey(elementId)) {
			mViwiServiceUtil.setResponseErrorMessage(404, "Element (UUID) not found", requestResultHandler);
			return null;
		}

		DeviceConnectivityStateObject storedDeviceConnectivityState = mServiceOnlineStateDataV2_0_1.getDeviceConnectivityStateObjectMap().get(elementId);
		boolean objectChanged = false;
		if(null == storedDeviceConnectivityState) {
			mViwiServiceUtil.setResponseErrorMessage(404, "Element (UUID) not found", requestResultHandler);
			return null;
		}

		// The changes are set on the object returned by getCopyOfDeviceConnectivityStateObject.
		// The map value is read only for comparison, and the caller writes the result later.
		final DeviceConnectivityStateObject changedDeviceConnectivityStateObject = mServiceOnlineStateDataV2_0_1.getCopyOfDeviceConnectivityStateObject(elementId);

		if(null == changedDeviceConnectivityStateObject) {
			mViwiServiceUtil.setResponseErrorMessage(404, "Element (UUID) not found", requestResultHandler);
			return null;
		}

		final ConnectivityState receivedConnectivityState = receivedDeviceConnectivityStateObject.getConnectivityState();
		// Only fields present in the payload and different from the stored value are set on the
		// result; absent fields keep the values it already has.
		if(receivedConnectivityState != null && !receivedConnectivityState.equals(storedDeviceConnectivityState.getConnectivityState())) {
			changedDeviceConnectivityStateObject.setConnectivityState(receivedConnectivityState);
			objectChanged = true;
		}

		final Boolean receivedLowDataWaring = receivedDeviceConnectivityStateObject.getLowOnDataWarning();
		if(receivedLowDataWaring != null && !receivedLowDataWaring.equals(storedDeviceConnectivityState.getLowOnDataWarning())) {
			changedDeviceConnectivityStateObject.setLowOnDataWarning(receivedLowDataWaring);
			objectChanged = true;
		}

		final Boolean receivedTimeExpiredWarning = receivedDeviceConnectivityStateObject.getTimeExpiringWarning();
		if(receivedTimeExpiredWarning != null && !receivedTimeExpiredWarning.equals(storedDeviceConnectivityState.getTimeExpiringWarning())) {
			changedDeviceConnectivityStateObject.setTimeExpiringWarning(receivedTimeExpiredWarning);
			objectChanged = true;
		}

		// Since a change implies a present field, this fails only when all three fields are
		// absent. A payload whose values all equal the stored ones still returns the unchanged
		// result, so the caller writes it and answers 200.
		if(!objectChanged && null == receivedConnectivityState && null == receivedLowDataWaring && null == receivedTimeExpiredWarning) {
			mViwiServiceUtil.setResponseErrorMessage(400, "Bad JSON Payload: Missing JSON property names", requestResultHandler);
			return null;
		}
		return changedDeviceConnectivityStateObject;
	}

	/**
	 * Shared parser for the external DNS id route: a null result sets the 400 format error, and
	 * callers must stop on null because a response has already been set.
	 */
	private ViwiObject convertPayloadToViwiObject(Object jsonPayload, JsonConverter jsonConverter, ViwiRequestResultHandler requestResultHandler) {
		final ViwiObject convertedViwiObject = (ViwiObject) jsonConverter.fromJsonString(jsonPayload.toString());
		if(null == convertedViwiObject) {
			mViwiServiceUtil.setResponseErrorMessage(400,"Bad JSON Payload: Error in JSON format", requestResultHandler);
		}
		return convertedViwiObject;
	}

	/**
	 * Same merge contract as the connectivity helper: a 404 or 400 is set and null returned on
	 * failure, otherwise the result object is returned for the caller to write.
	 */
	private ExternalDnsConfigurationObject processExternalDnsConfigurationForElement(String elementId, ExternalDnsConfigurationObject receivedExternalDnsConfObject,
																					 ViwiRequestResultHandler requestResultHandler) {
		// A missing UUID and a UUID mapped to null both end here with 404.
		ExternalDnsConfigurationObject storedExternalDnsConfObject = mServiceOnlineStateDataV2_0_1.getExternalDnsConfigurationsObjectMap().get(elementId);
		boolean objectChanged = false;
		if(null == storedExternalDnsConfObject) {
			mViwiServiceUtil.setResponseErrorMessage(404, "Element (UUID) not found", requestResultHandler);
			return null;
		}

		// Address changes are set on the object returned by
		// getCopyOfExternalDnsConfigurationObject, and the stored object is used only to compare
		// against.
		final ExternalDnsConfigurationObject changedConfigurationObject = mServiceOnlineStateDataV2_0_1.getCopyOfExternalDnsConfigurationObject(elementId);

		if(null == changedConfigurationObject) {
			mViwiServiceUtil.setResponseErrorMessage(404, "Element (UUID) not found", requestResultHandler);
			return null;
		}

		final String primaryDnsIpVFour = receivedExternalDnsConfObject.getPrimaryDnsIpVFour();
		// A null stored address never equals a present received one, so the received address is
		// set.
		if(null != primaryDnsIpVFour 
				&& !primaryDnsIpVFour.equals(storedExternalDnsConfObject.getPrimaryDnsIpVFour())) {
			changedConfigurationObject.setPrimaryDnsIpVFour(primaryDnsIpVFour);
			objectChanged = true;
		}

		final String primaryDnsIpVSix = receivedExternalDnsConfObject.getPrimaryDnsIpVSix();
		if(null != primaryDnsIpVSix 
				&& !primaryDnsIpVSix.equals(storedExternalDnsConfObject.getPrimaryDnsIpVSix())) {
			changedConfigurationObject.setPrimaryDnsIpVSix(primaryDnsIpVSix);
			objectChanged = true;
		}

		final String secondaryDnsIpVFour = receivedExternalDnsConfObject.getSecondaryDnsIpVFour();
		if(null != secondaryDnsIpVFour 
				&& !secondaryDnsIpVFour.equals(storedExternalDnsConfObject.getSecondaryDnsIpVFour())) {
			changedConfigurationObject.setSecondaryDnsIpVFour(secondaryDnsIpVFour);
			objectChanged = true;
		}

		final String secondaryDnsIpVSix = receivedExternalDnsConfObject.getSecondaryDnsIpVSix();
		if(null != secondaryDnsIpVSix 
				&& !secondaryDnsIpVSix.equals(storedExternalDnsConfObject.getSecondaryDnsIpVSix())) {
			changedConfigurationObject.setSecondaryDnsIpVSix(secondaryDnsIpVSix);
			objectChanged = true;
		}

		// Fails only when all four address fields are absent. For example, a payload that only
		// repeats the current primary IPv4 address returns the unchanged result, and the caller
		// still writes it and answers 200.
		if(!objectChanged && null == primaryDnsIpVFour && null == primaryDnsIpVSix && null == secondaryDnsIpVFour && null == secondaryDnsIpVSix) {
			mViwiServiceUtil.setResponseErrorMessage(400, "Bad JSON Payload: Missing JSON property names", requestResultHandler);
			return null;
		}

		return changedConfigurationObject;
	}
}
