package domain.javasystem.v1.models;

public class RccTime {

    private int mRccStatus;
    private String mRccTime;

    public int getRccStatus() {
        return mRccStatus;
    }

    public String getRccTime() {
        return mRccTime;
    }
}
