package coreservices.voice;

import mitetec.os.IInterface;
import mitetec.os.InterfaceProxy;

/**
 * Forwards session open and close events to the wrapped listener through callInterfaceImpl.
 * Neither event returns a result to the caller.
 */
public class VoiceSessionListenerProxy extends InterfaceProxy<IVoiceSessionListener> implements
    IVoiceSessionListener {
  /**
   * Creates a new proxy object for the given instance of the interface and for the given
   * descriptor.
   * @param impl Instance of interface implementation.
   */
  public VoiceSessionListenerProxy(IVoiceSessionListener impl) {
    super((IInterface) impl, "coreservices.voice.v3.IVoiceSessionListener");
  }

  @Override
  public void onOpen(final IVoiceSession session) {

    ProxyMsg<Void> msg =
        new ProxyMsg<Void>(this) {
          @Override
          public Void callImplementation() {
            mImplementation.onOpen(session);
            return null;
          }
        };

    callInterfaceImpl(msg);
  }

  /**
   * The session and reason are handed on unchanged; the session object is not wrapped here.
   */
  @Override
  public void onClose(final IVoiceSession session, final int reason) {

    ProxyMsg<Void> msg =
        new ProxyMsg<Void>(this) {
          @Override
          public Void callImplementation() {
            mImplementation.onClose(session, reason);
            return null;
          }
        };

    callInterfaceImpl(msg);
  }
}
