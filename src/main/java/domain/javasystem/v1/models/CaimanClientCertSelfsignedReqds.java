package domain.javasystem.v1.models;

public class CaimanClientCertSelfsignedReqds {

    private CaimanClientCert mClientCert;

    public CaimanClientCertSelfsignedReqds() {
    }

    public CaimanClientCertSelfsignedReqds(CaimanClientCert clientCert) {
        mClientCert = clientCert;
    }
}
