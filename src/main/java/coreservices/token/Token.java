/*
 * Serves as the base for all token kinds and fixes a creation time at construction. That time is
 * either the current wall-clock milliseconds or a value given by the subclass. Type and content
 * are left to subclasses, each of which in this package returns one of the four type constants.
 * AccessToken reads the creation time to compute its expiry.
 */
package coreservices.token;

/**
 * The token base class. All Token classes must extend this class.
 */
public abstract class Token {

    public final static int ACCESS_TOKEN_TYPE = 1;
    public final static int REFRESH_TOKEN_TYPE = 2;
    public final static int IDENTITY_TOKEN_TYPE = 3;
    public final static int IDENTITY_PROVIDER_ACCESS_TOKEN_TYPE = 4;
    private final long mCreationTime;

    protected Token() {
        mCreationTime = System.currentTimeMillis();
    }

    protected Token(long creationTime) {
        mCreationTime = creationTime;
    }

    protected long getCreationTime() {
        return mCreationTime;
    }

    public abstract int getTokenType();

    public abstract String getContent();

}
