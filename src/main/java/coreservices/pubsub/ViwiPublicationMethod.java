package coreservices.pubsub;

import java.io.Serializable;

/**
 * Java serializes enum constants by name, so renaming a constant breaks reading earlier serialized
 * values.
 */
public enum ViwiPublicationMethod implements Serializable {
    // Save a resource and override it if it exists.
    PUT,

    // Save a resource with a unique id provided by the receiver.
    POST,

    // Remove a saved resource.
    DELETE
}
