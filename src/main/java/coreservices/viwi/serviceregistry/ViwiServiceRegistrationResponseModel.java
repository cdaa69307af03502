package coreservices.viwi.serviceregistry;

/**
 * The parts of a service registry's answer to a service registration: HTTP status, media type, content and
 * Location header.
 */
public class ViwiServiceRegistrationResponseModel {
    private Integer mStatus;
    private String mMediaType;
    private String mContent;
    private String mLocation;

    public Integer getStatus() {
        return mStatus;
    }

    public void setStatus(Integer status) {
        mStatus = status;
    }

    public String getMediaType() {
        return mMediaType;
    }

    public void setMediaType(String mediaType) {
        mMediaType = mediaType;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String location) {
        mLocation = location;
    }
}
