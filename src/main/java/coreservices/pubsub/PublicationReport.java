package coreservices.pubsub;

/**
 * The result of a publication on a channel.
 */
public interface PublicationReport {

    int getResult();

    String getDescription();

    boolean hasResponse();

    Object getResponse();

    boolean hasErrorCode();

    int getErrorCode();
}
