package coreservices.voice;

import mitetec.os.IInterface;

/**
 * A voice session; it owns the voice services, calls and prompts created in it.
 */
public interface IVoiceSession extends IInterface<IVoiceSession> {
    String DESCRIPTOR = "coreservices.voice.v3.IVoiceSession";

    int getId();

    int getType();

    boolean isAutoStart();

    void open(int maxSessionDuration);

    void close();

    IVoiceService newVoiceService() throws IllegalStateException;

    IVoiceCall newVoiceCall() throws IllegalStateException;

    IVoicePrompt newVoicePrompt(String voicePromptId) throws IllegalStateException;

    boolean setListener(IVoiceSessionListener listener);
}
