/*
 * Callback that listeners use to report changed online-state objects to observers.
 */
package coreservices.viwi.servicedata.onlinestate.data;

public interface IViwiListenerNotifier {
    void notifyListener(Object arg);
}
