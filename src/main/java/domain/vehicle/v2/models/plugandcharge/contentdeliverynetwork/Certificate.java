package domain.vehicle.v2.models.plugandcharge.contentdeliverynetwork;

import domain.vehicle.v2.models.PubSubMsgModel;

public class Certificate extends PubSubMsgModel {

    private String mCertificateId;

    public Certificate() {
    }

    public Certificate(String certificateId) {
        mCertificateId = certificateId;
    }

    public String getCertificateId() {
        return mCertificateId;
    }
}
