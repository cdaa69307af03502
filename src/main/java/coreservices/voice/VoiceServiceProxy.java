/*
 * Forwards each IVoiceService call to a wrapped implementation through InterfaceProxy, registered
 * under the given descriptor string. Each method builds an anonymous ProxyMsg whose
 * callImplementation makes the matching call on mImplementation. Only getState and setListener
 * return a value: they pass the message and the method name to callInterfaceImplSync and return
 * its result. The other methods, acquire, release, setState, setActionResult and revoke, pass the
 * message to callInterfaceImpl and return without a value.
 */
package coreservices.voice;

import mitetec.os.IInterface;
import mitetec.os.InterfaceProxy;

public class VoiceServiceProxy extends InterfaceProxy<IVoiceService> implements IVoiceService {
  /**
   * Creates a new proxy object for the given instance of the interface and for the given
   * descriptor.
   * @param impl Instance of interface implementation.
   */
  public VoiceServiceProxy(IVoiceService impl) {
    // Casting to IInterface throws ClassCastException when a non-null impl does not implement it.
    super((IInterface) impl, "coreservices.voice.v3.IVoiceService");
  }

  @Override
  public void acquire(final int serviceTypes)
      throws IllegalStateException {

    // serviceTypes is final so the anonymous message can capture it, and it reaches the
    // implementation unchanged.
    ProxyMsg<Void> msg =
        new ProxyMsg<Void>(this) {
          @Override
          public Void callImplementation() {
            mImplementation.acquire(serviceTypes);
            return null;
          }
        };

    callInterfaceImpl(msg);
  }

  @Override
  public void release()
      throws IllegalStateException {

    ProxyMsg<Void> msg =
        new ProxyMsg<Void>(this) {
          @Override
          public Void callImplementation() {
            mImplementation.release();
            return null;
          }
        };

    callInterfaceImpl(msg);
  }

  @Override
  public void setState(final int state, final int transmissionState) {

    ProxyMsg<Void> msg =
        new ProxyMsg<Void>(this) {
          @Override
          public Void callImplementation() {
            mImplementation.setState(state, transmissionState);
            return null;
          }
        };

    callInterfaceImpl(msg);
  }

  @Override
  public int getState() {
    ProxyMsg<Integer> msg =
        new ProxyMsg<Integer>(this) {
          @Override
          public Integer callImplementation() {
            return mImplementation.getState();
          }
        };
    return this.<Integer>callInterfaceImplSync(msg, "getState");
  }

  @Override
  public void setActionResult(final int result) {

    ProxyMsg<Void> msg =
        new ProxyMsg<Void>(this) {
          @Override
          public Void callImplementation() {
            mImplementation.setActionResult(result);
            return null;
          }
        };

    callInterfaceImpl(msg);
  }

  @Override
  public boolean setListener(final IVoiceServiceListener listener) {
    // Because of this wrapping, onAction callbacks from the implementation also pass through
    // InterfaceProxy instead of going straight to the caller's listener.
    final VoiceServiceListenerProxy proxy = new VoiceServiceListenerProxy(listener);

    ProxyMsg<Boolean> msg =
        new ProxyMsg<Boolean>(this) {
          @Override
          public Boolean callImplementation() {
            return mImplementation.setListener(proxy);
          }
        };

    return this.<Boolean>callInterfaceImplSync(msg, "setListener");
  }

  @Override
  public void revoke() {

    ProxyMsg<Void> msg =
        new ProxyMsg<Void>(this) {
          @Override
          public Void callImplementation() {
            mImplementation.revoke();
            return null;
          }
        };

    callInterfaceImpl(msg);
  }
}
