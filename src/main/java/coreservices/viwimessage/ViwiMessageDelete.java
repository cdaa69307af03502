/*
 * Adds nothing to ViwiMessage; only the subclass type tells it apart.
 */
package coreservices.viwimessage;

public class ViwiMessageDelete extends ViwiMessage {
}
