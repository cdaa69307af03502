/*
 * An IVoiceManager whose binder comes from wrapping itself in a VoiceManagerProxy when it is
 * built; newVoiceSession always returns null.
 */
package coreservices.voice;

import mitetec.os.IBinder;

public class VoiceManagerServiceDummy implements IVoiceManager {
    private final IBinder mBinder = new VoiceManagerProxy(this).asBinder();

    @Override
    public IBinder asBinder() {
        return mBinder;
    }

    @Override
    public IVoiceSession newVoiceSession(int type, boolean autoStart) throws IllegalStateException {
        return null;
    }
}
