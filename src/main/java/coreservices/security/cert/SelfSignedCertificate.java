package coreservices.security.cert;

import java.security.cert.X509Certificate;

/**
 * A self-signed certificate created by the {@link CAICertificateGenerator}.
 */
public class SelfSignedCertificate {
    private final X509Certificate mCertificate;

    public SelfSignedCertificate(X509Certificate certificate) {
        mCertificate = certificate;
    }

    public X509Certificate getCertificate() {
        return mCertificate;
    }
}
