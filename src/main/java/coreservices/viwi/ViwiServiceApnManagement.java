/*
 * Serves the APN management part of a ViWi-style service by answering GET requests with either a
 * service root listing its one resource or APN objects read from the shared
 * ViwiServiceApnManagementData store. POST, PUT and DELETE are always refused, with 403 outside
 * version 1.6.0 and 404 inside it. A successful subscription registers this instance as an
 * Observer of that store. update() then records the changed uuid, changedMap flag and uri and
 * starts the inherited update limit timer. sendOnDataChangeMessage reads those fields together
 * with the subscribed element UUID, which doSubscribe or doUnsubscribe must have set first, to
 * decide what to push.
 */
package coreservices.viwi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import mitetec.util.Log;

import viwi.apnmanagement.v1_0.ApnManagement;
import viwi.apnmanagement.v1_0.models.ApnObject;
import viwi.common.v1_0.ViwiResource;
import viwi.common.v1_0.jsonconverter.ViwiObjectJsonConverter;
import viwi.common.v1_0.models.ResponseObject;
import viwi.common.v1_0.models.ServiceObject;
import viwi.common.v1_0.models.StatusState;
import viwi.common.v1_0.models.ViwiObject;

public class ViwiServiceApnManagement extends ViwiUrlData implements Observer {

	private static final String DELETE_NOT_IMPLEMENTED_MESSAGE = "DELETE is not implemented";
	private static final String DELETE_NOT_ALLOWED_MESSAGE = "DELETE is not allowed on this service";
	private static final String PUT_NOT_IMPLEMENTED_MESSAGE = "PUT is not implemented";
	private static final String PUT_NOT_ALLOWED_MESSAGE = "PUT is not allowed on this service";
	private static final String POST_NOT_IMPLEMENTED_MESSAGE = "POST is not implemented";
	private static final String POST_NOT_ALLOWED_MESSAGE = "POST is not allowed on this service";
	private static final String LOG_TAG = ViwiServiceApnManagement.class.getSimpleName();

	private static final Map<String, ApnObject> sApnMap = new ConcurrentHashMap<String, ApnObject>();

	private static final String APNS_URI =
			ViwiServiceUtil.getResourcePath(ViwiResource.CSM_APN);

	private final ViwiServiceUtil mViwiServiceUtil = new ViwiServiceUtil();

	private final ViwiObjectJsonConverter mViwiObjectJsonConverter = new ViwiObjectJsonConverter();

	/**
	 * Built once when the class loads and returned by getServiceObject and by the service-root
	 * GET.
	 */
	protected static ServiceObject sServiceObject = constructServiceObject();

	/**
	 * The next three fields hold the last change notice accepted by update() and are read by the
	 * non-periodic branch of sendOnDataChangeMessage.
	 */
	private final AtomicReference<String> mChangedUuid = new AtomicReference<String>();
	private final AtomicBoolean mResourceChanged = new AtomicBoolean(false);
	private final AtomicReference<String> mChangedUri = new AtomicReference<String>();
	/**
	 * Holds the element UUID of the current subscription, or an empty string after unsubscribing,
	 * which means the whole APN collection.
	 */
	private final AtomicReference<String> mSubscriptionUuid = new AtomicReference<String>();

	@Override
	protected void doGet(final String pathInfo, final String element,
						 final Map<String, String[]> parameterMap, final ViwiRequestResultHandler requestResultHandler) {

		// All slashes are stripped before comparing, so "/id", "/id/" and "id" all select the
		// service root when the service id is "id".
		if (pathInfo.replace("/", "").contentEquals(ApnManagement.getInstance().getServiceId())) {

			ResponseObject responseObject = new ResponseObject();
			List<HashMap<String, Object>> dataResponseJsonList = new ArrayList<HashMap<String, Object>>();
			ViwiObject viwiObject;
			final Map<String, String> resourceMap = new HashMap<String, String>();

			// The map has exactly one entry, so the loop below always yields a single resource
			// descriptor.
			resourceMap.put(ViwiResource.CSM_APN.getResourceId(), APNS_URI);

			for (Map.Entry<String, String> entry : resourceMap.entrySet()) {
				viwiObject = new ViwiObject();
				// The descriptor id is generated from the resource URI with every slash removed,
				// paired with the resource id.
				viwiObject.setId(mViwiServiceUtil.generateUuid(entry.getValue().replaceAll("/", ""), entry.getKey()));
				viwiObject.setName(entry.getKey());
				viwiObject.setUri(entry.getValue());
				Map<String, Object> jasonMap = mViwiObjectJsonConverter.toJsonMap(viwiObject);
				dataResponseJsonList.add((HashMap<String, Object>) jasonMap);
			}
			responseObject.setData(dataResponseJsonList);
			responseObject.setStatus(StatusState.OK);

			// the service description is not part of the 1.6.0 response
			if (!"1.6.0".contentEquals(getCurrentViwiVersion()) && (pathInfo.contentEquals("/" + ApnManagement.getInstance().getServiceId()))) {
				responseObject.setService(sServiceObject);
			}
			requestResultHandler.set(responseObject);
		} else if (pathInfo.contains(ApnManagement.Resources.RESOURCE_APNS.getResourceId())) {

			// A non-empty element selects one APN by UUID, while a null or empty one returns the
			// whole collection.
			if (null != element && !element.isEmpty()) {
				ApnObject apnObject = ViwiServiceApnManagementData.getInstance().getApnObjectMap().get(element);

				if (null != apnObject) {
					requestResultHandler.set(apnObject);
				} else {

					mViwiServiceUtil.setResponseErrorMessage(404, "Element (UUID) not found",
							requestResultHandler);
				}
			} else {
				final List<ApnObject> apnObjectList = new ArrayList<ApnObject>();

				// Null values are skipped, so the returned list can be shorter than the map.
				for (Map.Entry<String, ApnObject> entry : ViwiServiceApnManagementData.getInstance().getApnObjectMap().entrySet()) {
					final ApnObject apnObject = entry.getValue();

					if (null != apnObject) {
						apnObjectList.add(apnObject);
					}
				}
				requestResultHandler.set(apnObjectList);
			}
		} else {
			mViwiServiceUtil.setResponseErrorMessage(400, "URL is wrong",
					requestResultHandler);
		}
	}

	@Override
	protected void doPost(final String pathInfo, final String element,
						  final Map<String, String[]> parameterMap, final Object jsonPayload,
						  final ViwiRequestResultHandler requestResultHandler) {

		// Outside version 1.6.0 the method is forbidden (403), and in 1.6.0 it is reported as not
		// implemented (404).
		if (!"1.6.0".equals(getCurrentViwiVersion())) {
			mViwiServiceUtil.setResponseErrorMessage(403, POST_NOT_ALLOWED_MESSAGE,
					requestResultHandler);
		} else {
			mViwiServiceUtil.setResponseErrorMessage(404, POST_NOT_IMPLEMENTED_MESSAGE,
					requestResultHandler);
		}
	}

	@Override
	protected void doPut(final String pathInfo, final String element,
						 final Map<String, String[]> parameterMap, final Object jsonPayload,
						 final ViwiRequestResultHandler requestResultHandler) {

		if (!"1.6.0".equals(getCurrentViwiVersion())) {
			mViwiServiceUtil.setResponseErrorMessage(403, PUT_NOT_ALLOWED_MESSAGE,
					requestResultHandler);
		} else {
			mViwiServiceUtil.setResponseErrorMessage(404, PUT_NOT_IMPLEMENTED_MESSAGE,
					requestResultHandler);
		}
	}

	@Override
	protected void doDelete(final String pathInfo, final String element,
							final Map<String, String[]> parameterMap, final ViwiRequestResultHandler requestResultHandler) {

		if (!"1.6.0".equals(getCurrentViwiVersion())) {
			mViwiServiceUtil.setResponseErrorMessage(403, DELETE_NOT_ALLOWED_MESSAGE,
					requestResultHandler);
		} else {

			mViwiServiceUtil.setResponseErrorMessage(404, DELETE_NOT_IMPLEMENTED_MESSAGE,
					requestResultHandler);
		}
	}

	@Override
	protected void doSubscribe(final String eventUrl, final String element,
							   final Map<String, String[]> parameterMap, ViwiRequestResultHandler requestResultHandler) {

		// The UUID is stored before validation, so even a rejected subscription replaces the
		// previous one.
		mSubscriptionUuid.set(element);

		if (eventUrl.contains(ApnManagement.Resources.RESOURCE_APNS.getResourceId())) {

			if (null != element && !element.isEmpty()) {
				final ApnObject apnObject = ViwiServiceApnManagementData.getInstance().getApnObjectMap().get(element);

				if (null == apnObject) {
					// Returns early so that no observer is registered for an unknown element.
					mViwiServiceUtil.setResponseEventErrorMessage(404, "Subscription uri invalid",
							requestResultHandler);
					return;
				}
				requestResultHandler.set(apnObject);
			} else {
				final List<ApnObject> apnObjectList = new ArrayList<ApnObject>();

				for (Map.Entry<String, ApnObject> entry : ViwiServiceApnManagementData.getInstance().getApnObjectMap().entrySet()) {
					final ApnObject apnObject = entry.getValue();

					if (null != apnObject) {
						apnObjectList.add(apnObject);
					}
				}
				requestResultHandler.set(apnObjectList);
			}
		} else {
			mViwiServiceUtil.setResponseEventErrorMessage(404, "Wrong event url: " + eventUrl,
					requestResultHandler);
			return;
		}
		// Reached only on the two success paths, because both error branches return first.
		ViwiServiceApnManagementData.getInstance().addObserver(this);
	}

	@Override
	protected void doUnsubscribe(final String eventUrl, final String element,
								 final Map<String, String[]> parameterMap) {
		Log.d(LOG_TAG, "doUnsubscribe " + eventUrl + " " + element);

		// The empty string makes later periodic events send the full collection rather than one
		// element.
		mSubscriptionUuid.set("");
		ViwiServiceApnManagementData.getInstance().deleteObserver(this);
	}

	@Override
	protected synchronized void sendOnDataChangeMessage(final String eventUrl,
														final Map<String, String[]> parameterMap,
														final Boolean periodicFlag, final ViwiDataListener dataListener) {

		// Without a listener there is nowhere to deliver the event, so nothing else runs.
		if (dataListener == null) {
			Log.d(LOG_TAG, "SendOnDataChangeMessage (" + eventUrl + "): No dataListener");
			return;
		}

		final String fieldsFilterElements = mViwiServiceUtil.getFieldFromEventUrl(eventUrl);

		Log.d(LOG_TAG, "SendOnDataChangeMessage (" + eventUrl + ") fields elemnts: " + fieldsFilterElements);

		// Periodic events always send current data, while change events are filtered by the last
		// notice stored by update().
		if (periodicFlag) {

			if (eventUrl.contains(ApnManagement.Resources.RESOURCE_APNS.getResourceId())) {

				// Assumes doSubscribe or doUnsubscribe has already set the UUID, since the field
				// starts as null.
				if (mSubscriptionUuid.get().isEmpty()) {
					final List<ApnObject> qpnObjectList = new ArrayList<ApnObject>();

					for (Map.Entry<String, ApnObject> entry: ViwiServiceApnManagementData.getInstance().getApnObjectMap().entrySet()) {
						final ApnObject apnObject = entry.getValue();

						if (null != apnObject) {
							qpnObjectList.add(apnObject);
						}
					}
					dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, qpnObjectList);
				} else {
					final ApnObject apnObject = ViwiServiceApnManagementData.getInstance().getApnObjectMap().get(mSubscriptionUuid.get());

					if (null != apnObject) {
						dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, apnObject);
					} else {
						// The subscribed element no longer exists in the store, so the listener
						// gets a 410 error instead of data.
						mViwiServiceUtil.setWebsocketEventErrorMessage(410, "Gone",
								eventUrl, parameterMap, dataListener);
					}
				}
			}
		} else {

			// The event URL must contain the URI from the last change notice, for example
			// "/apnmanagement/apns/" contains "/apns/".
			if (!eventUrl.contains(mChangedUri.get())) {
				Log.d(LOG_TAG, "SendOnDataChangeMessage: No message due to URL missmatch");
				return;
			}

			if (eventUrl.contains(ApnManagement.Resources.RESOURCE_APNS.getResourceId())) {

				// A collection subscriber is notified only when the notice flagged the map itself
				// as changed.
				if (mSubscriptionUuid.get().isEmpty() && mResourceChanged.get()) {
					final List<ApnObject> aApnObjectList = new ArrayList<ApnObject>();

					for (Map.Entry<String, ApnObject> entry: ViwiServiceApnManagementData.getInstance().getApnObjectMap().entrySet()) {
						final ApnObject apnObject = entry.getValue();

						if (null != apnObject) {
							aApnObjectList.add(apnObject);
						}
					}
					dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, aApnObjectList);
				} else if (mSubscriptionUuid.get().contentEquals(mChangedUuid.get())){

					final ApnObject apnObject = ViwiServiceApnManagementData.getInstance().getApnObjectMap().get(mChangedUuid.get());

					if (null != apnObject) {
						dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, apnObject);
					} else {
						mViwiServiceUtil.setWebsocketEventErrorMessage(410, "Gone",
								eventUrl, parameterMap, dataListener);
					}
				}
			}
		}
	}

	@Override
	public void update(Observable o, Object messageObject) {

		// Expects a map with a String "uuid", a Boolean "changedMap" and a String "uri".
		if (null != messageObject) {
			boolean onChangeUpdate = true;
			final Map<String, Object> messageMap = (Map<String, Object>) messageObject;

			final Object uuidObject = messageMap.get("uuid");
			// Each key that has the right type is stored even when another key is invalid, but
			// then the timer is not started.
			if (uuidObject instanceof String) {
				mChangedUuid.set((String)uuidObject);
			} else {
				onChangeUpdate = false;
			}
			final Object mapChangedObject = messageMap.get("changedMap");
			if (mapChangedObject instanceof Boolean) {
				mResourceChanged.set((Boolean)mapChangedObject);
			} else {
				onChangeUpdate = false;
			}
			final Object uriObject = messageMap.get("uri");
			if (uriObject instanceof String) {
				mChangedUri.set((String)uriObject);
			} else {
				onChangeUpdate = false;
			}
			if (onChangeUpdate) {
				Log.d(LOG_TAG, "Updated Object in ApnManagement: uuid: " + mChangedUuid.get() +
						" Resource Changed: " + mResourceChanged.get() + " URI: " + mChangedUri.get());

				// Starts the update limit timer inherited from the base class, which controls when
				// the change message is sent.
				startUpdateLimitTimer();
			}
		}
	}

	@Override
	public ServiceObject getServiceObject() {

		return sServiceObject;
	}

	/**
	 * Uses the common service object for this service id and advertises only the APN resource's
	 * service version.
	 */
	private static ServiceObject constructServiceObject() {
		ServiceObject serviceObject = constructCommonServiceObject(ApnManagement.getInstance().getServiceId());
		serviceObject.setVersions(new String[] {ViwiResource.CSM_APN.getServiceDefinition().getServiceVersion()});
		return serviceObject;
	}

	@Override
	public List<String> getResourceList() {
		// Builds the list through an anonymous ArrayList subclass whose initializer adds the
		// single APN resource id.
		return new ArrayList<String>(){{
			add(ApnManagement.Resources.RESOURCE_APNS.getResourceId());
		}};
	}
}
