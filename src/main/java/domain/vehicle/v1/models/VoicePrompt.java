package domain.vehicle.v1.models;

public class VoicePrompt {

    private String mId;

    public void setId(String id) {
        mId = id;
    }
}
