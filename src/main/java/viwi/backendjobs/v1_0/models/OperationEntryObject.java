package viwi.backendjobs.v1_0.models;

import viwi.common.v1_0.models.ViwiObject;

/**
 * ViWi OperationEntryObject (JSON model).
 */
public class OperationEntryObject extends ViwiObject {
    private String mServiceId;
    private String mServiceHostSystem;
    private PayloadFormat mPayloadFormat;
    private String mPayloadSchema;
    private Protocol mProtocol;

    public String getServiceId() {
        return mServiceId;
    }

    public void setServiceId(String serviceId) {
        mServiceId = serviceId;
    }

    public String getServiceHostSystem() {
        return mServiceHostSystem;
    }

    public void setServiceHostSystem(String serviceHostSystem) {
        mServiceHostSystem = serviceHostSystem;
    }

    public PayloadFormat getPayloadFormat() {
        return mPayloadFormat;
    }

    public void setPayloadFormat(PayloadFormat payloadFormat) {
        mPayloadFormat = payloadFormat;
    }

    public String getPayloadSchema() {
        return mPayloadSchema;
    }

    public void setPayloadSchema(String payloadSchema) {
        mPayloadSchema = payloadSchema;
    }

    public Protocol getProtocol() {
        return mProtocol;
    }

    public void setProtocol(Protocol protocol) {
        mProtocol = protocol;
    }
}
