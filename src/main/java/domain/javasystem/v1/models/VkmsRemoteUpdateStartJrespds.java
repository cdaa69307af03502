package domain.javasystem.v1.models;

public class VkmsRemoteUpdateStartJrespds {

    private VkmsDataJ mUpdateStartResp;

    public VkmsDataJ getUpdateStartResp() {
        return mUpdateStartResp;
    }
}
