package domain.backend.atc.v1_0.models.commconfig;

import java.util.ArrayList;
import java.util.List;

public class NetworkOperators {
    private String mMnoName;
    private String mMnoMccMnc;
    private List<APNs> mApns = new ArrayList<>();
    private List<VoiceConnectionParameters> mVoiceConnectionParameterSet = new ArrayList<>();

    public String getMnoName() {
        return mMnoName;
    }

    public String getMnoMccMnc() {
        return mMnoMccMnc;
    }

    public List<APNs> getApns() {
        return mApns;
    }

    public List<VoiceConnectionParameters> getVoiceConnectionParameterSet() {
        return mVoiceConnectionParameterSet;
    }
}
