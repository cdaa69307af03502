package coreservices.pubsub;

import mitetec.os.IInterface;

/**
 * Receives the result of a publication: channel publications report a {@link PublicationReport},
 * topic publications a {@link pubsub.PublicationReport}.
 */
public interface IMessageObserver extends IInterface<IMessageObserver> {

    void onSuccess(int id, PublicationReport report);

    void onError(int id, PublicationReport report);

    void onSuccess(int id, pubsub.PublicationReport report);

    void onError(int id, pubsub.PublicationReport report);
}
