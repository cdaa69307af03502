package domain.javasystem.v1.models;

public class ModemctrlApnConfigSetReqds {

    private byte mPdpId;
    private byte[] mFqdn;
    private byte[] mUser;
    private byte[] mPasswd;
    private int mAuthMethod;
    private int mIpSupport;

    public void setPdpId(byte pdpId) {
        mPdpId = pdpId;
    }

    public void setFqdn(byte[] fqdn) {
        mFqdn = fqdn;
    }

    public void setUser(byte[] user) {
        mUser = user;
    }

    public void setPasswd(byte[] passwd) {
        mPasswd = passwd;
    }

    public void setAuthMethod(int authMethod) {
        mAuthMethod = authMethod;
    }

    public void setIpSupport(int ipSupport) {
        mIpSupport = ipSupport;
    }
}
