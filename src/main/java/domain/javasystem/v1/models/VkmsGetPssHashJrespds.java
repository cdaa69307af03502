package domain.javasystem.v1.models;

public class VkmsGetPssHashJrespds {

    private VkmsDataJ mPssHashResp;

    public VkmsDataJ getPssHashResp() {
        return mPssHashResp;
    }
}
