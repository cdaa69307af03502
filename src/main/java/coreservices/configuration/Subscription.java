package coreservices.configuration;

import java.util.List;

/**
 * Subscription state of an online service.
 */
public interface Subscription {
    OnlineServiceId getOnlineServiceId();

    boolean isEnabled();

    List getLicenses();
}
