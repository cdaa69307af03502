package domain.vehicle.v2.models.tokenamanagement;

import domain.vehicle.v2.models.PubSubMsgModel;

public class ViwiAccessToken extends PubSubMsgModel {

    private String mOperationId;
    private String mToken;
    private int mHttpCode;

    public ViwiAccessToken() {
    }

    public ViwiAccessToken(String operationId, String token, int httpCode) {
        mOperationId = operationId;
        mToken = token;
        mHttpCode = httpCode;
    }
}
