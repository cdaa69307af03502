package coreservices.voice;

import mitetec.os.IInterface;

/**
 * A voice service of a session (acquires the audio/telephony resources of the given service types).
 */
public interface IVoiceService extends IInterface<IVoiceService> {
    String DESCRIPTOR = "coreservices.voice.v3.IVoiceService";

    void acquire(int serviceTypes) throws IllegalStateException;

    void release() throws IllegalStateException;

    void setState(int state, int transmissionState);

    int getState();

    void setActionResult(int result);

    boolean setListener(IVoiceServiceListener listener);

    void revoke();
}
