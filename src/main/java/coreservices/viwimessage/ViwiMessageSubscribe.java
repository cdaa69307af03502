/*
 * Carries only the inherited fields; the class alone marks its kind.
 */
package coreservices.viwimessage;

public class ViwiMessageSubscribe extends ViwiMessage {
}
