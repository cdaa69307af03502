package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype;

import domain.backend.mbb.v1.models.ModelObject;

public class BrokerType extends ModelObject {
    private String mId;
    private String mUrl;
    private String mUserName;
    private Long mKeepAlive;
    private Boolean mCleanSession;

    public String getId() {
        return mId;
    }

    public boolean hasId() {
        return null != mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getUrl() {
        return mUrl;
    }

    public boolean hasUrl() {
        return null != mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getUserName() {
        return mUserName;
    }

    public boolean hasUserName() {
        return null != mUserName;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }

    public long getKeepAlive() {
        return null != mKeepAlive ? mKeepAlive : 0L;
    }

    public boolean hasKeepAlive() {
        return null != mKeepAlive;
    }

    public void setKeepAlive(long keepAlive) {
        mKeepAlive = keepAlive;
    }

    public boolean getCleanSession() {
        return null != mCleanSession && mCleanSession;
    }

    public boolean hasCleanSession() {
        return null != mCleanSession;
    }

    public void setCleanSession(boolean cleanSession) {
        mCleanSession = cleanSession;
    }
}
