package coreservices.voice;

import mitetec.os.IInterface;

/**
 * Interface of the voice service ("voiceService"): creates voice sessions.
 */
public interface IVoiceManager extends IInterface<IVoiceManager> {
    String DESCRIPTOR = "coreservices.voice.v3.IVoiceManager";

    IVoiceSession newVoiceSession(int type, boolean autoStart) throws IllegalStateException;
}
