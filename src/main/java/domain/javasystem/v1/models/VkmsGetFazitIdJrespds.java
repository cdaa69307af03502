package domain.javasystem.v1.models;

public class VkmsGetFazitIdJrespds {

    private VkmsDataJ mFazitIdResp;

    public VkmsDataJ getFazitIdResp() {
        return mFazitIdResp;
    }
}
