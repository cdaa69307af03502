/*
 * Connects pub/sub certificate requests to the ViWi certificate resource. A retrieve request is
 * answered from an in-memory map keyed by certificate id when possible. Otherwise a GET for that
 * id is sent, and its response is converted, cached and published on the retrieve-response topic.
 * A store request is converted to a CertificateObject and POSTed, and the created object's id goes
 * back as result metadata. A non-success HTTP code gives a failed pub/sub result carrying that
 * code; data notifications and subscriptions are only logged.
 */
package coreservices.viwi.client.handler.plugandcharge;

import coreservices.viwi.HttpStatusCodeHandlerViwi;
import coreservices.viwi.client.ViwiRequestMethod;
import coreservices.viwi.client.ViwiServiceClient;
import coreservices.viwi.client.handler.ViwiClientHandler;

import domain.vehicle.v2.converters.plugandcharge.CertificateConverter;
import domain.vehicle.v2.models.PubSubMsgModel;
import domain.vehicle.v2.models.plugandcharge.contentdeliverynetwork.Certificate;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import mitetec.os.Bundle;
import mitetec.util.Log;

import pubsub.PubSubTopic;
import pubsub.PubSubTopic.PlugAndCharge.Vehicle;

import viwi.cdn.v0_2_0.models.CertificateObject;
import viwi.common.v1_0.ViwiResource;
import viwi.common.v1_0.models.ViwiObject;

public class ViwiClientHandlerCdnCertificates extends ViwiClientHandler<CertificateObject>
{
    private static final String LOG_TAG = ViwiClientHandlerCdnCertificates.class.getSimpleName();

    private final ViwiServiceClient mViwiServiceClient;
    private final CertificateConverter mCertificateConverter = new CertificateConverter();
    /**
     * Filled only from successful GET responses, keyed by certificate id; nothing in this class
     * removes entries.
     */
    private Map<String, Certificate> mCertificatesCache = new HashMap<>();
    private HttpStatusCodeHandlerViwi mHttpStatusCodeHandlerViwi = new HttpStatusCodeHandlerViwi();

    public ViwiClientHandlerCdnCertificates()
    {
        super(Arrays.asList(
                ViwiResource.CSM_CERTIFICATE));

        mViwiServiceClient = mViwiServiceClientMap.get(ViwiResource.CSM_CERTIFICATE);
    }

    @Override
    protected void handleViwiDataReceived(ViwiResource resource, Set<String> uuids)
    {
        Log.e(LOG_TAG, "Received operation is not supported");
    }

    @Override
    protected void handleViwiDataDeleted(ViwiResource resource, Set<String> uuids)
    {
        Log.e(LOG_TAG, "Delete operation is not supported");
    }

    @Override
    protected void handleViwiResponse(ViwiRequestMethod method, ViwiResource resource, int tId, Set<? extends ViwiObject> data, int httpCode)
    {
        // A new empty bundle, so metadata from the original publish call is not carried into
        // responses sent from here.
        Bundle metaData = new Bundle();
        // Any code isSuccess rejects is reported as a failed result with that same code, whatever
        // the method.
        if(mHttpStatusCodeHandlerViwi.isSuccess(httpCode)){
            if(method == ViwiRequestMethod.POST){
                String uuid = getUuid(data);
                // On POST, only 201 sends a result; other success codes send nothing from this
                // branch.
                if(httpCode == HttpURLConnection.HTTP_CREATED) {
                    if(uuid != null) {
                        metaData.putString("#Meta#PostObjectReference", uuid);
                        notifyPubSubResult(tId, true, httpCode, metaData);
                    } else {
                        Log.w(LOG_TAG, "Uuid is null");
                        // Without an id, success is still reported, but with code 204 and empty
                        // metadata.
                        notifyPubSubResult(tId, true, HttpURLConnection.HTTP_NO_CONTENT, metaData);
                    }
                }
            } else if(method == ViwiRequestMethod.GET){
                // Starts as an empty Certificate, so a non-200 success publishes that empty model.
                // On 200, a failed conversion replaces it with null, and null is published.
                Certificate certificate = new Certificate();
                if(httpCode == HttpURLConnection.HTTP_OK){
                    certificate = convertToPubSubMsgModel(data);
                    if(certificate != null) {
                        mCertificatesCache.put(certificate.getCertificateId(), certificate);
                        Log.d(LOG_TAG, "Notifying after subscribe with certificate: " + certificate);
                    } else {
                        Log.w(LOG_TAG, "Certificate from Viwi is null");
                    }
                }
                notifyPubSub(Vehicle.RETRIEVE_CERTIFICATE_RESPONSE, certificate, metaData);
            }
        } else {
            Log.w(LOG_TAG, "HttpStatus error: " + httpCode);
            notifyPubSubResult(tId, false, httpCode, metaData);
        }
    }

    /**
     * Returns the conversion of the first CertificateObject in iteration order, warning when more
     * than one object arrived. It returns null for null or empty data or when none is a
     * CertificateObject.
     */
    private Certificate convertToPubSubMsgModel(Collection<? extends ViwiObject> data)
    {
        if (data != null && !data.isEmpty())
        {
            if(data.size() != 1) {
                Log.w(LOG_TAG, "There is more then one viwiObject in data.");
            }
            for (ViwiObject viwiObject : data){
                if (viwiObject instanceof CertificateObject) {
                    return mCertificateConverter.convertFromViwiModel((CertificateObject)viwiObject);
                }
            }
        }
        return null;
    }

    @Override
    protected void handlePubSubPublish(PubSubTopic topic, int tId, PubSubMsgModel model, Bundle metaData)
    {
        // Called first for every topic, before any branch is chosen.
        sendDelayedPubSubResult(tId);
        if(topic.equals(Vehicle.RETRIEVE_CERTIFICATE_REQUEST)) {
            // A model that is not a Certificate gets nothing beyond the delayed result.
            if(model instanceof Certificate) {
                Certificate certificateFromService = (Certificate) model;
                // A null certificate id answers with a failed 400 result and sends no request.
                if(mCertificatesCache != null && certificateFromService.getCertificateId() != null) {
                    // A cache hit publishes at once with the caller's metadata. A miss sends a GET
                    // under the same tId, and handleViwiResponse then publishes the answer.
                    if(mCertificatesCache.containsKey(certificateFromService.getCertificateId())) {
                        Certificate certificate = mCertificatesCache.get(certificateFromService.getCertificateId());
                        Log.d(LOG_TAG, "Notify after request with certificate from cache : " + certificate);
                        notifyPubSub(Vehicle.RETRIEVE_CERTIFICATE_RESPONSE, certificate, metaData);
                    } else {
                        Set<String> uuids = new HashSet<>();
                        uuids.add(certificateFromService.getCertificateId());
                        Log.d(LOG_TAG, "GET request with uuids certificates from service after request: " + uuids);
                        mViwiServiceClient.doRequest(ViwiRequestMethod.GET, ViwiResource.CSM_CERTIFICATE, tId, null, uuids, this);
                    }
                } else {
                    Log.w(LOG_TAG, "Id of requested certificate is null");
                    notifyPubSubResult(tId, false, HttpURLConnection.HTTP_BAD_REQUEST, metaData);
                }
            }
        } else if(topic.equals(Vehicle.STORE_CERTIFICATE)){
            if (model instanceof Certificate)
            {
                Set<ViwiObject> certificateObjects = convertCertificateModelOnViwiObject((Certificate) model);
                // POST carries the single converted object and no uuids; the outcome arrives
                // through handleViwiResponse.
                mViwiServiceClient.doRequest(ViwiRequestMethod.POST, ViwiResource.CSM_CERTIFICATE, tId, certificateObjects, null, this);
            }
        }
    }

    @Override
    protected void handlePubSubSubscribe(PubSubTopic topic, int tId, Bundle metaData)
    {
        Log.e(LOG_TAG, "Subscription is not supported");
    }

    @Override
    protected void handlePubSubUnSubscribe(PubSubTopic topic, int tId, Bundle metaData)
    {
        Log.e(LOG_TAG, "UnSubscription is not supported");
    }

    private Set<ViwiObject> convertCertificateModelOnViwiObject(Certificate model)
    {
        CertificateObject certificateObject = mCertificateConverter.convertFromPubSubModel(model);
        return Collections.singleton((ViwiObject)certificateObject);
    }

    /**
     * Keeps overwriting while iterating, so it returns the id of the last object reached. With one
     * object that is its id; null or empty data gives null.
     */
    private String getUuid(Set<? extends ViwiObject> data) {
        String uuid = null;
        if(data != null)
        {
            for (ViwiObject viwiObject : data)
            {
                uuid =  viwiObject.getId();
            }
        }
        return uuid;
    }
}
