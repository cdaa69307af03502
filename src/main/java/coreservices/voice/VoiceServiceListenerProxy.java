package coreservices.voice;

import mitetec.os.IInterface;
import mitetec.os.InterfaceProxy;

/**
 * Listener side of the voice service. onAction is passed on through callInterfaceImpl, so no
 * result reaches the caller.
 */
public class VoiceServiceListenerProxy extends InterfaceProxy<IVoiceServiceListener> implements
    IVoiceServiceListener {
  /**
   * Creates a new proxy object for the given instance of the interface and for the given
   * descriptor.
   * @param impl Instance of interface implementation.
   */
  public VoiceServiceListenerProxy(IVoiceServiceListener impl) {
    super((IInterface) impl, "coreservices.voice.v3.IVoiceServiceListener");
  }

  @Override
  public void onAction(final IVoiceService service, final int action, final int serviceType) {

    ProxyMsg<Void> msg =
        new ProxyMsg<Void>(this) {
          @Override
          public Void callImplementation() {
            mImplementation.onAction(service, action, serviceType);
            return null;
          }
        };

    callInterfaceImpl(msg);
  }
}
