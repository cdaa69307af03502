/*
 * Same shape as the post message: a ViwiMessage plus a payload supplied to the constructor, with
 * only a getter.
 */
package coreservices.viwimessage;

public class ViwiMessagePut extends ViwiMessage {
    private String mPayload;

    public ViwiMessagePut(String payload) {
        mPayload = payload;
    }

    public String getPayload() {
        return mPayload;
    }
}
