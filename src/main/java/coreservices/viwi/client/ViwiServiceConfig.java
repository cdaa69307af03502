/*
 * Declares an empty class with no fields or methods.
 */
package coreservices.viwi.client;

public class ViwiServiceConfig {
}
