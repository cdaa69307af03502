package domain.javasystem.v1.models;

public class ModemctrlDataCallStateIndds {

    private byte mPdpId;
    private int mStatus;
    private int mCause;
    private short mIpv4_1_Len;
    private byte[] mDns_ipv4_1;
    private short mIpv4_2_Len;
    private byte[] mDns_ipv4_2;
    private short mIpv6_1_Len;
    private byte[] mDns_ipv6_1;
    private short mIpv6_2_Len;
    private byte[] mDns_ipv6_2;

    public byte getPdpId() {
        return mPdpId;
    }

    public int getStatus() {
        return mStatus;
    }

    public int getCause() {
        return mCause;
    }

    public short getIpv4_1_Len() {
        return mIpv4_1_Len;
    }

    public byte[] getDns_ipv4_1() {
        return mDns_ipv4_1;
    }

    public short getIpv4_2_Len() {
        return mIpv4_2_Len;
    }

    public byte[] getDns_ipv4_2() {
        return mDns_ipv4_2;
    }

    public short getIpv6_1_Len() {
        return mIpv6_1_Len;
    }

    public byte[] getDns_ipv6_1() {
        return mDns_ipv6_1;
    }

    public short getIpv6_2_Len() {
        return mIpv6_2_Len;
    }

    public byte[] getDns_ipv6_2() {
        return mDns_ipv6_2;
    }
}
