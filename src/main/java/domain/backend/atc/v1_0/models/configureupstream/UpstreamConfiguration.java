package domain.backend.atc.v1_0.models.configureupstream;

public class UpstreamConfiguration {
    private String mUpstreamAddress;
    private String mLocalAddress;

    public void setUpstreamAddress(String upstreamAddress) {
        mUpstreamAddress = upstreamAddress;
    }

    public void setLocalAddress(String localAddress) {
        mLocalAddress = localAddress;
    }
}
