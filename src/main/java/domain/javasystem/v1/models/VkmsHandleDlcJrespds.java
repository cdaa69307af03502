package domain.javasystem.v1.models;

public class VkmsHandleDlcJrespds {

    private VkmsDataJ mDlcResp;

    public VkmsDataJ getDlcResp() {
        return mDlcResp;
    }
}
