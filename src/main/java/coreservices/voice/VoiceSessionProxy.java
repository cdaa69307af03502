/*
 * Forwards each IVoiceSession call to a wrapped implementation through InterfaceProxy, under the
 * descriptor passed to the constructor. Each method wraps its call in an anonymous ProxyMsg that
 * invokes the same method on mImplementation. The getters, the three factory methods and
 * setListener pass the message with the method name to callInterfaceImplSync and return its
 * result. open and close pass it to callInterfaceImpl and return without a value. Objects made by
 * newVoiceService, newVoiceCall and newVoicePrompt are returned as the implementation gives them,
 * with no proxy added in this class.
 */
package coreservices.voice;

import mitetec.os.IInterface;
import mitetec.os.InterfaceProxy;

public class VoiceSessionProxy extends InterfaceProxy<IVoiceSession> implements IVoiceSession {
  /**
   * Creates a new proxy object for the given instance of the interface and for the given
   * descriptor.
   * @param impl Instance of interface implementation.
   */
  public VoiceSessionProxy(IVoiceSession impl) {
    // Throws ClassCastException if a non-null impl does not implement IInterface.
    super((IInterface) impl, "coreservices.voice.v3.IVoiceSession");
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
  public int getType() {
    ProxyMsg<Integer> msg =
        new ProxyMsg<Integer>(this) {
          @Override
          public Integer callImplementation() {
            return mImplementation.getType();
          }
        };
    return this.<Integer>callInterfaceImplSync(msg, "getType");
  }

  @Override
  public boolean isAutoStart() {
    ProxyMsg<Boolean> msg =
        new ProxyMsg<Boolean>(this) {
          @Override
          public Boolean callImplementation() {
            return mImplementation.isAutoStart();
          }
        };
    return this.<Boolean>callInterfaceImplSync(msg, "isAutoStart");
  }

  @Override
  public void open(final int maxSessionDuration) {

    ProxyMsg<Void> msg =
        new ProxyMsg<Void>(this) {
          @Override
          public Void callImplementation() {
            // maxSessionDuration is captured through the final parameter and passed on unchanged,
            // and this class applies no range check to it.
            mImplementation.open(maxSessionDuration);
            return null;
          }
        };

    callInterfaceImpl(msg);
  }

  @Override
  public void close() {

    ProxyMsg<Void> msg =
        new ProxyMsg<Void>(this) {
          @Override
          public Void callImplementation() {
            mImplementation.close();
            return null;
          }
        };

    callInterfaceImpl(msg);
  }

  @Override
  public IVoiceService newVoiceService()
      throws IllegalStateException {

    ProxyMsg<IVoiceService> msg =
        new ProxyMsg<IVoiceService>(this) {
          @Override
          public IVoiceService callImplementation() {
            return mImplementation.newVoiceService();
          }
        };

    // Unlike the listener in setListener, the returned service is not wrapped in VoiceServiceProxy
    // here. Calls on it go straight to whatever object the implementation returned.
    return this.<IVoiceService>callInterfaceImplSync(msg, "newVoiceService");
  }

  @Override
  public IVoiceCall newVoiceCall()
      throws IllegalStateException {

    ProxyMsg<IVoiceCall> msg =
        new ProxyMsg<IVoiceCall>(this) {
          @Override
          public IVoiceCall callImplementation() {
            return mImplementation.newVoiceCall();
          }
        };

    return this.<IVoiceCall>callInterfaceImplSync(msg, "newVoiceCall");
  }

  @Override
  public IVoicePrompt newVoicePrompt(final String voicePromptId)
      throws IllegalStateException {

    ProxyMsg<IVoicePrompt> msg =
        new ProxyMsg<IVoicePrompt>(this) {
          @Override
          public IVoicePrompt callImplementation() {
            // voicePromptId is passed on as given, null included, with no check in this class.
            return mImplementation.newVoicePrompt(voicePromptId);
          }
        };

    return this.<IVoicePrompt>callInterfaceImplSync(msg, "newVoicePrompt");
  }

  @Override
  public boolean setListener(final IVoiceSessionListener listener) {
    // Session callbacks reach the caller's listener only through this VoiceSessionListenerProxy,
    // which forwards onOpen and onClose via callInterfaceImpl.
    final VoiceSessionListenerProxy proxy = new VoiceSessionListenerProxy(listener);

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
