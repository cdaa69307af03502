package domain.vehicle.v1.models;

public class VoiceSessionControl {

    private int mId;
    private short mType;
    private boolean mAutoStart;
    private long mTimeout;

    public void setId(int id) {
        mId = id;
    }

    public void setType(short type) {
        mType = type;
    }

    public void setAutoStart(boolean autoStart) {
        mAutoStart = autoStart;
    }

    public void setTimeout(long timeout) {
        mTimeout = timeout;
    }
}
