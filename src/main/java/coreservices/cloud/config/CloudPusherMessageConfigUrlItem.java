/*
 * Pairs one message config item with an HttpOperation; both references are fixed at construction
 * and returned unchanged, with no null checks, so a null argument comes back as null.
 */
package coreservices.cloud.config;

import coreservices.models.HttpOperation;

public class CloudPusherMessageConfigUrlItem {

    private final HttpOperation mOperation;
    private final CloudPusherMessageConfigItem mMsgCongig;

    public CloudPusherMessageConfigUrlItem(final CloudPusherMessageConfigItem configItem, final HttpOperation httpOperation) {
        mMsgCongig = configItem;
        mOperation = httpOperation;
    }

    public HttpOperation getHttpOperation() {
        return mOperation;
    }

    public CloudPusherMessageConfigItem getMsgConfig() {
        return mMsgCongig;
    }
}
