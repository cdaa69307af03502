package coreservices.viwi.serviceregistry;

import coreservices.viwi.ViwiServiceRegister;

import java.util.function.Function;

import mitetec.util.Pair;

import org.eclipse.jetty.client.api.Result;
import org.eclipse.jetty.client.util.BufferingResponseListener;

/**
 * Buffers the registration response body, builds a response model from it, and passes the service
 * name and the derived id to the completion callback.
 */
public class ViwiServiceRegisterResponseListener extends BufferingResponseListener
{
    private final String mServiceName;
    private final Function<Pair<String, String>, Void> mComplteteDone;

    public ViwiServiceRegisterResponseListener(String serviceName, Function<Pair<String, String>, Void> completeDone) {
        this.mServiceName = serviceName;
        this.mComplteteDone = completeDone;
    }

    @Override
    public void onComplete(Result result) {
        ViwiServiceRegistrationResponseModel model = new ViwiServiceRegistrationResponseModel();

        // The response may be missing, in which case no status is set.
        model.setStatus(null != result.getResponse() ? result.getResponse().getStatus() : null);

        model.setMediaType(getMediaType());
        model.setContent(getContentAsString());
        // With no response or no headers, the location stays null, as the status does.
        model.setLocation(null != result.getResponse() && null != result.getResponse().getHeaders() ?
                result.getResponse().getHeaders().get("Location") : null);

        String uuid = ViwiServiceRegister.getServiceReqistrationId(model, mServiceName);

        // Executes callback function after getting a registration response.
        executeCallBack(uuid);
    }

    /**
     * Executes callback function after getting a registration response.
     * @param uuid The UUID field of the extracted Viwi-Service from the registration response.
     */
    private void executeCallBack(String uuid) {
        // The callback may be null; the id is then derived but not passed on.
        if (null != mComplteteDone) {
            mComplteteDone.apply(new Pair<>(mServiceName, uuid));
        }
    }
}
