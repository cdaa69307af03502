package mitetec.telephony;

import java.util.Objects;

/**
 * Parameters of a mobile network access point (APN) or the name and MCC/MNC of a network operator.
 */
public class MobileNetworkParameterSet {

    /**
     * Packet data profile of the modem an APN is configured for.
     */
    public enum PdpId {
        PDP_GREY_SERVICES(0),
        PDP_COLORED_SERVICES(1),
        PDP_INVALID(255);

        private final int mValue;

        PdpId(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * IP protocol of a packet data connection.
     */
    public enum PdpType {
        IPPROTO_IPV4(0),
        IPPROTO_IPV6(1),
        IPPROTO_IPV4_IPV6(2);

        private final int mValue;

        PdpType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Authentication method of an APN.
     */
    public enum AuthType {
        AUTH_PAP(1),
        AUTH_CHAP(2),
        AUTH_PAP_OR_CHAP(3);

        private final int mValue;

        AuthType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    private String mName;
    private String mMccMnc;
    private String mApn;
    private String mUsername;
    private String mPassword;
    private PdpId mPdpId;
    private PdpType mPdpType = PdpType.IPPROTO_IPV4_IPV6;
    private AuthType mAuthType = AuthType.AUTH_PAP_OR_CHAP;

    public MobileNetworkParameterSet() {
    }

    public MobileNetworkParameterSet(PdpId pdpId) {
        mPdpId = pdpId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getMccMnc() {
        return mMccMnc;
    }

    public void setMccMnc(String mccMnc) {
        mMccMnc = mccMnc;
    }

    public boolean hasMccMnc() {
        return mMccMnc != null && !mMccMnc.isEmpty();
    }

    public String getApn() {
        return mApn;
    }

    public void setApn(String apn) {
        mApn = apn;
    }

    public boolean hasApn() {
        return mApn != null && !mApn.isEmpty();
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public boolean hasUsername() {
        return mUsername != null && !mUsername.isEmpty();
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public boolean hasPassword() {
        return mPassword != null && !mPassword.isEmpty();
    }

    public PdpId getPdpId() {
        return mPdpId;
    }

    public void setPdpId(PdpId pdpId) {
        mPdpId = pdpId;
    }

    public PdpType getPdpType() {
        return mPdpType;
    }

    public void setPdpType(PdpType pdpType) {
        mPdpType = pdpType;
    }

    public AuthType getAuthType() {
        return mAuthType;
    }

    public void setAuthType(AuthType authType) {
        mAuthType = authType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MobileNetworkParameterSet)) {
            return false;
        }
        MobileNetworkParameterSet that = (MobileNetworkParameterSet) o;
        return Objects.equals(mName, that.mName) && Objects.equals(mMccMnc, that.mMccMnc)
                && Objects.equals(mApn, that.mApn) && Objects.equals(mUsername, that.mUsername)
                && Objects.equals(mPassword, that.mPassword) && mPdpId == that.mPdpId
                && mPdpType == that.mPdpType && mAuthType == that.mAuthType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mName, mMccMnc, mApn, mUsername, mPassword, mPdpId, mPdpType, mAuthType);
    }

    @Override
    public String toString() {
        return "MobileNetworkParameterSet{" + mPdpId + ", name=" + mName + ", mccMnc=" + mMccMnc + ", apn=" + mApn
                + ", user=" + mUsername + ", pdpType=" + mPdpType + ", authType=" + mAuthType + '}';
    }
}
