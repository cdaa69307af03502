package domain.backend.atc.v1_0.models.commconfig;

public class VoiceConnectionParameter {
    private String mType;
    private String mValue;
    private String mChecksum;

    public String getType() {
        return mType;
    }

    public String getValue() {
        return mValue;
    }

    public String getChecksum() {
        return mChecksum;
    }
}
