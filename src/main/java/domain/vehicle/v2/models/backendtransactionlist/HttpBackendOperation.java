package domain.vehicle.v2.models.backendtransactionlist;

public class HttpBackendOperation extends BackendOperation {

    private String mUniformResourceLocator;
    private String mRequiredScopeOfAccessToken;
    private AuthorizationLevel mAuthorizationLevel;

    public HttpBackendOperation() {
    }

    public HttpBackendOperation(String operationId, String uniformResourceLocator,
            String requiredScopeOfAccessToken, AuthorizationLevel authorizationLevel) {
        super(operationId);
        mUniformResourceLocator = uniformResourceLocator;
        mRequiredScopeOfAccessToken = requiredScopeOfAccessToken;
        mAuthorizationLevel = authorizationLevel;
    }

    public String getUniformResourceLocator() {
        return mUniformResourceLocator;
    }

    public String getRequiredScopeOfAccessToken() {
        return mRequiredScopeOfAccessToken;
    }

    public AuthorizationLevel getAuthorizationLevel() {
        return mAuthorizationLevel;
    }
}
