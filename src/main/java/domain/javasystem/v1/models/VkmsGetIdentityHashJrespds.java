package domain.javasystem.v1.models;

public class VkmsGetIdentityHashJrespds {

    private VkmsDataJ mIdentityHashResp;

    public VkmsDataJ getIdentityHashResp() {
        return mIdentityHashResp;
    }
}
