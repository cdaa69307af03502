package viwi.common.v1_0.models;

/**
 * ViWi DataEventObject (JSON model).
 */
public class DataEventObject {
    private TypeState mType;
    private String mEvent;
    private Object mData;
    private Object mPaging;
    private Long mTimestamp;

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

    public Object getData() {
        return mData;
    }

    public void setData(Object data) {
        mData = data;
    }

    public Object getPaging() {
        return mPaging;
    }

    public void setPaging(Object paging) {
        mPaging = paging;
    }

    public Long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(Long timestamp) {
        mTimestamp = timestamp;
    }
}
