/*
 * Adds no fields; only its type sets it apart from ViwiMessage.
 */
package coreservices.viwimessage;

public class ViwiMessageGet extends ViwiMessage {
}
