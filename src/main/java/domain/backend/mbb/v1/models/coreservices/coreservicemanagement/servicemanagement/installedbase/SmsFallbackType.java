package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase;

import domain.backend.mbb.v1.models.ModelObject;

import java.util.ArrayList;
import java.util.List;

public class SmsFallbackType extends ModelObject {
    private String mVersion;
    private String mSIMProfile;
    private KeyBaseType mKeyBase;
    private CipherAlgorithmType mCipherAlgorithm;
    private HashAlgorithmType mHashAlgorithm;
    private List<ExchangeAlgorithmType> mExchangeAlgorithm = new ArrayList<>();

    public String getVersion() {
        return mVersion;
    }

    public boolean hasVersion() {
        return null != mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    public String getSIMProfile() {
        return mSIMProfile;
    }

    public boolean hasSIMProfile() {
        return null != mSIMProfile;
    }

    public void setSIMProfile(String simProfile) {
        mSIMProfile = simProfile;
    }

    public KeyBaseType getKeyBase() {
        return mKeyBase;
    }

    public boolean hasKeyBase() {
        return null != mKeyBase;
    }

    public void setKeyBase(KeyBaseType keyBase) {
        mKeyBase = keyBase;
    }

    public CipherAlgorithmType getCipherAlgorithm() {
        return mCipherAlgorithm;
    }

    public boolean hasCipherAlgorithm() {
        return null != mCipherAlgorithm;
    }

    public void setCipherAlgorithm(CipherAlgorithmType cipherAlgorithm) {
        mCipherAlgorithm = cipherAlgorithm;
    }

    public HashAlgorithmType getHashAlgorithm() {
        return mHashAlgorithm;
    }

    public boolean hasHashAlgorithm() {
        return null != mHashAlgorithm;
    }

    public void setHashAlgorithm(HashAlgorithmType hashAlgorithm) {
        mHashAlgorithm = hashAlgorithm;
    }

    public List<ExchangeAlgorithmType> getExchangeAlgorithm() {
        return mExchangeAlgorithm;
    }

    public boolean hasExchangeAlgorithm() {
        return null != mExchangeAlgorithm && !mExchangeAlgorithm.isEmpty();
    }

    public void setExchangeAlgorithm(List<ExchangeAlgorithmType> exchangeAlgorithm) {
        mExchangeAlgorithm = exchangeAlgorithm;
    }
}
