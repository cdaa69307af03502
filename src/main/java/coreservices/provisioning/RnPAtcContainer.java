/*
 * Mutable holder that pairs a device-registered response with an AMP configuration string.
 * setObjParameters sets both values together, and the getters return them as stored, or null
 * before any call.
 */
package coreservices.provisioning;

import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.clientcertificates.certificatevkms.DeviceRegisteredResponse;

public class RnPAtcContainer {

    private DeviceRegisteredResponse response;
    private String ampConfig;

    public DeviceRegisteredResponse getResponse(){
        return this.response;

    }

    public String getAmpConfig() {
        return this.ampConfig;
    }

    public void setObjParameters(DeviceRegisteredResponse response, String ampConfig) {
        this.ampConfig = ampConfig;
        this.response = response;
    }


}
