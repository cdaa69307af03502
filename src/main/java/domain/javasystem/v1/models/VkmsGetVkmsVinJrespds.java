package domain.javasystem.v1.models;

public class VkmsGetVkmsVinJrespds {

    private VkmsDataJ mVkmsVinResp;

    public VkmsDataJ getVkmsVinResp() {
        return mVkmsVinResp;
    }
}
