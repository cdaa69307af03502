package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.authenticationmethods;

import domain.backend.mbb.v1.models.ModelObject;

public class RealmsType extends ModelObject {
    private AudiT0Realm mAudiT0Realm;
    private AudiT1Realm mAudiT1Realm;
    private AudiT11Realm mAudiT11Realm;
    private AudiT21Realm mAudiT21Realm;
    private AudiT22Realm mAudiT22Realm;
    private T1CAIRealm mT1CAIRealm;
    private T1VKMSRealm mT1VKMSRealm;
    private T11CAIRealm mT11CAIRealm;

    public AudiT0Realm getAudiT0Realm() {
        return mAudiT0Realm;
    }

    public boolean hasAudiT0Realm() {
        return null != mAudiT0Realm;
    }

    public void setAudiT0Realm(AudiT0Realm audiT0Realm) {
        mAudiT0Realm = audiT0Realm;
    }

    public AudiT1Realm getAudiT1Realm() {
        return mAudiT1Realm;
    }

    public boolean hasAudiT1Realm() {
        return null != mAudiT1Realm;
    }

    public void setAudiT1Realm(AudiT1Realm audiT1Realm) {
        mAudiT1Realm = audiT1Realm;
    }

    public AudiT11Realm getAudiT11Realm() {
        return mAudiT11Realm;
    }

    public boolean hasAudiT11Realm() {
        return null != mAudiT11Realm;
    }

    public void setAudiT11Realm(AudiT11Realm audiT11Realm) {
        mAudiT11Realm = audiT11Realm;
    }

    public AudiT21Realm getAudiT21Realm() {
        return mAudiT21Realm;
    }

    public boolean hasAudiT21Realm() {
        return null != mAudiT21Realm;
    }

    public void setAudiT21Realm(AudiT21Realm audiT21Realm) {
        mAudiT21Realm = audiT21Realm;
    }

    public AudiT22Realm getAudiT22Realm() {
        return mAudiT22Realm;
    }

    public boolean hasAudiT22Realm() {
        return null != mAudiT22Realm;
    }

    public void setAudiT22Realm(AudiT22Realm audiT22Realm) {
        mAudiT22Realm = audiT22Realm;
    }

    public T1CAIRealm getT1CAIRealm() {
        return mT1CAIRealm;
    }

    public boolean hasT1CAIRealm() {
        return null != mT1CAIRealm;
    }

    public void setT1CAIRealm(T1CAIRealm t1caiRealm) {
        mT1CAIRealm = t1caiRealm;
    }

    public T1VKMSRealm getT1VKMSRealm() {
        return mT1VKMSRealm;
    }

    public boolean hasT1VKMSRealm() {
        return null != mT1VKMSRealm;
    }

    public void setT1VKMSRealm(T1VKMSRealm t1vkmsRealm) {
        mT1VKMSRealm = t1vkmsRealm;
    }

    public T11CAIRealm getT11CAIRealm() {
        return mT11CAIRealm;
    }

    public boolean hasT11CAIRealm() {
        return null != mT11CAIRealm;
    }

    public void setT11CAIRealm(T11CAIRealm t11caiRealm) {
        mT11CAIRealm = t11caiRealm;
    }
}
