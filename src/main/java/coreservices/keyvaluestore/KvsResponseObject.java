package coreservices.keyvaluestore;

/**
 * Response of the key value store to a ViWi client request (code, status, message and data).
 */
public class KvsResponseObject {
    private Integer mCode;
    private Object mData;
    private String mMessage;
    private String mStatus;
    private String mTimestamp;

    public Integer getCode() {
        return mCode;
    }

    public void setCode(Integer code) {
        mCode = code;
    }

    public Object getData() {
        return mData;
    }

    public void setData(Object data) {
        mData = data;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public String getTimestamp() {
        return mTimestamp;
    }
}
