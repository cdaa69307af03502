package domain.backend.atc.v1_0.models.commconfig;

import java.util.ArrayList;
import java.util.List;

public class VoiceConnectionParameters {
    private String mServiceId;
    private List<VoiceConnectionParameter> mVoiceConnectionParameter = new ArrayList<>();

    public String getServiceId() {
        return mServiceId;
    }

    public List<VoiceConnectionParameter> getVoiceConnectionParameter() {
        return mVoiceConnectionParameter;
    }
}
