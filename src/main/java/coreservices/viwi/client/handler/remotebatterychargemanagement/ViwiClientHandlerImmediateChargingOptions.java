/*
 * Connects the PubSub immediate charging options topic to three ViWi resources: the root immediate
 * charging option object and its switch-control and value-control children. Root-resource data
 * from ViWi is gathered as root objects and a timeout is started. When the model is complete or
 * the timeout has passed, the first root object is converted and published, or an empty model if
 * there is none. A PubSub publish is compared with the cached root object's referenced controls,
 * and the differing ones are POSTed. If no root object is cached yet, the request is parked by
 * transaction id, the root is fetched with GET, and handleViwiResponse sends the POSTs.
 */
package coreservices.viwi.client.handler.remotebatterychargemanagement;

import coreservices.viwi.client.ViwiRequestMethod;
import coreservices.viwi.client.ViwiServiceClient;
import coreservices.viwi.client.handler.ViwiClientHandler;

import domain.vehicle.v2.converters.remotebatterymanagement.ImmediateChargingOptionsConverter;
import domain.vehicle.v2.models.PubSubMsgModel;
import domain.vehicle.v2.models.remotebatterycharging.chargingmanagementcore.ImmediateChargingOptions;
import domain.vehicle.v2.models.remotebatterycharging.chargingmanagementcore.ImmediateChargingOptionsBuilder;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import mitetec.os.Bundle;
import mitetec.util.Log;

import pubsub.PubSubTopic;

import viwi.chargingmanagement.core.v0_1_0.models.ImmediateChargingOptionObject;
import viwi.chargingmanagement.core.v0_1_0.models.SwitchControlObject;
import viwi.chargingmanagement.core.v0_1_0.models.ValueControlObject;
import viwi.common.v1_0.ViwiResource;
import viwi.common.v1_0.models.ViwiObject;
import viwi.common.v1_0.models.ViwiReference;

/**
 * This handler handles all the communication between PubSub and the ViWi service for the Immediate charging options topic
 */
public class ViwiClientHandlerImmediateChargingOptions extends ViwiClientHandler<ViwiObject> {

    private static final String LOG_TAG = ViwiClientHandlerImmediateChargingOptions.class.getSimpleName();

    /**
     * Seconds passed to startTimeoutTask after root data arrives; it bounds how long publishing
     * waits for the model to become complete before sending whatever is present.
     */
    private static final int COMPLETE_VIWI_OBJECT_TIMEOUT_IN_SEC = 5;

    /**
     * Used for every cache read, request and subscription below; only the public constructor sets
     * it, from the base class map entry for the root resource.
     */
    private ViwiServiceClient mViwiServiceClient;

    private ImmediateChargingOptionsConverter mImmediateChargingOptionsConverter = new ImmediateChargingOptionsConverter();

    /**
     * Transaction id to requested options that are waiting for the GET of the root object; filled
     * in handlePubSubPublish and emptied in handleViwiResponse.
     */
    private Map<Integer, ImmediateChargingOptions> mPendingImmediateChargingOptionsObjectsToPublish =
            new HashMap<Integer, ImmediateChargingOptions>();


    public ViwiClientHandlerImmediateChargingOptions() {

        this(Arrays.asList(ViwiResource.RBC_IMMEDIATE_CHARGING_OPTION,
                ViwiResource.RBC_SWITCH_CONTROL,
                ViwiResource.RBC_VALUE_CONTROL));

        mViwiServiceClient = mViwiServiceClientMap.get(ViwiResource.RBC_IMMEDIATE_CHARGING_OPTION);

    }

    protected ViwiClientHandlerImmediateChargingOptions(Collection<ViwiResource> resources) {

        super(resources);
    }

    @Override
    protected void handleViwiDataReceived(ViwiResource resource, Set<String> uuids) {

        // Only the root resource adds root objects; updates to the switch or value controls act
        // only through the dependency and completeness check below.
        if (isRootLevelResource(resource)) {

            for (String uuid : uuids) {

                addRootObject(mViwiServiceClient.getCache().getViwiData(resource, uuid));
            }

            startTimeoutTask(COMPLETE_VIWI_OBJECT_TIMEOUT_IN_SEC);
        }


        // Publishes when the changed uuids are dependencies of a root object and the model is
        // complete, or once the timeout has expired; the timeout task is stopped first.
        if ((isRootObjectDependency(uuids) && isModelComplete()) || isTimeOutExpired()) {

            stopTimeoutTask();

            notifyPubSubImmediateChargingOptions();
        }

    }

    /**
     * Publishes the root data as it stands, even if the model never became complete.
     */
    @Override
    protected void onTimeoutExpired() {

        notifyPubSubImmediateChargingOptions();
    }

    /**
     * Converts the first root object; if there is none or it is of another type, an empty built
     * model is published instead, so subscribers still get a value.
     */
    private void notifyPubSubImmediateChargingOptions() {

        PubSubMsgModel immediateChargingOptions = convertToPubSubMsgModel(getAllRootObjects());

        if (immediateChargingOptions == null) {

            immediateChargingOptions = ImmediateChargingOptionsBuilder.anImmediateChargingOptions().build();
        }

        Log.d(LOG_TAG, "Sending Immediate Charging Options to pubsub: " + immediateChargingOptions);

        notifyPubSub(PubSubTopic.BatteryChargeManagement.Vehicle.IMMEDIATE_CHARGING_OPTIONS,
                immediateChargingOptions,
                null);
    }

    /**
     * Deletions are only logged; nothing is published for them.
     */
    @Override
    protected void handleViwiDataDeleted(ViwiResource resource, Set<String> uuids) {
        Log.e(LOG_TAG, "DELETE is not allowed on ImmediateChargingOptions");
    }

    @Override
    protected void handleViwiResponse(ViwiRequestMethod method, ViwiResource resource, int tId, Set<? extends ViwiObject> data, int httpCode) {

        // A SUBSCRIBE answered with HTTP 404 (not found) still publishes the current or empty
        // model to PubSub.
        if (ViwiRequestMethod.SUBSCRIBE.equals(method) && httpCode == 404) {

            notifyPubSubImmediateChargingOptions();

        } else {

            // Any other response is either the GET from handlePubSubPublish or one of the POSTs;
            // only the GET case has an entry under this tId.
            ImmediateChargingOptions immediateChargingOptionsFromService =
                    mPendingImmediateChargingOptionsObjectsToPublish.get(tId);

            // The first returned object is taken as the root and cast to
            // ImmediateChargingOptionObject.
            if (immediateChargingOptionsFromService != null && !data.isEmpty()) {

                ImmediateChargingOptionObject immediateChargingOptionObjectFromViwi = (ImmediateChargingOptionObject) data.iterator().next();

                // Removed before the POSTs go out because they reuse this tId, so their responses
                // land in the else branch and each reports a result.
                mPendingImmediateChargingOptionsObjectsToPublish.remove(tId);

                mViwiServiceClient.doRequest(ViwiRequestMethod.POST,
                        ViwiResource.RBC_SWITCH_CONTROL,
                        tId,
                        prepareSwitchControlsSetForPublish(immediateChargingOptionObjectFromViwi, immediateChargingOptionsFromService),
                        null,
                        this);

                mViwiServiceClient.doRequest(ViwiRequestMethod.POST,
                        ViwiResource.RBC_VALUE_CONTROL,
                        tId,
                        prepareValueControlsSetForPublish(immediateChargingOptionObjectFromViwi, immediateChargingOptionsFromService),
                        null,
                        this);

            } else {

                // Also reached when the GET returned no data; the parked request is dropped and
                // the result is reported with the HTTP code.
                mPendingImmediateChargingOptionsObjectsToPublish.remove(tId);

                notifyPubSubResult(tId, true, httpCode);
            }

        }

    }

    /**
     * sendDelayedPubSubResult runs before any request is sent; the final result comes later
     * through notifyPubSubResult in handleViwiResponse.
     */
    @Override
    protected void handlePubSubPublish(PubSubTopic topic, int tId, PubSubMsgModel model, Bundle metaData) {

        if (model instanceof ImmediateChargingOptions) {

            sendDelayedPubSubResult(tId);

            ImmediateChargingOptions immediateChargingOptionsFromService = (ImmediateChargingOptions) model;

            ImmediateChargingOptionObject immediateChargingOptionObjectFromCache = null;

            // Only the first cached root object is used for the comparison.
            Collection<ViwiObject> chargingOptions = mViwiServiceClient.getCache().
                    getViwiData(ViwiResource.RBC_IMMEDIATE_CHARGING_OPTION);

            if (!chargingOptions.isEmpty()) {

                immediateChargingOptionObjectFromCache = (ImmediateChargingOptionObject) chargingOptions.iterator().next();
            }

            if (immediateChargingOptionObjectFromCache != null) {

                mViwiServiceClient.doRequest(ViwiRequestMethod.POST,
                        ViwiResource.RBC_SWITCH_CONTROL,
                        tId,
                        prepareSwitchControlsSetForPublish(immediateChargingOptionObjectFromCache, immediateChargingOptionsFromService),
                        null,
                        this);

                mViwiServiceClient.doRequest(ViwiRequestMethod.POST,
                        ViwiResource.RBC_VALUE_CONTROL,
                        tId,
                        prepareValueControlsSetForPublish(immediateChargingOptionObjectFromCache, immediateChargingOptionsFromService),
                        null,
                        this);

            } else {

                /* hint: before to be able to publish immediate charging options, they have to exists on Viwi, so lets get them from server
                 * on handleViwiResponse method when a response from server will be received we will be able to make the publish
                 */

                mPendingImmediateChargingOptionsObjectsToPublish.put(tId, immediateChargingOptionsFromService);

                // The GET reuses the publish tId so handleViwiResponse can find the parked
                // options.
                mViwiServiceClient.doRequest(ViwiRequestMethod.GET,
                        ViwiResource.RBC_IMMEDIATE_CHARGING_OPTION,
                        tId,
                        null,
                        null,
                        this);

            }
        }
    }

    /**
     * All three resources are subscribed so that root and child control changes both reach
     * handleViwiDataReceived.
     */
    @Override
    protected void handlePubSubSubscribe(PubSubTopic topic, int tId, Bundle metaData) {

        mViwiServiceClient.doSubscribe(ViwiResource.RBC_IMMEDIATE_CHARGING_OPTION, null, this);
        mViwiServiceClient.doSubscribe(ViwiResource.RBC_SWITCH_CONTROL, null, this);
        mViwiServiceClient.doSubscribe(ViwiResource.RBC_VALUE_CONTROL, null, this);
    }

    /**
     * Children are unsubscribed before the root resource.
     */
    @Override
    protected void handlePubSubUnSubscribe(PubSubTopic topic, int tId, Bundle metaData) {

        mViwiServiceClient.doUnSubscribe(ViwiResource.RBC_SWITCH_CONTROL, null, this);

        mViwiServiceClient.doUnSubscribe(ViwiResource.RBC_VALUE_CONTROL, null, this);

        mViwiServiceClient.doUnSubscribe(ViwiResource.RBC_IMMEDIATE_CHARGING_OPTION, null, this);
    }

    /**
     * Returns null when the collection is empty or its first object is not an
     * ImmediateChargingOptionObject.
     */
    private PubSubMsgModel convertToPubSubMsgModel(Collection<ViwiObject> rootViwiObjects) {

        Iterator<ViwiObject> rootViwiObjectsIterator = rootViwiObjects.iterator();

        if (rootViwiObjectsIterator.hasNext()) {

            ViwiObject rootObject = rootViwiObjectsIterator.next();

            if (rootObject instanceof ImmediateChargingOptionObject) {

                return mImmediateChargingOptionsConverter.convertFromViwiModel((ImmediateChargingOptionObject) rootObject);
            }
        }

        return null;
    }

    private boolean isRootLevelResource(ViwiResource resource) {

        return resource.equals(ViwiResource.RBC_IMMEDIATE_CHARGING_OPTION);

    }

    /**
     * For auto unlock, charge mode selection and max charge current, the requested value is mapped
     * to a SwitchControlObject and checked against the reference held by the root. A control that
     * should be sent gets the reference id, so the POST targets the existing control. The set can
     * be empty, for example when all three values match the cache, and the POST is still sent with
     * that empty set.
     */
    private Set<ViwiObject> prepareSwitchControlsSetForPublish(ImmediateChargingOptionObject immediateChargingOptionObject,
                                                               ImmediateChargingOptions immediateChargingOptionsFromService) {

        Set<ViwiObject> switchControlsForPublish = new HashSet<ViwiObject>();

        SwitchControlObject autoUnlockAcFromService = mImmediateChargingOptionsConverter.mapAutoUnlockSettings(
                immediateChargingOptionsFromService.getAutoUnlockAc());

        ViwiReference<SwitchControlObject> autounlockAcFromParent = immediateChargingOptionObject.getAutounlockAc();

        if (shouldSwitchControlBePublished(autoUnlockAcFromService, autounlockAcFromParent)) {

            autoUnlockAcFromService.setId(autounlockAcFromParent.getId());

            switchControlsForPublish.add(autoUnlockAcFromService);
        }


        SwitchControlObject chargeModeSelectionFromService = mImmediateChargingOptionsConverter.mapChargeModeSelection(
                immediateChargingOptionsFromService.getChargeModeSelection());

        ViwiReference<SwitchControlObject> chargeModeSelectionFromParent = immediateChargingOptionObject.getChargeModeSelection();

        if (shouldSwitchControlBePublished(chargeModeSelectionFromService, chargeModeSelectionFromParent)) {

            chargeModeSelectionFromService.setId(chargeModeSelectionFromParent.getId());

            switchControlsForPublish.add(chargeModeSelectionFromService);
        }


        SwitchControlObject maxChargeCurrentAcFromService = mImmediateChargingOptionsConverter.mapMaxChargeCurrentAc(
                immediateChargingOptionsFromService.getMaxChargeCurrentAc());

        ViwiReference<SwitchControlObject> maxChargeCurrentAcFromParent = immediateChargingOptionObject.getMaxChargeCurrentAc();

        if (shouldSwitchControlBePublished(maxChargeCurrentAcFromService, maxChargeCurrentAcFromParent)) {

            maxChargeCurrentAcFromService.setId(maxChargeCurrentAcFromParent.getId());

            switchControlsForPublish.add(maxChargeCurrentAcFromService);
        }

        return switchControlsForPublish;

    }

    /**
     * False when the converter returned null or the root has no reference. True when the reference
     * has no loaded data or the switch values differ.
     */
    private boolean shouldSwitchControlBePublished(SwitchControlObject switchControlForPublish,
                                                   ViwiReference<SwitchControlObject> switchControlFromParent) {

        if (switchControlForPublish != null && switchControlFromParent != null) {

            return ((switchControlFromParent.getData() == null)
                    || (switchControlForPublish.getSwitchValue() != switchControlFromParent.getData().getSwitchValue()));
        }

        return false;

    }

    /**
     * Same scheme as the switch controls, applied to target range and target SoC, each with its
     * own check.
     */
    private Set<ViwiObject> prepareValueControlsSetForPublish(ImmediateChargingOptionObject immediateChargingOptionObject,
                                                              ImmediateChargingOptions immediateChargingOptionsToPublish) {

        Set<ViwiObject> valueControlsForPublish = new HashSet<ViwiObject>();

        ValueControlObject targetRangeFromService = mImmediateChargingOptionsConverter.
                mapTargetRange(immediateChargingOptionsToPublish.getTargetRangeKm());

        ViwiReference<ValueControlObject> targetRangeFromParent = immediateChargingOptionObject.getTargetRange();

        if (shouldTargetRangeBePublished(targetRangeFromService, targetRangeFromParent)) {

            targetRangeFromService.setId(targetRangeFromParent.getId());

            valueControlsForPublish.add(targetRangeFromService);

        }

        ValueControlObject targetSocFromService = mImmediateChargingOptionsConverter.
                mapTargetSoc(immediateChargingOptionsToPublish.getTargetSoc());

        ViwiReference<ValueControlObject> targetSocFromParent = immediateChargingOptionObject.getTargetSoc();

        if (shouldTargetSocBePublished(targetSocFromService, targetSocFromParent)) {

            targetSocFromService.setId(targetSocFromParent.getId());

            valueControlsForPublish.add(targetSocFromService);

        }

        return valueControlsForPublish;
    }

    /**
     * Compares current values with equals, so the new control's current value must be non-null
     * whenever the reference has data.
     */
    private boolean shouldTargetSocBePublished(ValueControlObject valueControlForPublish, ViwiReference<ValueControlObject> referenceFromParent) {

        if (valueControlForPublish != null && referenceFromParent != null) {

            return (referenceFromParent.getData() == null)
                    || (!valueControlForPublish.getCurrentValue().equals(referenceFromParent.getData().getCurrentValue()));
        }

        return false;
    }

    /**
     * Same rule as shouldTargetSocBePublished, applied to the target range control.
     */
    private boolean shouldTargetRangeBePublished(ValueControlObject valueControlForPublish, ViwiReference<ValueControlObject> referenceFromParent) {

        if (valueControlForPublish != null && referenceFromParent != null) {

            return (referenceFromParent.getData() == null)
                    || (!valueControlForPublish.getCurrentValue().equals(referenceFromParent.getData().getCurrentValue()));
        }

        return false;
    }
}
