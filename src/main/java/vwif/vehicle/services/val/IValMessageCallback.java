/*
 * Receives an incoming message as an application id plus its raw bytes.
 */
package vwif.vehicle.services.val;

public interface IValMessageCallback {

    void handleMsg(int iAppId, byte[] aData);
}
