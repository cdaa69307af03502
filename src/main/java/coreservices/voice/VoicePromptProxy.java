/*
 * Forwards each IVoicePrompt call to a wrapped implementation through the InterfaceProxy base
 * class, under the descriptor string given in the constructor. Every method packs its call into an
 * anonymous ProxyMsg whose callImplementation invokes the same method on mImplementation. getId,
 * getPriority and setListener hand that message, with the method name, to callInterfaceImplSync
 * and return its result. play and terminate hand it to callInterfaceImpl and return without a
 * value. setListener wraps the caller's listener in a VoicePromptListenerProxy before passing it
 * on.
 */
package coreservices.voice;

import mitetec.os.IInterface;
import mitetec.os.InterfaceProxy;

public class VoicePromptProxy extends InterfaceProxy<IVoicePrompt> implements IVoicePrompt {
  /**
   * Creates a new proxy object for the given instance of the interface and for the given
   * descriptor.
   * @param impl Instance of interface implementation.
   */
  public VoicePromptProxy(IVoicePrompt impl) {
    // The cast throws ClassCastException if a non-null impl does not also implement IInterface.
    super((IInterface) impl, "coreservices.voice.v3.IVoicePrompt");
  }

  @Override
  public int getId() {
    ProxyMsg<Integer> msg =
        new ProxyMsg<Integer>(this) {
          @Override
          public Integer callImplementation() {
            return mImplementation.getId();
          }
        };
    return this.<Integer>callInterfaceImplSync(msg, "getId");
  }

  @Override
  public int getPriority() {
    ProxyMsg<Integer> msg =
        new ProxyMsg<Integer>(this) {
          @Override
          public Integer callImplementation() {
            return mImplementation.getPriority();
          }
        };
    return this.<Integer>callInterfaceImplSync(msg, "getPriority");
  }

  @Override
  public void play()
      throws IllegalStateException {

    ProxyMsg<Void> msg =
        new ProxyMsg<Void>(this) {
          @Override
          public Void callImplementation() {
            mImplementation.play();
            return null;
          }
        };

    callInterfaceImpl(msg);
  }

  @Override
  public void terminate(final int reason)
      throws IllegalStateException {

    ProxyMsg<Void> msg =
        new ProxyMsg<Void>(this) {
          @Override
          public Void callImplementation() {
            mImplementation.terminate(reason);
            return null;
          }
        };

    callInterfaceImpl(msg);
  }

  @Override
  public boolean setListener(final IVoicePromptListener listener) {
    // The implementation receives this proxy, not the caller's listener itself, and a new proxy is
    // built on every call.
    final VoicePromptListenerProxy proxy = new VoicePromptListenerProxy(listener);

    ProxyMsg<Boolean> msg =
        new ProxyMsg<Boolean>(this) {
          @Override
          public Boolean callImplementation() {
            return mImplementation.setListener(proxy);
          }
        };

    return this.<Boolean>callInterfaceImplSync(msg, "setListener");
  }
}
