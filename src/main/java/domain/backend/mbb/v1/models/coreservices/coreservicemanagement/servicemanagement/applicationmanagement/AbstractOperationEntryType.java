package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.applicationmanagement;

import domain.backend.mbb.v1.models.ModelObject;

public abstract class AbstractOperationEntryType extends ModelObject {
    private String mId;
    private String mProtocol;
    private PayloadFormatType mPayloadFormat;
    private String mPayloadSchema;

    public String getId() {
        return mId;
    }

    public boolean hasId() {
        return null != mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getProtocol() {
        return mProtocol;
    }

    public boolean hasProtocol() {
        return null != mProtocol;
    }

    public void setProtocol(String protocol) {
        mProtocol = protocol;
    }

    public PayloadFormatType getPayloadFormat() {
        return mPayloadFormat;
    }

    public boolean hasPayloadFormat() {
        return null != mPayloadFormat;
    }

    public void setPayloadFormat(PayloadFormatType payloadFormat) {
        mPayloadFormat = payloadFormat;
    }

    public String getPayloadSchema() {
        return mPayloadSchema;
    }

    public boolean hasPayloadSchema() {
        return null != mPayloadSchema;
    }

    public void setPayloadSchema(String payloadSchema) {
        mPayloadSchema = payloadSchema;
    }
}
