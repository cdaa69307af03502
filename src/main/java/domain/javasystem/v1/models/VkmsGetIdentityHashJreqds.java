package domain.javasystem.v1.models;

public class VkmsGetIdentityHashJreqds {

    private byte[] mFazitChallenge;

    public VkmsGetIdentityHashJreqds() {
    }

    public VkmsGetIdentityHashJreqds(byte[] fazitChallenge) {
        mFazitChallenge = fazitChallenge;
    }
}
