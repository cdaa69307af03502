package domain.backend.atc.v1_0.models.configureupstream;

import java.util.ArrayList;
import java.util.List;

public class ConfigureUpstreamRequest {
    private List<String> mUpstreamAddress = new ArrayList<>();

    public List<String> getUpstreamAddress() {
        return mUpstreamAddress;
    }
}
