package coreservices.pubsub;

/**
 * Observer of a channel publication. Override {@link #onSuccess} and {@link #onError}.
 */
public class MessageObserver {

    private final IMessageObserver mInterface = new IMessageObserver() {

        @Override
        public void onSuccess(int id, PublicationReport report) {
            MessageObserver.this.onSuccess(id, report);
        }

        @Override
        public void onError(int id, PublicationReport report) {
            MessageObserver.this.onError(id, report);
        }

        @Override
        public void onSuccess(int id, pubsub.PublicationReport report) {
            // reports of topic publications go to pubsub.MessageObserver
        }

        @Override
        public void onError(int id, pubsub.PublicationReport report) {
            // reports of topic publications go to pubsub.MessageObserver
        }
    };

    public void onSuccess(int id, PublicationReport report) {
    }

    public void onError(int id, PublicationReport report) {
    }

    public IMessageObserver getInterface() {
        return mInterface;
    }
}
