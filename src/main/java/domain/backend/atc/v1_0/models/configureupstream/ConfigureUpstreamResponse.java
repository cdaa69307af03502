package domain.backend.atc.v1_0.models.configureupstream;

import java.util.ArrayList;
import java.util.List;

public class ConfigureUpstreamResponse {
    private List<UpstreamConfiguration> mUpstreamConfiguration = new ArrayList<>();

    public void setUpstreamConfiguration(List<UpstreamConfiguration> upstreamConfiguration) {
        mUpstreamConfiguration = upstreamConfiguration;
    }
}
