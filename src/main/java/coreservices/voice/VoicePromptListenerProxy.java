/*
 * Relays prompt-listener callbacks to a wrapped IVoicePromptListener through InterfaceProxy. Each
 * callback wraps its prompt and its state or reason in a ProxyMsg that calls the same method on
 * mImplementation, then hands it to callInterfaceImpl, with no return value.
 */
package coreservices.voice;

import mitetec.os.InterfaceProxy;

public class VoicePromptListenerProxy extends InterfaceProxy<IVoicePromptListener> implements IVoicePromptListener {
    public VoicePromptListenerProxy(IVoicePromptListener impl) {
        super(impl, "coreservices.voice.v3.IVoicePromptListener");
    }

    @Override
    public void onPromptStateChanged(final IVoicePrompt prompt, final int state) {
        // The message holds no state of its own; it uses only the final parameters and the proxy
        // passed to its constructor.
        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                mImplementation.onPromptStateChanged(prompt, state);
                return null;
            }
        };

        callInterfaceImpl(msg);
    }

    @Override
    public void onAudioStateChanged(final IVoicePrompt prompt, final int state) {
        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                mImplementation.onAudioStateChanged(prompt, state);
                return null;
            }
        };

        callInterfaceImpl(msg);
    }

    @Override
    public void onPromptTerminated(final IVoicePrompt prompt, final int reason) {
        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                mImplementation.onPromptTerminated(prompt, reason);
                return null;
            }
        };

        callInterfaceImpl(msg);
    }
}
