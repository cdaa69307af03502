package domain.backend.mbb.v1.jsonconverter.coreservices.coreservicemanagement.clientcertificates.certificatevkms;

import coreservices.util.JsonConverter;

import domain.backend.mbb.v1.jsonconverter.ModelJsonMapper;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.clientcertificates.certificatevkms.DeviceRegisteredResponse;

import java.util.Map;

import mitetec.util.Log;

import org.eclipse.jetty.util.ajax.JSON;

/**
 * JSON form of the VKMS register and pairing response of the ATC backend:
 * {"certificateVkms": {"certificate": "<Base64>", "service": [{"serviceId": .., ..}]}}.
 */
public class DeviceRegisteredResponseJsonConverter implements JsonConverter {
    private static final String LOG_TAG = "DeviceRegisteredResponseJsonConverter";

    @Override
    public String toJsonString(Object object) {
        final Map<String, Object> map = toJsonMap(object);
        return null != map ? JSON.toString(map) : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object fromJsonString(String jsonString) {
        try {
            return fromJsonMap((Map<String, Object>) JSON.parse(jsonString));
        } catch (final RuntimeException ex) {
            Log.e(LOG_TAG, "could not parse " + jsonString, ex);
            return null;
        }
    }

    @Override
    public Map<String, Object> toJsonMap(Object object) {
        try {
            return ModelJsonMapper.toJsonMap(object);
        } catch (final IllegalAccessException | RuntimeException ex) {
            Log.e(LOG_TAG, "could not convert " + object, ex);
            return null;
        }
    }

    @Override
    public Object fromJsonMap(Map<String, Object> jsonMap) {
        try {
            return ModelJsonMapper.fromJsonMap(jsonMap, DeviceRegisteredResponse.class);
        } catch (final ReflectiveOperationException | RuntimeException ex) {
            Log.e(LOG_TAG, "could not convert " + jsonMap, ex);
            return null;
        }
    }
}
