package domain.javasystem.v1.models;

public class CaimanTruststoreContaineridRespds {

    private ContainerId mData;

    public ContainerId getData() {
        return mData;
    }
}
