package domain.vehicle.v2.converters.plugandcharge;

import domain.vehicle.v2.models.plugandcharge.contentdeliverynetwork.Certificate;

import viwi.cdn.v0_2_0.models.CertificateObject;

/**
 * Maps a certificate of the content delivery network; the certificate id is the ViWi id.
 */
public class CertificateConverter {

    public Certificate convertFromViwiModel(CertificateObject object) {
        return (object != null) ? new Certificate(object.getId()) : null;
    }

    public CertificateObject convertFromPubSubModel(Certificate certificate) {
        if (certificate == null) {
            return null;
        }
        CertificateObject object = new CertificateObject();
        object.setId(certificate.getCertificateId());
        return object;
    }
}
