package coreservices.voice;

import mitetec.os.IInterface;

/**
 * A voice call of a session.
 */
public interface IVoiceCall extends IInterface<IVoiceCall> {
    String DESCRIPTOR = "coreservices.voice.v3.IVoiceCall";

    int getId();

    int getPriority();

    void dial(String destinationAddress, int maxCallDuration) throws IllegalStateException;

    void terminate(int reason) throws IllegalStateException;

    boolean setListener(IVoiceCallListener listener);
}
