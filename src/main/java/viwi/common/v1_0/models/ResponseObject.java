package viwi.common.v1_0.models;

/**
 * ViWi ResponseObject (JSON model).
 */
public class ResponseObject {
    private StatusState mStatus;
    private Integer mCode;
    private String mMessage;
    private Object mData;
    private ServiceObject mService;
    private Integer mTimestamp;

    public StatusState getStatus() {
        return mStatus;
    }

    public void setStatus(StatusState status) {
        mStatus = status;
    }

    public Integer getCode() {
        return mCode;
    }

    public void setCode(Integer code) {
        mCode = code;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public Object getData() {
        return mData;
    }

    public void setData(Object data) {
        mData = data;
    }

    public ServiceObject getService() {
        return mService;
    }

    public void setService(ServiceObject service) {
        mService = service;
    }

    public Integer getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(Integer timestamp) {
        mTimestamp = timestamp;
    }
}
