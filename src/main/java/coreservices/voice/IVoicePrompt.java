package coreservices.voice;

import mitetec.os.IInterface;

/**
 * A voice prompt of a session.
 */
public interface IVoicePrompt extends IInterface<IVoicePrompt> {
    String DESCRIPTOR = "coreservices.voice.v3.IVoicePrompt";

    int getId();

    int getPriority();

    void play() throws IllegalStateException;

    void terminate(int reason) throws IllegalStateException;

    boolean setListener(IVoicePromptListener listener);
}
