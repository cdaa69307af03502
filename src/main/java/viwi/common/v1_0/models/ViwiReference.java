package viwi.common.v1_0.models;

import viwi.common.v1_0.ViwiResource;

/**
 * A reference from one ViWi element to another: the referenced element's id, name and uri, and the element
 * itself once it is known (then the reference is complete).
 *
 * @param <T> the model class of the referenced element
 */
public class ViwiReference<T extends ViwiObject> {
    private final Class<T> mDataClass;
    private T mData;
    private String mId;
    private String mName;
    private String mUri;

    /**
     * @param parent the element holding the reference (not kept)
     * @param data the referenced element, or null if not known yet
     * @param dataClass the model class of the referenced element
     */
    public ViwiReference(ViwiObject parent, T data, Class<T> dataClass) {
        mDataClass = dataClass;
        mData = data;
        if (data != null) {
            mId = data.getId();
            mName = data.getName();
            mUri = data.getUri();
        }
    }

    public T getData() {
        return mData;
    }

    public void setData(T data) {
        mData = data;
    }

    public boolean isComplete() {
        return mData != null;
    }

    /**
     * @return the resource of the referenced element
     */
    public ViwiResource getViwiResource() {
        return ViwiResource.getViwiResourceForModelClass(mDataClass);
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getUri() {
        return mUri;
    }

    public void setUri(String uri) {
        mUri = uri;
    }

    @Override
    public String toString() {
        return "ViwiReference[" + mId + ", " + mName + ", " + mUri + (mData != null ? ", complete" : "") + "]";
    }
}
