/*
 * A mutable holder for one publication. channel and id name the target, model is the payload, and
 * publicationId and observer carry what is needed to report the outcome. The first constructor
 * leaves cluster null, and the second sets it to the given set of integers.
 */
package coreservices.pubsub;

import java.util.Set;

public class PubSubMessage {
    public String channel;
    public String id;
    public Object model;
    public int publicationId;
    public IMessageObserver observer;
    public Set<Integer> cluster;

    public PubSubMessage(String channel, String modelname, Object model, int publicationId, IMessageObserver observer) {
        this.channel = channel;
        this.id = modelname;
        this.model = model;
        this.publicationId = publicationId;
        this.observer = observer;
        cluster = null; // No cluster
    }

    public PubSubMessage(String channel, String modelname, Object model, int publicationId, IMessageObserver observer,
            Set<Integer> cluster) {
        this.channel = channel;
        this.id = modelname;
        this.model = model;
        this.publicationId = publicationId;
        this.observer = observer;
        this.cluster = cluster;
    }
}
