package domain.javasystem.v1.models;

public class CaimanTruststoreTimestampRespds {

    private RccTime mData;

    public RccTime getData() {
        return mData;
    }
}
