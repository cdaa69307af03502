/*
 * Carries the settings for one HTTP call: the URL, fixed at construction, plus a scope, operation
 * id, ITokenService auth type, ExtAuthEnum value and access point. The one-argument constructor
 * leaves the other five fields null for the setters to fill in later, while the six-argument
 * constructor sets them all at once.
 */
package coreservices.models;

import coreservices.configuration.type.ExtAuthEnum;
import coreservices.token.ITokenService;

/**
 * This is the class which contains the parameters required for HTTP operations handling
 */

public class HttpOperation {

    /**
     * The URL is the only field no setter can change.
     */
    private final String mUrl;
    private String mScope;
    private String mOperationId;
    private ITokenService.AuthType mAuthType;
    private ExtAuthEnum mExtAuth;
    private String mAccessPoint;

    /**
     * Constructor for injection of the parameters for the HTTP operation
     *
     * @param url the url of the HTTP operation
     */
    public HttpOperation(final String url) {
        mUrl = url;
    }

    public HttpOperation(final String url, final String scope, final String operationId,
                         final ITokenService.AuthType authType, final ExtAuthEnum extAuth, final String accessPoint) {
        mUrl = url;
        mScope = scope;
        mOperationId = operationId;
        mAuthType = authType;
        mExtAuth = extAuth;
        mAccessPoint = accessPoint;
    }

    public void setScope(final String scope) {
        mScope = scope;
    }

    public void setAuthType(final ITokenService.AuthType authType) {
        mAuthType = authType;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getScope() {
        return mScope;
    }

    public ITokenService.AuthType getAuthType() {
        return mAuthType;
    }

    public String getOperationId() {
        return mOperationId;
    }

    public String getAccessPoint() {
        return mAccessPoint;
    }

    public void setOperationId(final String operationId) {
        mOperationId = operationId;
    }

    public ExtAuthEnum getExtAuth() {
        return mExtAuth;
    }

    public void setExtAuth(final ExtAuthEnum extAuth) {
        mExtAuth = extAuth;
    }

    public void setAccessPoint(final String accessPoint) {
        mAccessPoint = accessPoint;
    }

    @Override
    public String toString() {
        // Builds a one-line summary for logs; the access point is left out, while every other
        // field appears, null ones as the text null.
        return "Url=" + mUrl + ", Scope=" + mScope + ", OperationId=" + mOperationId + ", AuthType=" + mAuthType + ", ExtAuth=" + mExtAuth;
    }

}
