package domain.javasystem.v1.models;

public class CaimanChallenge {

    private boolean mValid;
    private short[] mData;

    public CaimanChallenge() {
    }

    public CaimanChallenge(boolean valid, short[] data) {
        mValid = valid;
        mData = data;
    }
}
