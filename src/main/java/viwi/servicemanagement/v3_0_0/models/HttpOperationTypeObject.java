package viwi.servicemanagement.v3_0_0.models;

import viwi.common.v1_0.models.ViwiObject;

/**
 * ViWi HttpOperationTypeObject (JSON model).
 */
public class HttpOperationTypeObject extends ViwiObject {
    private String mUniformResourceLocator;
    private String[] mAllowedTargetHostsAndPorts;
    private AuthorizationLevel mAuthorizationLevel;
    private String mRequiredScopeOfAccessToken;
    private TlsClientKeyIdType mTlsClientKeyIdType;
    private Boolean mTlsServerCertificateRevocationCheck;
    private String[] mTlsServerHpkpHash;
    private TlsServerTimeTrustLevel mTlsServerTimeTrustLevel;
    private String mTlsServerTruststoreId;
    private VehicleIntegrationTlsMode mVehicleIntegrationTlsMode;

    public String getUniformResourceLocator() {
        return mUniformResourceLocator;
    }

    public void setUniformResourceLocator(String uniformResourceLocator) {
        mUniformResourceLocator = uniformResourceLocator;
    }

    public String[] getAllowedTargetHostsAndPorts() {
        return mAllowedTargetHostsAndPorts;
    }

    public void setAllowedTargetHostsAndPorts(String[] allowedTargetHostsAndPorts) {
        mAllowedTargetHostsAndPorts = allowedTargetHostsAndPorts;
    }

    public AuthorizationLevel getAuthorizationLevel() {
        return mAuthorizationLevel;
    }

    public void setAuthorizationLevel(AuthorizationLevel authorizationLevel) {
        mAuthorizationLevel = authorizationLevel;
    }

    public String getRequiredScopeOfAccessToken() {
        return mRequiredScopeOfAccessToken;
    }

    public void setRequiredScopeOfAccessToken(String requiredScopeOfAccessToken) {
        mRequiredScopeOfAccessToken = requiredScopeOfAccessToken;
    }

    public TlsClientKeyIdType getTlsClientKeyIdType() {
        return mTlsClientKeyIdType;
    }

    public void setTlsClientKeyIdType(TlsClientKeyIdType tlsClientKeyIdType) {
        mTlsClientKeyIdType = tlsClientKeyIdType;
    }

    public Boolean getTlsServerCertificateRevocationCheck() {
        return mTlsServerCertificateRevocationCheck;
    }

    public void setTlsServerCertificateRevocationCheck(Boolean tlsServerCertificateRevocationCheck) {
        mTlsServerCertificateRevocationCheck = tlsServerCertificateRevocationCheck;
    }

    public String[] getTlsServerHpkpHash() {
        return mTlsServerHpkpHash;
    }

    public void setTlsServerHpkpHash(String[] tlsServerHpkpHash) {
        mTlsServerHpkpHash = tlsServerHpkpHash;
    }

    public TlsServerTimeTrustLevel getTlsServerTimeTrustLevel() {
        return mTlsServerTimeTrustLevel;
    }

    public void setTlsServerTimeTrustLevel(TlsServerTimeTrustLevel tlsServerTimeTrustLevel) {
        mTlsServerTimeTrustLevel = tlsServerTimeTrustLevel;
    }

    public String getTlsServerTruststoreId() {
        return mTlsServerTruststoreId;
    }

    public void setTlsServerTruststoreId(String tlsServerTruststoreId) {
        mTlsServerTruststoreId = tlsServerTruststoreId;
    }

    public VehicleIntegrationTlsMode getVehicleIntegrationTlsMode() {
        return mVehicleIntegrationTlsMode;
    }

    public void setVehicleIntegrationTlsMode(VehicleIntegrationTlsMode vehicleIntegrationTlsMode) {
        mVehicleIntegrationTlsMode = vehicleIntegrationTlsMode;
    }
}
