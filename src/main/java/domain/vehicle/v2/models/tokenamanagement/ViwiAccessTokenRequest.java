package domain.vehicle.v2.models.tokenamanagement;

import domain.vehicle.v2.models.PubSubMsgModel;

public class ViwiAccessTokenRequest extends PubSubMsgModel {

    private String mOperationId;

    public String getOperationId() {
        return mOperationId;
    }
}
