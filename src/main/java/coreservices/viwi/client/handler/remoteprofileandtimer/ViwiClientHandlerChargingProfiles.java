/*
 * Bridges charging-profile data between a Viwi service client and pub/sub. Viwi notifications for
 * profiles are read from the client cache into root objects. The whole profile collection is
 * published once the model is complete, an empty notification arrives, or a timeout fires. Pub/sub
 * publishes of an HvChargingProfile become Viwi POST or DELETE requests, and updates are diffed
 * against the cached profile with DifferenceBuilder so that only changed objects are posted, one
 * request per affected resource. Outcomes go back under the caller's transaction id, either right
 * away or through handleViwiResponse after a delayed result.
 */
package coreservices.viwi.client.handler.remoteprofileandtimer;

import coreservices.viwi.client.ViwiRequestMethod;
import coreservices.viwi.client.ViwiServiceClient;
import coreservices.viwi.client.handler.ViwiClientHandler;

import domain.vehicle.v2.converters.remoteprofileandtimer.ChargingProfileConverter;
import domain.vehicle.v2.converters.remoteprofileandtimer.ChargingProfilesConverter;
import domain.vehicle.v2.models.PubSubMsgModel;
import domain.vehicle.v2.models.remoteprofileandtimer.HvChargingProfile;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mitetec.os.Bundle;
import mitetec.util.Log;

import pubsub.PubSubTopic;

import viwi.chargingmanagement.extended.v0_2_0.models.ChargingProfileObject;
import viwi.chargingmanagement.extended.v0_2_0.models.ChargingTimerObject;
import viwi.chargingmanagement.extended.v0_2_0.models.PreferredChargingTimeObject;
import viwi.common.v1_0.ViwiResource;
import viwi.common.v1_0.models.ViwiObject;
import viwi.common.v1_0.models.ViwiReference;

/**
 * Typed on ChargingProfileObject, so root objects are charging profiles. The four other registered
 * resources are subscribed to but never read into root objects here.
 */
public class ViwiClientHandlerChargingProfiles extends
		ViwiClientHandler<ChargingProfileObject> {

	/***********************************************************************************************
	 * - C L A S S - L O G - G L O B A L - V A R I A B L E S
	 * *******************
	 **********************************************************************************************/
	private static final String LOG_TAG = ViwiClientHandlerChargingProfiles.class
			.getSimpleName();

	/***********************************************************************************************
	 * - C L A S S - C O N S T A N T S
	 * *****************************************************
	 **********************************************************************************************/
	private static final int TID_UNKNOWN = -1;
	/**
	 * Sent as the failure code for invalid input: a missing id, a profile absent from the cache, a
	 * wrong model type, or an empty deletion notification for a pending delete.
	 */
	private static final int ERROR_CODE_DATA_INVALID = 412;
	/**
	 * Seconds passed to startTimeoutTask; when the timeout fires, onTimeoutExpired publishes the
	 * profiles collected so far.
	 */
	private static final int COMPLETE_VIWI_OBJECT_TIMEOUT_IN_SEC = 5;

	/***********************************************************************************************
	 * - C L A S S - M E M B E R - V A R I A B L E S
	 * *******************************
	 **********************************************************************************************/
	private ViwiServiceClient mViwiServiceClient;
	private ChargingProfilesConverter mChargingProfilesConverter = new ChargingProfilesConverter();
	private ChargingProfileConverter mChargingProfileConverter = new ChargingProfileConverter();
	/**
	 * Each createDifference call builds a fresh result map, so one instance serves all updates.
	 */
	DifferenceBuilder differenceBuilder = new DifferenceBuilder();
	/**
	 * Holds the transaction id of the last delete request, so that an empty deletion notification
	 * can still be answered. TID_UNKNOWN means no delete is pending.
	 */
	private int mDeleteTId = TID_UNKNOWN;

	/***********************************************************************************************
	 * - P U B L I C - M E T H O D S
	 * **************************************************
	 **********************************************************************************************/
	public ViwiClientHandlerChargingProfiles() {
		// All five resources are registered with the base class, matching the resources that are
		// later subscribed.
		this(Arrays.asList(ViwiResource.RPT_CHARGING_PROFILE,
				ViwiResource.RPT_CHARGING_TIMER,
				ViwiResource.RPT_PREFERRED_CHARGING_TIME,
				ViwiResource.RPT_SWITCH_CONTROL,
				ViwiResource.RPT_VALUE_CONTROL));
		// The client registered for charging profiles is reused for every request, subscription
		// and cache lookup, including those for the other four resources.
		mViwiServiceClient = mViwiServiceClientMap
				.get(ViwiResource.RPT_CHARGING_PROFILE);
		Log.d(LOG_TAG, "Started.");
	}

	/***********************************************************************************************
	 * - P R O T E C T E D - M E T H O D S
	 * *******************************************
	 **********************************************************************************************/
	protected ViwiClientHandlerChargingProfiles(
			Collection<ViwiResource> resources) {
		super(resources);
	}

	@Override
	protected void handleViwiDataReceived(ViwiResource resource,
			Set<String> uuids) {
		Log.d(LOG_TAG, "Received " + resource + " with UUIDs=" + uuids);
		boolean emptyNotification = false;
		// An empty or missing UUID set for profiles is treated as "no profiles" and triggers an
		// immediate publish below.
		if ((uuids == null || uuids.isEmpty())
				&& resource == ViwiResource.RPT_CHARGING_PROFILE) {
			emptyNotification = true;
		}
		// Each listed profile is read from the cache and stored as a root object. The timeout then
		// starts, so the collection is published within five seconds even if the model never
		// completes.
		if (uuids != null && resource == ViwiResource.RPT_CHARGING_PROFILE) {
			for (String uuid : uuids) {
				ChargingProfileObject chargingProfile = (ChargingProfileObject) mViwiServiceClient
						.getCache().getViwiData(resource, uuid);
				Log.d(LOG_TAG, "Received ChargingProfileObject from viwi: "
						+ chargingProfile);
				addRootObject(chargingProfile);
			}
			startTimeoutTask(COMPLETE_VIWI_OBJECT_TIMEOUT_IN_SEC);
		}
		// An empty profile notification publishes at once, and the timeout that just started is
		// stopped again. Notifications for timers, preferred times and controls reach only this
		// check.
		if ((isRootObjectDependency(uuids) && isModelComplete())
				|| emptyNotification || isTimeOutExpired()) {
			// Stopping the timeout first keeps onTimeoutExpired from publishing the same state a
			// second time.
			stopTimeoutTask();
			notifyPubSubChargingProfiles();
		}
	}

	@Override
	protected void onTimeoutExpired() {
		Log.d(LOG_TAG, "Notification Timeout Expired");
		notifyPubSubChargingProfiles();
	}

	private void notifyPubSubChargingProfiles() {
		// The whole current collection is converted and sent each time, not only the profiles that
		// changed.
		PubSubMsgModel chargingProfiles = mChargingProfilesConverter
				.convertFromViwiModelCollection(getAllRootObjects());
		Log.d(LOG_TAG, "Sending charging profiles to pubsub: "
				+ chargingProfiles);
		notifyPubSub(
				PubSubTopic.RemoteProfileAndTimer.Vehicle.HV_CHARGING_PROFILES,
				chargingProfiles, null);
	}

	@Override
	protected void handleViwiDataDeleted(ViwiResource resource, Set<String> uuids) {
		// Deletions of the other resources are ignored.
		if (resource == ViwiResource.RPT_CHARGING_PROFILE) {
			Log.d(LOG_TAG, "The following UUIDs have been deleted: " + uuids);
			// With UUIDs present, the collection returned by getAllRootObjects is republished as
			// the current profile list.
			if (uuids != null && !uuids.isEmpty()) {
				PubSubMsgModel chargingProfiles = mChargingProfilesConverter
						.convertFromViwiModelCollection(getAllRootObjects());
				Log.d(LOG_TAG,
						"Forwarding current active ChargingProfiles to service.");
				notifyPubSub(PubSubTopic.RemoteProfileAndTimer.Vehicle.HV_CHARGING_PROFILES,
						chargingProfiles, null);
			} else if (mDeleteTId != TID_UNKNOWN) {
				Log.w(LOG_TAG,
						"Did not receive UUIDs. Sending error to the service.");
				notifyPubSubResult(mDeleteTId, false, ERROR_CODE_DATA_INVALID);
				mDeleteTId = TID_UNKNOWN;
			} else {
				Log.d(LOG_TAG,
						"No corresponding transaction ID known. Not able to forward error to service.");
			}
		}
	}

	@Override
	protected void handleViwiResponse(ViwiRequestMethod method,
			ViwiResource resource, int tId, Set<? extends ViwiObject> data,
			int httpCode) {
		// A 404 on subscribe still publishes the profile list so subscribers get a state. The
		// check below then also reports the request as failed with 404.
		if (ViwiRequestMethod.SUBSCRIBE.equals(method) && httpCode == 404) {
			notifyPubSubChargingProfiles();
		}
		// Every response produces exactly one result, and only 200 and 201 count as success.
		if (httpCode != 200 && httpCode != 201) {
			Log.w(LOG_TAG, "Viwi response error. HttpCode = " + httpCode);
			notifyPubSubResult(tId, false, httpCode);
		} else {
			notifyPubSubResult(tId, true, httpCode);
		}
	}

	@Override
	protected void handlePubSubPublish(PubSubTopic topic, int tId,
			PubSubMsgModel model, Bundle metaData) {
		// Create and update work on the converted Viwi object, while delete reads the profile id
		// from the original model.
		if (model instanceof HvChargingProfile) {
			ChargingProfileObject convertedViwiChargingProfile = mChargingProfileConverter
					.convertFromPubSubModel((HvChargingProfile) model);
			// A profile on a topic other than create, delete or update matches no branch and sends
			// neither a request nor a result.
			if (topic.equals(PubSubTopic.RemoteProfileAndTimer.Vehicle.CREATE_HV_CHARGING_PROFILE)) {
				Log.d(LOG_TAG,
						"Sending post request to Viwi to create a ChargingProfile "
								+ convertedViwiChargingProfile);
				// The final outcome for this tId arrives later through handleViwiResponse, once
				// Viwi answers the POST.
				sendDelayedPubSubResult(tId);
				mViwiServiceClient.doRequest(
						ViwiRequestMethod.POST,
						ViwiResource.RPT_CHARGING_PROFILE,
						tId,
						Collections.singleton(convertedViwiChargingProfile),
						null, this);
			} else if (topic.equals(PubSubTopic.RemoteProfileAndTimer.Vehicle.DELETE_HV_CHARGING_PROFILE)) {
				HvChargingProfile chargingProfileToDelete = (HvChargingProfile) model;
				String profileUuid = chargingProfileToDelete
						.getVehicleProfileId();
				// Valid means non-null and non-empty; no format is checked.
				if (isUuidValid(profileUuid)) {
					// Stored before the request, so handleViwiDataDeleted can report failure for
					// this tId if the deletion notification comes back empty.
					mDeleteTId = tId;
					Log.d(LOG_TAG,
							"Sending delete request to Viwi to delete a ChargingProfile with UUID="
									+ profileUuid);
					sendDelayedPubSubResult(tId);
					mViwiServiceClient.doRequest(ViwiRequestMethod.DELETE,
							ViwiResource.RPT_CHARGING_PROFILE, tId, null,
							Collections.singleton(profileUuid), this);
				} else {
					Log.w(LOG_TAG,
							"VehicleProfileId invalid. Sending failure to service.");
					notifyPubSubResult(tId, false, ERROR_CODE_DATA_INVALID);
				}
			} else if (topic.equals(PubSubTopic.RemoteProfileAndTimer.Vehicle.UPDATE_HV_CHARGING_PROFILE)) {
				// Only the null check is used; the collected set of ids is otherwise discarded.
				Set<String> uuids = getUuidsFromChargingProfile(convertedViwiChargingProfile);
				if (uuids == null) {
					Log.w(LOG_TAG,
							"Received invalid UUID. Sending failure to service.");
					notifyPubSubResult(tId, false, ERROR_CODE_DATA_INVALID);
				} else {
					String uuid = convertedViwiChargingProfile.getId();
					// The cached profile is the baseline, so the diff reflects what Viwi currently
					// holds.
					ChargingProfileObject chargingProfileFromCache = (ChargingProfileObject) mViwiServiceClient
							.getCache().getViwiData(
									ViwiResource.RPT_CHARGING_PROFILE, uuid);
					if (chargingProfileFromCache != null) {
						try {
							Map<ViwiResource, Set<ViwiObject>> resourcesToPublish = differenceBuilder
									.createDifference(chargingProfileFromCache,
											convertedViwiChargingProfile);
							// An update identical to the cache is answered with success right
							// away, without any Viwi request.
							if (resourcesToPublish.isEmpty()) {
								Log.w(LOG_TAG,
										"Nothing to update. Sending success to Viwi. transactionId="
												+ tId);
								notifyPubSubResult(tId, true, 200);
							} else {
								// One POST is sent per affected resource. For example, a changed
								// timer and a changed preferred time produce two requests that
								// carry the same tId, each preceded by its own delayed result.
								for (Map.Entry<ViwiResource, Set<ViwiObject>> resourceToPublish : resourcesToPublish
										.entrySet()) {
									ViwiResource viwiResource = resourceToPublish
											.getKey();
									Set<ViwiObject> viwiObjectsToPublish = resourceToPublish
											.getValue();
									Log.d(LOG_TAG,
											"Sending post request to Viwi to update "
													+ viwiResource
													+ ", object="
													+ viwiObjectsToPublish
													+ ", transactionId=" + tId);
									sendDelayedPubSubResult(tId);
									mViwiServiceClient.doRequest(
											ViwiRequestMethod.POST,
											viwiResource, tId,
											viwiObjectsToPublish, null, this);
								}
							}
						} catch (IllegalArgumentException
								| IllegalAccessException
								| InstantiationException e) {
							// Reflection failures inside the diff are reported as 500, and no
							// request is sent.
							Log.e(LOG_TAG,
									"Error while ChargingProfile update. UUID="
											+ uuid, e);
							notifyPubSubResult(tId, false, 500);
						}
					} else {
						Log.w(LOG_TAG,
								"ChargingProfile from cache is null. Sending failure to service. UUID="
										+ uuid);
						// Without a cached baseline no diff can be built, so the update fails with
						// 412.
						notifyPubSubResult(tId, false, ERROR_CODE_DATA_INVALID);
					}
				}
			}
		} else {
			// Any model other than HvChargingProfile is rejected for every topic.
			Log.w(LOG_TAG, topic + " not allowed on " + model.getClass()
					+ ". Sending failure to service.");
			notifyPubSubResult(tId, false, ERROR_CODE_DATA_INVALID);
		}
	}

	@Override
	protected void handlePubSubSubscribe(PubSubTopic topic, int tId,
			Bundle metaData) {
		// All five resources are subscribed regardless of topic, and no result is sent for tId
		// here.
		mViwiServiceClient.doSubscribe(ViwiResource.RPT_CHARGING_PROFILE,
				null, this);
		mViwiServiceClient.doSubscribe(ViwiResource.RPT_CHARGING_TIMER, null,
				this);
		mViwiServiceClient.doSubscribe(
				ViwiResource.RPT_PREFERRED_CHARGING_TIME, null, this);
		mViwiServiceClient.doSubscribe(ViwiResource.RPT_SWITCH_CONTROL, null,
				this);
		mViwiServiceClient
				.doSubscribe(ViwiResource.RPT_VALUE_CONTROL, null, this);
	}

	@Override
	protected void handlePubSubUnSubscribe(PubSubTopic topic, int tId,
			Bundle metaData) {
		// Unsubscribes run in the reverse order of the subscribe calls, leaving charging profiles
		// for last.
		mViwiServiceClient
				.doUnSubscribe(ViwiResource.RPT_VALUE_CONTROL, null, this);
		mViwiServiceClient.doUnSubscribe(ViwiResource.RPT_SWITCH_CONTROL, null,
				this);
		mViwiServiceClient.doUnSubscribe(
				ViwiResource.RPT_PREFERRED_CHARGING_TIME, null, this);
		mViwiServiceClient.doUnSubscribe(ViwiResource.RPT_CHARGING_TIMER, null,
				this);
		mViwiServiceClient.doUnSubscribe(ViwiResource.RPT_CHARGING_PROFILE,
				null, this);
	}

	/***********************************************************************************************
	 * - P R I V A T E - M E T H O D S
	 * ****************************************
	 **********************************************************************************************/
	private Set<String> getUuidsFromChargingProfile(
			ChargingProfileObject convertedViwiChargingProfile) {
		// Duplicate ids collapse in the set, so a timer and a preferred time that share an id add
		// only one entry.
		Set<String> uuids = new HashSet<>();
		String uuidProfile = convertedViwiChargingProfile.getId();
		if (!isUuidValid(uuidProfile)) {
			Log.w(LOG_TAG, "UUID of ChargingProfile is invalid.");
			return null;
		} else {
			uuids.add(uuidProfile);
			List<ViwiReference<ChargingTimerObject>> chargingTimerList = convertedViwiChargingProfile
					.getChargingTimer();
			// Returns null at the first invalid id. For example, a profile with a valid id and one
			// timer reference without an id yields null.
			for (ViwiReference<ChargingTimerObject> viwiRef : chargingTimerList) {
				String uuidTimer = viwiRef.getId();
				if (!isUuidValid(uuidTimer)) {
					Log.w(LOG_TAG, "Invalid UUID for ChargingTimerObject.");
					return null;
				}
				uuids.add(uuidTimer);
			}
			List<ViwiReference<PreferredChargingTimeObject>> prefChargingTimeObjList = convertedViwiChargingProfile
					.getPreferredChargingTime();
			for (ViwiReference<PreferredChargingTimeObject> viwiRef : prefChargingTimeObjList) {
				String uuidPrefTime = viwiRef.getId();
				if (!isUuidValid(uuidPrefTime)) {
					Log.w(LOG_TAG,
							"Invalid UUID for PrefferedChargingTimeObject.");
					return null;
				}
				uuids.add(uuidPrefTime);
			}
		}
		return uuids;
	}

	/**
	 * Any non-empty string passes, including whitespace.
	 */
	private boolean isUuidValid(String uuid) {
		return uuid != null && !uuid.isEmpty();
	}
}
