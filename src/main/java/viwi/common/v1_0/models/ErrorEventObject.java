package viwi.common.v1_0.models;

/**
 * ViWi ErrorEventObject (JSON model).
 */
public class ErrorEventObject {
    private TypeState mType;
    private String mEvent;
    private Integer mCode;
    private String mMessage;
    private Object mData;

    public TypeState getType() {
        return mType;
    }

    public void setType(TypeState type) {
        mType = type;
    }

    public String getEvent() {
        return mEvent;
    }

    public void setEvent(String event) {
        mEvent = event;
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
}
