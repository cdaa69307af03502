package viwi.servicemanagement.v1_0.models;

import java.util.Map;

import viwi.common.v1_0.models.ViwiObject;

/**
 * ViWi OperationObject (JSON model).
 */
public class OperationObject extends ViwiObject {
    private String mOperationId;
    private String mInvocationUrl;
    private ExternalAuth mExternalAuth;
    private Map<String, Object> mAccessToken;

    public String getOperationId() {
        return mOperationId;
    }

    public void setOperationId(String operationId) {
        mOperationId = operationId;
    }

    public String getInvocationUrl() {
        return mInvocationUrl;
    }

    public void setInvocationUrl(String invocationUrl) {
        mInvocationUrl = invocationUrl;
    }

    public ExternalAuth getExternalAuth() {
        return mExternalAuth;
    }

    public void setExternalAuth(ExternalAuth externalAuth) {
        mExternalAuth = externalAuth;
    }

    public Map<String, Object> getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(Map<String, Object> accessToken) {
        mAccessToken = accessToken;
    }
}
