package domain.javasystem.v1.models;

public class VkmsHandleDlcJreqds {

    private VkmsDataJ mDlcReq;

    public void setDlcReq(VkmsDataJ dlcReq) {
        mDlcReq = dlcReq;
    }
}
