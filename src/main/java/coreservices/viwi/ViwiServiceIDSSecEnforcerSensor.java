/*
 * Serves read-only access to five security report collections kept in the
 * ViwiServiceIDSSecEnforcerSensorData singleton. GET returns a whole collection, a single element
 * by UUID, or, at the service root, a list of links to the five resources. POST, PUT and DELETE
 * are answered with 403. A successful subscribe registers this instance as an Observer of that
 * singleton. update() then stores the uuid, changedMap flag and uri from each change message, and
 * sendOnDataChangeMessage reads those values together with the subscribed element to decide
 * whether to push the full list, one element or nothing. A static counter shared by every instance
 * publishes a SubscriberState on the message broker when subscriptions go from none to some and
 * back to none.
 */
package coreservices.viwi;

import coreservices.models.SubscriberState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import mitetec.util.Log;

import pubsub.SystemPubSubTopic;
import pubsub.broker.MessageBroker;

import viwi.common.v1_0.ViwiResource;
import viwi.common.v1_0.jsonconverter.ViwiObjectJsonConverter;
import viwi.common.v1_0.models.ResponseObject;
import viwi.common.v1_0.models.ServiceObject;
import viwi.common.v1_0.models.StatusState;
import viwi.common.v1_0.models.ViwiObject;
import viwi.idssecenforcersensor.IDSSecEnforcerSensor;
import viwi.idssecenforcersensor.models.AuthenticationErrorsReportsObject;
import viwi.idssecenforcersensor.models.AuthorizationErrorsReportsObject;
import viwi.idssecenforcersensor.models.InstanceMetadataObject;
import viwi.idssecenforcersensor.models.TransportSecurityFailureReportsObject;
import viwi.idssecenforcersensor.models.VttlCheckErrorsReportsObject;

/**
 * Viwi service handler for the IDSSecEnforcerSensor scheme.
 *
 * @see viwi.idssecenforcersensor.IDSSecEnforcerSensor
 */
public class ViwiServiceIDSSecEnforcerSensor extends ViwiUrlData implements Observer {

    /**
     * Per-instance helper used to build error responses and event error messages, to generate the
     * UUIDs in the service root listing, and to extract the fields filter from event URLs.
     */
    private final ViwiServiceUtil mViwiServiceUtil = new ViwiServiceUtil();

    private static final String LOG_TAG = ViwiServiceIDSSecEnforcerSensor.class.getSimpleName();

    // resource URIs
    private static final String AUTHENTICATION_ERROR_REPORTS_URI =  ViwiServiceUtil.getResourcePath(ViwiResource.CSM_AUTHENTICATION_ERRORS_REPORTS);
    /**
     * The resource paths are computed once, at class load, from ViwiResource constants. In the
     * service root listing each path is used both as the link uri and, with its slashes removed,
     * as input to the generated UUID.
     */
    private static final String AUTHORIZATION_ERRORS_REPORTS_URI = ViwiServiceUtil.getResourcePath(ViwiResource.CSM_AUTHORIZATION_ERRORS_REPORTS);

    private static final String INSTANCE_META_DATA_URI =           ViwiServiceUtil.getResourcePath(ViwiResource.CSM_INSTANCE_METADATA);
    private static final String TRANSPORT_SECURITY_FAILURE_REPORTS_URI =  ViwiServiceUtil.getResourcePath(ViwiResource.CSM_TRANSPORT_SECURITY_FAILURE_REPORTS);
    private static final String VTTL_CHECK_ERRORS_REPORT_URI =       ViwiServiceUtil.getResourcePath(ViwiResource.CSM_VTTL_CHECK_ERRORS_REPORTS);

    /**
     * Used only by the service root branch of doGet, to turn each listing entry into the JSON map
     * that goes into the response data.
     */
    private final ViwiObjectJsonConverter mViwiObjectJsonConverter = new ViwiObjectJsonConverter();

    /**
     * These texts are sent with status 403 by the matching doPost, doPut and doDelete handlers.
     */
    private static final String POST_NOT_ALLOWED = "POST is not allowed for this service";
    private static final String PUT_NOT_ALLOWED = "PUT is not allowed for this service";
    private static final String DELETE_NOT_ALLOWED = "DELETE is not allowed for this service";

    // Variables
    private final AtomicReference<String> mSubscriptionUuid = new AtomicReference<>();
    /**
     * UUID of the element named in the last well-formed change message. The change-driven path of
     * sendOnDataChangeMessage compares it against mSubscriptionUuid to decide whether a
     * single-element subscriber gets a push.
     */
    private final AtomicReference<String> mChangedUuid = new AtomicReference<>();
    /**
     * URI from the last change message. A change-driven push is sent only when the subscriber's
     * event URL contains this value.
     */
    private final AtomicReference<String> mChangedUri = new AtomicReference<>();
    /**
     * The changedMap flag from the last change message. Whole-resource subscribers get the full
     * list only while this is true.
     */
    private final AtomicBoolean mResourceChanged = new AtomicBoolean(false);

    /**
     * Broker shared by all instances, created by the first instance constructed.
     * publishSubscriberStatus uses it, so an instance must exist before any subscriber status is
     * published.
     */
    private static MessageBroker mMessenger;

    /**
     * Number of subscriptions counted across all instances. It is changed only inside the static
     * synchronized subscribeEvent and unsubscribeEvent.
     */
    private static int subscriberCount = 0;

    /**
     * Built during class initialization, so IDSSecEnforcerSensor.getInstance() is called as soon
     * as this class is first used. The same object is returned by getServiceObject and attached to
     * service root responses.
     */
    private static ServiceObject sServiceObject = constructServiceObject();

    /**
     * Only the first instance creates the broker; later instances reuse the static one.
     */
    public ViwiServiceIDSSecEnforcerSensor() {
        if (mMessenger == null) {
            mMessenger = new MessageBroker();
        }
    }

    /**
     * Handles GET requests on the resources or on the service itself.
     */
    @Override
    protected void doGet(final String pathInfo, final String element,
                         final Map<String, String[]> parameterMap, ViwiRequestResultHandler requestResultHandler) {

        // Resources are matched by substring on the path, so the checks run in this order and the
        // first resource id found in pathInfo wins.
        if (pathInfo.contains(IDSSecEnforcerSensor.Resources.RESOURCE_AUTHENTICATION_ERROR_REPORTS.getResourceId())) {
            handleDoGet(element, ViwiServiceIDSSecEnforcerSensorData.getInstance().getAuthenticationErrorsReportsMap(), requestResultHandler);
        } else if (pathInfo.contains(IDSSecEnforcerSensor.Resources.RESOURCE_AUTHORIZATION_ERROR_REPORTS.getResourceId())) {
            handleDoGet(element, ViwiServiceIDSSecEnforcerSensorData.getInstance().getAuthorizationErrorsReportsMap(), requestResultHandler);
        } else if (pathInfo.contains(IDSSecEnforcerSensor.Resources.RESOURCE_INSTANCE_META_DATA.getResourceId())) {
            // The raw Map cast lets the instance metadata map pass as the handleDoGet parameter.
            // The lookup in handleDoGet still casts each fetched value to ViwiObject at run time.
            handleDoGet(element, (Map) ViwiServiceIDSSecEnforcerSensorData.getInstance().getInstanceMetadataMap(), requestResultHandler);
        } else if (pathInfo.contains(IDSSecEnforcerSensor.Resources.RESOURCE_TRANSPORT_SECURITY_FAILURE_REPORTS.getResourceId())) {
            handleDoGet(element, ViwiServiceIDSSecEnforcerSensorData.getInstance().getTransportSecurityFailureReportsMap(), requestResultHandler);
        } else if (pathInfo.contains(IDSSecEnforcerSensor.Resources.RESOURCE_VTTL_CHECK_ERRORS_REPORT.getResourceId())) {
            handleDoGet(element, ViwiServiceIDSSecEnforcerSensorData.getInstance().getVttlCheckErrorsReportsMap(), requestResultHandler);
        } else if (pathInfo.replace("/", "").contentEquals(IDSSecEnforcerSensor.getInstance().getServiceId())) {
            ResponseObject responseObject = new ResponseObject();
            List<HashMap<String, Object>> dataResponseJsonList = new ArrayList<>();
            // A HashMap, so the order of the five entries in the response follows hashing rather
            // than the order of the put calls below.
            Map<String, String> resourceMap = new HashMap<>();
            resourceMap.put(IDSSecEnforcerSensor.Resources.RESOURCE_AUTHENTICATION_ERROR_REPORTS.getResourceId(), AUTHENTICATION_ERROR_REPORTS_URI);
            resourceMap.put(IDSSecEnforcerSensor.Resources.RESOURCE_AUTHORIZATION_ERROR_REPORTS.getResourceId(), AUTHORIZATION_ERRORS_REPORTS_URI);
            resourceMap.put(IDSSecEnforcerSensor.Resources.RESOURCE_INSTANCE_META_DATA.getResourceId(), INSTANCE_META_DATA_URI);
            resourceMap.put(IDSSecEnforcerSensor.Resources.RESOURCE_TRANSPORT_SECURITY_FAILURE_REPORTS.getResourceId(), TRANSPORT_SECURITY_FAILURE_REPORTS_URI);
            resourceMap.put(IDSSecEnforcerSensor.Resources.RESOURCE_VTTL_CHECK_ERRORS_REPORT.getResourceId(), VTTL_CHECK_ERRORS_REPORT_URI);

            for (Map.Entry<String, String> entry : resourceMap.entrySet()) {
                ViwiObject viwiObject = new ViwiObject();

                // The id comes from generateUuid, called with the resource path (slashes removed)
                // and the resource id. For a path "/svc/res" the first argument is "svcres".
                viwiObject.setId(mViwiServiceUtil.generateUuid(entry.getValue().replaceAll("/",""),entry.getKey()));
                viwiObject.setName(entry.getKey());
                viwiObject.setUri(entry.getValue());

                final Map<String, Object> jasonMap = mViwiObjectJsonConverter.toJsonMap(viwiObject);
                // The cast assumes toJsonMap returns a HashMap, since the response list is
                // declared to hold HashMap values.
                dataResponseJsonList.add((HashMap<String, Object>) jasonMap);
            }
            responseObject.setData(dataResponseJsonList);
            responseObject.setStatus(StatusState.OK);
            // The service block is attached only for the exact path "/" plus the service id. For
            // example, "/id/" still gets the resource list but no service object.
            if (pathInfo.contentEquals("/" + IDSSecEnforcerSensor.getInstance().getServiceId())) {
                responseObject.setService(sServiceObject);
            }
            requestResultHandler.set(responseObject);
        }
    }

    /**
     * Shared GET logic for the five resource maps: an element-less request returns the whole
     * collection, and an element request returns one object looked up by UUID.
     */
    private void handleDoGet(String element, Map<String, ? extends ViwiObject> elementMap,
                             ViwiRequestResultHandler requestResultHandler) {
        // A null or empty element means the whole collection, with null values dropped. An empty
        // map yields an empty list rather than an error.
        if (null == element || element.isEmpty()) {
            requestResultHandler.set(elementMap.values().stream().filter(Objects::nonNull).collect(Collectors.toList()));
        } else {
            // The element is treated as the map key (a UUID). An unknown key produces a 404
            // instead of an empty result.
            ViwiObject viwiObject = elementMap.get(element);
            if (null != viwiObject) {
                requestResultHandler.set(viwiObject);
            } else {
                // element not found
                mViwiServiceUtil.setResponseErrorMessage(404, "Element (UUID) not found" , requestResultHandler);
            }
        }

    }

    /**
     * Handles POST requests.
     * Not used.
     *
     * @param pathInfo     The request path as most appropriate representation
     *                     of the servlet name and the path info.
     * @param element      the element of the resource
     * @param parameterMap the parameters of the send data.
     * @param archiveEntry the JSON object send
     */
    @Override
    protected void doPost(final String pathInfo,
                          final String element, final Map<String, String[]> parameterMap, final Object archiveEntry, ViwiRequestResultHandler requestResultHandler) {
        // Every POST is refused with 403, whatever the path, element or body.
        mViwiServiceUtil.setResponseErrorMessage(403,POST_NOT_ALLOWED, requestResultHandler);
        Log.d(LOG_TAG, "doPost is not supported.");
    }

    /**
     * Handles PUT requests.
     * Not used.
     *
     * @param pathInfo     The request path as most appropriate representation
     *                     of the servlet name and the path info.
     * @param element      the element of the resource
     * @param parameterMap the parameters of the send data.
     * @param archiveEntry the JSON object send
     */
    @Override
    protected void doPut(final String pathInfo, final String element,
                         final Map<String, String[]> parameterMap, final Object archiveEntry, ViwiRequestResultHandler requestResultHandler) {
        // Every PUT is refused with 403, whatever the path, element or body.
        mViwiServiceUtil.setResponseErrorMessage(403,PUT_NOT_ALLOWED, requestResultHandler);
        Log.d(LOG_TAG, "doPut is not supported.");
    }

    /**
     * Handles DELETE requests.
     * Not used.
     *
     * @param pathInfo     The request path as most appropriate representation
     *                     of the servlet name and the path info.
     * @param element      the element of the resource
     * @param parameterMap the parameters of the send data.
     */
    @Override
    protected void doDelete(final String pathInfo, final String element,
                            final Map<String, String[]> parameterMap, ViwiRequestResultHandler requestResultHandler) {
        // Every DELETE is refused with 403, whatever the path or element.
        mViwiServiceUtil.setResponseErrorMessage(403,DELETE_NOT_ALLOWED, requestResultHandler);
        Log.d(LOG_TAG, "doDelete is not supported.");
    }

    /**
     * Handle of the Websocket subscription.
     *
     * @param eventUrl       The request url from subscription.
     * @param element        the element of the resource
     * @param parameterMap   The parameters of the send data.
     * @param requestResultHandler   Object store intermediate messages from the handler threads.
     */
    @Override
    protected void doSubscribe(final String eventUrl, final String element, final Map<String, String[]> parameterMap, ViwiRequestResultHandler requestResultHandler) {
        // The element is stored before the dispatch below, so it is recorded even if the
        // subscription then fails with a 404. Later pushes treat an empty value as a
        // whole-resource subscription and any other value as a single-element UUID.
        mSubscriptionUuid.set(element); //can be null or empty string
        Log.d(LOG_TAG, "doSubscribe: " + eventUrl);
        // Same substring dispatch order as doGet. Unlike doGet, an event URL that matches no
        // resource gets a 404 event error.
        if (eventUrl.contains(IDSSecEnforcerSensor.Resources.RESOURCE_AUTHENTICATION_ERROR_REPORTS.getResourceId())) {
            handleDoSubscribe(element, ViwiServiceIDSSecEnforcerSensorData.getInstance().getAuthenticationErrorsReportsMap(), requestResultHandler);
        } else if (eventUrl.contains(IDSSecEnforcerSensor.Resources.RESOURCE_AUTHORIZATION_ERROR_REPORTS.getResourceId())) {
            handleDoSubscribe(element, ViwiServiceIDSSecEnforcerSensorData.getInstance().getAuthorizationErrorsReportsMap(), requestResultHandler);
        } else if (eventUrl.contains(IDSSecEnforcerSensor.Resources.RESOURCE_INSTANCE_META_DATA.getResourceId())) {
            handleDoSubscribe(element, (Map) ViwiServiceIDSSecEnforcerSensorData.getInstance().getInstanceMetadataMap(), requestResultHandler);
        } else if (eventUrl.contains(IDSSecEnforcerSensor.Resources.RESOURCE_TRANSPORT_SECURITY_FAILURE_REPORTS.getResourceId())) {
            handleDoSubscribe(element, ViwiServiceIDSSecEnforcerSensorData.getInstance().getTransportSecurityFailureReportsMap(), requestResultHandler);
        } else if (eventUrl.contains(IDSSecEnforcerSensor.Resources.RESOURCE_VTTL_CHECK_ERRORS_REPORT.getResourceId())) {
            handleDoSubscribe(element, ViwiServiceIDSSecEnforcerSensorData.getInstance().getVttlCheckErrorsReportsMap(), requestResultHandler);
        } else {
            mViwiServiceUtil.setResponseEventErrorMessage(404, "Wrong event url: " + eventUrl, requestResultHandler);
        }
    }

    /**
     * On success this sends the current data as the initial reply, then registers as an observer
     * and bumps the shared subscriber count. An unknown UUID gets a 404, and in that case the
     * instance is neither registered nor counted.
     */
    private void handleDoSubscribe(String element, Map<String, ? extends ViwiObject> elementMap,
                                   ViwiRequestResultHandler requestResultHandler) {

        if (null == element || element.isEmpty()) {
            //no element in UUID
            requestResultHandler.set(elementMap.values().stream().filter(Objects::nonNull).collect(Collectors.toList()));
            // Registering happens after the initial data is set, so the subscriber receives the
            // snapshot before any change-driven pushes this instance sends.
            ViwiServiceIDSSecEnforcerSensorData.getInstance().addObserver(this);
            subscribeEvent();
        } else {
            //element in UUID
            ViwiObject viwiObject = elementMap.get(element);
            if (null != viwiObject) {
                requestResultHandler.set(viwiObject);
                ViwiServiceIDSSecEnforcerSensorData.getInstance().addObserver(this);
                subscribeEvent();
            } else {
                mViwiServiceUtil.setResponseEventErrorMessage(404, "Subscription uri invalid", requestResultHandler);
            }
        }

    }

    /**
     * Deleting the Websocket subscription.
     *
     * @param eventUrl     The request url from subscription.
     * @param element      The UUID element of the resource
     * @param parameterMap The parameters of the send data.
     */
    @Override
    protected void doUnsubscribe(final String eventUrl, final String element, final Map<String, String[]> parameterMap) {
        // Unsubscribing detaches this instance from the data singleton and decrements the shared
        // count. The count reaching zero publishes hasSubscribers=false.
        Log.d(LOG_TAG, "doUnsubscribe " + eventUrl + " " + element);
        // Resets to the empty string rather than null. sendOnDataChangeMessage treats the empty
        // string the same as an element-less subscription.
        mSubscriptionUuid.set("");
        ViwiServiceIDSSecEnforcerSensorData.getInstance().deleteObserver(this);
        unsubscribeEvent();
    }

    /**
     * Handler of the IDSSecEnforcerSensor service data update.
     *
     * @param o       Observable instance.
     * @param message that contain uuid, resource Changed and URI.
     */
    @Override
    public void update(final Observable o, final Object message) {
        // The message is expected to be a Map with the keys "uuid" (String), "changedMap"
        // (Boolean) and "uri" (String). Each key whose type matches is stored at once, even if
        // another key fails, but the timer starts only when all three match. For example,
        // {uuid:"a", changedMap:"yes", uri:"/x"} updates uuid and uri, leaves the flag unchanged,
        // and starts no timer.
        if (null != message) {
            boolean onChangeUpdate = true;
            // A non-Map message makes this unchecked cast throw ClassCastException.
            Map<String, Object> messageMap = (Map<String, Object>) message;
            //uuid
            Object uuidObject = messageMap.get("uuid");
            if (uuidObject instanceof String) {
                mChangedUuid.set((String) uuidObject);
            } else onChangeUpdate = false;
            //Map changed
            Object mapChangedObject = messageMap.get("changedMap");
            if (mapChangedObject instanceof Boolean) {
                mResourceChanged.set((Boolean) mapChangedObject);
            } else onChangeUpdate = false;
            //URI
            Object uriObject = messageMap.get("uri");
            if (uriObject instanceof String) {
                mChangedUri.set((String) uriObject);
            } else onChangeUpdate = false;

            if (onChangeUpdate) {
                Log.d(LOG_TAG, "Updated Object in IDS SecEnforcerSensor: uuid: " + mChangedUuid.get() +
                        " Resource Changed: " + mResourceChanged.get() + " URI: " + mChangedUri.get());
                // This is reached only once all three change fields have been stored from the same
                // message.
                startUpdateLimitTimer();
            }

        }
    }

    /**
     * Sends a Websocket message with the current data of the subscribed resource.
     *
     * @param eventUrl     The request url from subscription.
     * @param parameterMap The parameters of the send data.
     * @param periodicFlag A flag indicating whether messages should be delivered periodically.
     */
    @Override
    protected synchronized void sendOnDataChangeMessage(final String eventUrl,
                                                        final Map<String, String[]> parameterMap,
                                                        final Boolean periodicFlag, ViwiDataListener dataListener) {
        // The method is synchronized on the instance, so pushes for this subscription run one at a
        // time. With no listener, nothing is sent.
        if (dataListener == null) {
            Log.d(LOG_TAG, "SendOnDataChangeMessage (" + eventUrl + "): No dataListener");
            return;
        }

        // In this method the extracted fields filter is only logged; the update methods receive
        // the full eventUrl and parameterMap.
        String fieldsFilterElements = mViwiServiceUtil.getFieldFromEventUrl(eventUrl);
        Log.d(LOG_TAG, "SendOnDataChangeMessage (" + eventUrl + ") fields elemnts: " + fieldsFilterElements);
        // The periodic path pushes the current state whether or not anything changed, but only
        // once a subscription element has been recorded. An empty element sends the whole list; a
        // UUID sends that one element.
        if (periodicFlag && null != mSubscriptionUuid.get()) {
            if (eventUrl.contains(IDSSecEnforcerSensor.Resources.RESOURCE_AUTHENTICATION_ERROR_REPORTS.getResourceId())) {
                if (mSubscriptionUuid.get().isEmpty()) {
                    updateAllAuthenticationErrorsReports(eventUrl, parameterMap, dataListener);
                } else {
                    updateOneAuthenticationErrorsReports(eventUrl, parameterMap, dataListener);
                }
            } else if (eventUrl.contains(IDSSecEnforcerSensor.Resources.RESOURCE_AUTHORIZATION_ERROR_REPORTS.getResourceId())) {
                if (mSubscriptionUuid.get().isEmpty()) {
                    updateAllAuthorizationErrorsReports(eventUrl, parameterMap, dataListener);
                } else {
                    updateOneAuthorizationErrorsReports(eventUrl, parameterMap, dataListener);
                }
            } else if (eventUrl.contains(IDSSecEnforcerSensor.Resources.RESOURCE_INSTANCE_META_DATA.getResourceId())) {
                if (mSubscriptionUuid.get().isEmpty()) {
                    updateAllInstanceMetadata(eventUrl, parameterMap, dataListener);
                } else {
                    updateOneInstanceMetadata(eventUrl, parameterMap, dataListener);
                }
            } else if (eventUrl.contains(IDSSecEnforcerSensor.Resources.RESOURCE_TRANSPORT_SECURITY_FAILURE_REPORTS.getResourceId())) {
                if (mSubscriptionUuid.get().isEmpty()) {
                    updateAllTransportSecurityFailureReports(eventUrl, parameterMap, dataListener);
                } else {
                    updateOneTransportSecurityFailureReports(eventUrl, parameterMap, dataListener);
                }
            } else if (eventUrl.contains(IDSSecEnforcerSensor.Resources.RESOURCE_VTTL_CHECK_ERRORS_REPORT.getResourceId())) {
                if (mSubscriptionUuid.get().isEmpty()) {
                    updateAllVttlCheckErrorReport(eventUrl, parameterMap, dataListener);
                } else {
                    updateOneVttlCheckErrorReport(eventUrl, parameterMap, dataListener);
                }
            }
        } else {
            // The change-driven path stays silent unless the subscriber's event URL contains the
            // URI of the last change, so changes to other resources are skipped.
            if (!eventUrl.contains(mChangedUri.get())) {
                Log.d(LOG_TAG, "SendOnDataChangeMessage: No message due to URL mismatch");
                return; //no message
            }

            //send message
            if (eventUrl.contains(IDSSecEnforcerSensor.Resources.RESOURCE_AUTHENTICATION_ERROR_REPORTS.getResourceId())) {
                // A whole-resource subscriber gets the list only when changedMap was true.
                // Otherwise a push goes out only if the subscribed UUID equals the changed one.
                // Example: subscribed to "abc" and change uuid "abc" sends that element.
                // Subscribed to "" with changedMap false is compared with "abc" and sends nothing.
                if (mSubscriptionUuid.get().isEmpty() && mResourceChanged.get()) {
                    updateAllAuthenticationErrorsReports(eventUrl, parameterMap, dataListener);
                } else if (mSubscriptionUuid.get().contentEquals(mChangedUuid.get())) {
                    updateOneAuthenticationErrorsReports(eventUrl, parameterMap, dataListener);
                }
            } else if (eventUrl.contains(IDSSecEnforcerSensor.Resources.RESOURCE_AUTHORIZATION_ERROR_REPORTS.getResourceId())) {
                if (mSubscriptionUuid.get().isEmpty() && mResourceChanged.get()) {
                    updateAllAuthorizationErrorsReports(eventUrl, parameterMap, dataListener);
                } else if (mSubscriptionUuid.get().contentEquals(mChangedUuid.get())) {
                    updateOneAuthorizationErrorsReports(eventUrl, parameterMap, dataListener);
                }
            } else if (eventUrl.contains(IDSSecEnforcerSensor.Resources.RESOURCE_INSTANCE_META_DATA.getResourceId())) {
                if (mSubscriptionUuid.get().isEmpty() && mResourceChanged.get()) {
                    updateAllInstanceMetadata(eventUrl, parameterMap, dataListener);
                } else if (mSubscriptionUuid.get().contentEquals(mChangedUuid.get())) {
                    updateOneInstanceMetadata(eventUrl, parameterMap, dataListener);
                }
            } else if (eventUrl.contains(IDSSecEnforcerSensor.Resources.RESOURCE_TRANSPORT_SECURITY_FAILURE_REPORTS.getResourceId())) {
                if (mSubscriptionUuid.get().isEmpty() && mResourceChanged.get()) {
                    updateAllTransportSecurityFailureReports(eventUrl, parameterMap, dataListener);
                } else if (mSubscriptionUuid.get().contentEquals(mChangedUuid.get())) {
                    updateOneTransportSecurityFailureReports(eventUrl, parameterMap, dataListener);
                }
            } else if (eventUrl.contains(IDSSecEnforcerSensor.Resources.RESOURCE_VTTL_CHECK_ERRORS_REPORT.getResourceId())) {
                if (mSubscriptionUuid.get().isEmpty() && mResourceChanged.get()) {
                    updateAllVttlCheckErrorReport(eventUrl, parameterMap, dataListener);
                } else if (mSubscriptionUuid.get().contentEquals(mChangedUuid.get())) {
                    updateOneVttlCheckErrorReport(eventUrl, parameterMap, dataListener);
                }
            }
        }

    }

    /**
     * Collects the non-null values in the map's iteration order and fires the event even when the
     * list is empty, so subscribers also see a collection that has been cleared.
     */
    private void updateAllAuthenticationErrorsReports(final String eventUrl,
                                           final Map<String, String[]> parameterMap,
                                           final ViwiDataListener dataListener) {
        List<AuthenticationErrorsReportsObject> authenticationErrorsReportsObjectList = new ArrayList<>();
        ViwiServiceIDSSecEnforcerSensorData.getInstance().getAuthenticationErrorsReportsMap().entrySet().stream()
        .map(entry -> entry.getValue())
        .filter(authenticationErrorsReportsObject -> null != authenticationErrorsReportsObject)
        .forEachOrdered(authenticationErrorsReportsObject -> authenticationErrorsReportsObjectList.add(authenticationErrorsReportsObject));
        dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, authenticationErrorsReportsObjectList);
    }

    /**
     * Looks up the subscribed UUID at push time. A missing entry means the element was removed
     * after subscribing, which is reported as a 410 "Gone" event instead of a data message.
     */
    private void updateOneAuthenticationErrorsReports(final String eventUrl,
                                           final Map<String, String[]> parameterMap,
                                           final ViwiDataListener dataListener) {
        AuthenticationErrorsReportsObject authenticationErrorsReportsObject =
                ViwiServiceIDSSecEnforcerSensorData.getInstance().getAuthenticationErrorsReportsMap().get(mSubscriptionUuid.get());
        if (null != authenticationErrorsReportsObject) {
            dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, authenticationErrorsReportsObject);
        } else {
            //element had been deleted
            mViwiServiceUtil.setWebsocketEventErrorMessage(410, "Gone", eventUrl, parameterMap, dataListener);
        }
    }

    /**
     * Same full-list push as the authentication variant, applied to the authorization error
     * reports map.
     */
    private void updateAllAuthorizationErrorsReports(final String eventUrl,
                                            final Map<String, String[]> parameterMap,
                                            final ViwiDataListener dataListener) {

        List<AuthorizationErrorsReportsObject> authorizationErrorsReportsObjectList = new ArrayList<>();
        ViwiServiceIDSSecEnforcerSensorData.getInstance().getAuthorizationErrorsReportsMap().entrySet().stream()
        .map(entry -> entry.getValue())
        .filter(authorizationErrorsReportsObject -> null != authorizationErrorsReportsObject)
        .forEachOrdered(authorizationErrorsReportsObject -> authorizationErrorsReportsObjectList.add(authorizationErrorsReportsObject));
        dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, authorizationErrorsReportsObjectList);
    }

    /**
     * Single-element push for authorization reports. A UUID no longer present yields a 410 "Gone"
     * event.
     */
    private void updateOneAuthorizationErrorsReports(final String eventUrl,
                                           final Map<String, String[]> parameterMap,
                                           final ViwiDataListener dataListener) {
        AuthorizationErrorsReportsObject authorizationErrorsReportsObject =
                ViwiServiceIDSSecEnforcerSensorData.getInstance().getAuthorizationErrorsReportsMap().get(mSubscriptionUuid.get());
        if (null != authorizationErrorsReportsObject) {
            dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, authorizationErrorsReportsObject);
        } else {
            //element had been deleted
            mViwiServiceUtil.setWebsocketEventErrorMessage(410, "Gone", eventUrl, parameterMap, dataListener);
        }
    }

    /**
     * Full-list push of the instance metadata values, with null values dropped and an empty list
     * still sent.
     */
    private void updateAllInstanceMetadata(final String eventUrl,
                                                      final Map<String, String[]> parameterMap,
                                                      final ViwiDataListener dataListener) {
        List<InstanceMetadataObject> instanceMetadataObjectList = new ArrayList<>();
        ViwiServiceIDSSecEnforcerSensorData.getInstance().getInstanceMetadataMap().entrySet().stream()
        .map(entry -> entry.getValue())
        .filter(instanceMetadataObject -> null != instanceMetadataObject)
        .forEachOrdered(instanceMetadataObject -> instanceMetadataObjectList.add(instanceMetadataObject));
        dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, instanceMetadataObjectList);
    }

    /**
     * Single-element push for instance metadata. A UUID no longer present yields a 410 "Gone"
     * event.
     */
    private void updateOneInstanceMetadata(final String eventUrl,
                                                      final Map<String, String[]> parameterMap,
                                                      final ViwiDataListener dataListener) {
        InstanceMetadataObject instanceMetadataObject =
                ViwiServiceIDSSecEnforcerSensorData.getInstance().getInstanceMetadataMap().get(mSubscriptionUuid.get());
        if (null != instanceMetadataObject) {
            dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, instanceMetadataObject);
        } else {
            //element had been deleted
            mViwiServiceUtil.setWebsocketEventErrorMessage(410, "Gone", eventUrl, parameterMap, dataListener);
        }
    }

    /**
     * Full-list push of the VTTL check error reports. It is the only full-list variant that also
     * logs the list it sent.
     */
    private void updateAllVttlCheckErrorReport(final String eventUrl,
                                                    final Map<String, String[]> parameterMap,
                                                    final ViwiDataListener dataListener) {
        List<VttlCheckErrorsReportsObject> vttlCheckErrorsReportsObjectList = new ArrayList<>();
        ViwiServiceIDSSecEnforcerSensorData.getInstance().getVttlCheckErrorsReportsMap().entrySet().stream()
        .map(entry -> entry.getValue())
        .filter(vttlCheckErrorsReportsObject -> null != vttlCheckErrorsReportsObject)
        .forEachOrdered(vttlCheckErrorsReportsObject -> vttlCheckErrorsReportsObjectList.add(vttlCheckErrorsReportsObject));
        dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, vttlCheckErrorsReportsObjectList);
        Log.d(LOG_TAG, "get vttlCheckErrorsReportsObjectList " + vttlCheckErrorsReportsObjectList);
    }

    /**
     * Single-element push for VTTL check error reports. A UUID no longer present yields a 410
     * "Gone" event.
     */
    private void updateOneVttlCheckErrorReport(final String eventUrl,
                                                    final Map<String, String[]> parameterMap,
                                                    final ViwiDataListener dataListener) {
        VttlCheckErrorsReportsObject vttlCheckErrorsReportsObject =
                ViwiServiceIDSSecEnforcerSensorData.getInstance().getVttlCheckErrorsReportsMap().get(mSubscriptionUuid.get());
        if (null != vttlCheckErrorsReportsObject) {
            dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, vttlCheckErrorsReportsObject);
        } else {
            //element had been deleted
            mViwiServiceUtil.setWebsocketEventErrorMessage(410, "Gone", eventUrl, parameterMap, dataListener);
        }
    }

    /**
     * Full-list push of the transport security failure reports, with null values dropped.
     */
    private void updateAllTransportSecurityFailureReports(final String eventUrl,
                                               final Map<String, String[]> parameterMap,
                                               final ViwiDataListener dataListener) {
        List<TransportSecurityFailureReportsObject> transportSecurityFailureReportsObjectList = new ArrayList<>();
        ViwiServiceIDSSecEnforcerSensorData.getInstance().getTransportSecurityFailureReportsMap().entrySet().stream()
        .map(entry -> entry.getValue())
        .filter(transportSecurityFailureReportsObject -> null != transportSecurityFailureReportsObject)
        .forEachOrdered(transportSecurityFailureReportsObject -> transportSecurityFailureReportsObjectList.add(transportSecurityFailureReportsObject));
        dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, transportSecurityFailureReportsObjectList);
    }

    /**
     * Single-element push for transport security failure reports. A UUID no longer present yields
     * a 410 "Gone" event.
     */
    private void updateOneTransportSecurityFailureReports(final String eventUrl,
                                               final Map<String, String[]> parameterMap,
                                               final ViwiDataListener dataListener) {
        TransportSecurityFailureReportsObject transportSecurityFailureReportsObject =
                ViwiServiceIDSSecEnforcerSensorData.getInstance().getTransportSecurityFailureReportsMap().get(mSubscriptionUuid.get());
        if (null != transportSecurityFailureReportsObject) {
            dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, transportSecurityFailureReportsObject);
        } else {
        //element had been deleted
            mViwiServiceUtil.setWebsocketEventErrorMessage(410, "Gone", eventUrl, parameterMap, dataListener);
        }
    }

    /**
     * Static synchronized, so increments from every instance are serialized on the class. Only the
     * 0 to 1 step publishes true; for example, a second subscriber moves the count from 1 to 2 and
     * publishes nothing.
     */
    private static synchronized void subscribeEvent() {
        subscriberCount++;
        Log.d(LOG_TAG, "Subscriber count++: " + subscriberCount);
        if (subscriberCount == 1) {
            publishSubscriberStatus(true);
        }
    }

    /**
     * Publishes false only when the count lands exactly on 0. For example, 2 to 1 publishes
     * nothing, while 1 to 0 announces that there are no subscribers.
     */
    private static synchronized void unsubscribeEvent() {
        subscriberCount--;
        Log.d(LOG_TAG, "Subscriber count--: " + subscriberCount);
        if (subscriberCount == 0) {
            publishSubscriberStatus(false);
        }
    }

    /**
     * Runs while the caller holds the class lock, so status messages go out in the same order as
     * the counter changes. It relies on mMessenger having been set by a constructor.
     */
    private static void publishSubscriberStatus(boolean hasSubscribers) {
        SubscriberState state = new SubscriberState(IDSSecEnforcerSensor.getInstance().getServiceId(), hasSubscribers);
        Log.d(LOG_TAG, "Publishing new state: " + state);
        mMessenger.publish(
            SystemPubSubTopic.Viwi.SUBSCRIPTION_STATUS, state);
    }

    @Override
    public ServiceObject getServiceObject() {
        // Returns the shared static instance that every instance of this class also uses.
        return sServiceObject;
    }

    @Override
    public List<String> getResourceList() {
        // The double-brace initializer builds an anonymous ArrayList subclass, giving a fresh list
        // on each call. Its five ids come in a fixed order, unlike the hash-ordered service root
        // listing.
        return new ArrayList<String>() {{
            add(IDSSecEnforcerSensor.Resources.RESOURCE_AUTHENTICATION_ERROR_REPORTS.getResourceId());
            add(IDSSecEnforcerSensor.Resources.RESOURCE_AUTHORIZATION_ERROR_REPORTS.getResourceId());
            add(IDSSecEnforcerSensor.Resources.RESOURCE_INSTANCE_META_DATA.getResourceId());
            add(IDSSecEnforcerSensor.Resources.RESOURCE_TRANSPORT_SECURITY_FAILURE_REPORTS.getResourceId());
            add(IDSSecEnforcerSensor.Resources.RESOURCE_VTTL_CHECK_ERRORS_REPORT.getResourceId());
        }};
    }

    /**
     * Called from the static field initializer, so it runs once per class load. The common service
     * object gets a single-entry versions array holding the sensor's service version.
     */
    private static ServiceObject constructServiceObject() {
        ServiceObject serviceObject = constructCommonServiceObject(IDSSecEnforcerSensor.getInstance().getServiceId());
        serviceObject.setVersions(new String[]{IDSSecEnforcerSensor.getInstance().getServiceVersion()});
        return serviceObject;
    }
}
