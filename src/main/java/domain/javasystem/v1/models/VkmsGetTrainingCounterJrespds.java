package domain.javasystem.v1.models;

public class VkmsGetTrainingCounterJrespds {

    private VkmsDataJ mTrainingCounterResp;

    public VkmsDataJ getTrainingCounterResp() {
        return mTrainingCounterResp;
    }
}
