/*
 * Adapts the generic service client to the registry's HTTP endpoint. Requests ask for JSON, and
 * redirects are turned off when the client is built. Endpoint URLs are built from the registry's
 * base URL plus a service name, a registration uuid or a GET size-limit query. After a publish,
 * the created id is taken from a response model holding the status, media type, body and Location
 * header.
 */
package coreservices.viwi.serviceregistry;

import coreservices.viwi.ViwiServiceRegister;
import coreservices.viwi.client.ViwiRequestMethod;
import coreservices.viwi.client.ViwiServiceClient;

import java.util.Map;

import mitetec.os.Looper;
import mitetec.util.Log;

import org.eclipse.jetty.client.api.ContentResponse;

import viwi.ViwiServiceDefinition;
import viwi.common.v1_0.ViwiResource;
import viwi.common.v1_0.models.ViwiObject;

/**
 * Http Client for service registration/un-registration.
 */
public class ViwiServiceRegistryClient extends ViwiServiceClient {

    private static final String LOG_TAG = ViwiServiceRegistryClient.class.getSimpleName();
    private static final String APPLICATION_JSON = "application/json";

    ViwiServiceRegistryClient(ViwiServiceDefinition viwiServiceDefinition, Looper looper) {
        super(viwiServiceDefinition, looper);
        // With redirects off, a 3xx reply comes back as it is, so its status and Location header
        // reach the response model instead of being followed.
        setFollowRedirect(false);
    }

    /**
     * Sets What happens when a redirect (3xx status code) is encountered
     * @param shouldRedirect If to redirect requests for a response with status 3xx
     */
    private void setFollowRedirect(boolean shouldRedirect) {
        // If the inherited HTTP client is null, nothing is set and Jetty's default redirect
        // behaviour stays.
        if (null != mHttpClient) {
            mHttpClient.setFollowRedirects(shouldRedirect);
        }
    }

    @Override
    protected String getAcceptFieldValueForHeaderOfHttpRequest() {
        return APPLICATION_JSON;
    }

    @Override
    protected String getCreatedElementIdFromContentResponse(ContentResponse contentResponse, ViwiObject viwiObjectForPublish) {
        // A null response still gives an empty model rather than null, so the id lookup always
        // receives a model.
        ViwiServiceRegistrationResponseModel responseModel = getResponseModelFromContentResponse(contentResponse);
        return ViwiServiceRegister.getServiceReqistrationId(responseModel, viwiObjectForPublish.getName());
    }

    @Override
    protected void prepareViwiObjectForPublish(ViwiObject viwiObjectForPublish) {
    }

    /**
     * The checks run in order: a ViwiObject wins over a uuid, and a uuid wins over the GET query.
     * For example, base "base/" with an object named "media" gives "base/media/". A non-GET call
     * with neither object nor uuid gets the base URL alone.
     */
    @Override
    protected String getEndPointUrl(ViwiRequestMethod method, ViwiResource resource, String uuid, ViwiObject viwiObject,
                                    Map<String, String> urlParametersMap) {

        StringBuilder urlEndPointBuilder = new StringBuilder();

        urlEndPointBuilder.append(mServiceUrl.getHttpUrl());
        if (viwiObject != null) {
            urlEndPointBuilder.append(viwiObject.getName()).append("/");

        } else if (uuid != null) {
            urlEndPointBuilder.append(uuid).append("/");

        } else if (ViwiRequestMethod.GET == method) {
            urlEndPointBuilder.append("?");
            // Whatever getResponseSizeLimit() returns is appended directly after "?" and becomes
            // the whole query string.
            urlEndPointBuilder.append(getResponseSizeLimit());
        }

        return urlEndPointBuilder.toString();
    }

    private ViwiServiceRegistrationResponseModel getResponseModelFromContentResponse(ContentResponse content) {
        ViwiServiceRegistrationResponseModel responseModel = new ViwiServiceRegistrationResponseModel();
        if (null != content) {
            responseModel.setStatus(content.getStatus());
            responseModel.setMediaType(content.getMediaType());
            responseModel.setContent(content.getContentAsString());
            // Jetty returns null when the header is absent, so the location stays null.
            responseModel.setLocation(content.getHeaders().get("Location"));
        } else {
            Log.d(LOG_TAG, "Empty ResponseModel object was created because ContentResponse object was null");
        }

        return responseModel;
    }
}
