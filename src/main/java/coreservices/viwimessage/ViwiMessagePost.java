/*
 * A ViwiMessage plus a payload string that is fixed at construction and has only a getter.
 */
package coreservices.viwimessage;

public class ViwiMessagePost extends ViwiMessage {
    private String mPayload;

    public ViwiMessagePost(String payload) {
        mPayload = payload;
    }

    public String getPayload() {
        return mPayload;
    }
}
