/*
 * Holds an access token with a scope and diagnosis address. Its lifetime is given in seconds and
 * counted from the creation time that Token records. Validity ends one minute before the real
 * expiry, and getRefreshTime returns that same moment.
 */
package coreservices.token;

public class AccessToken extends Token {

    private static final int TOKEN_TYPE = Token.ACCESS_TOKEN_TYPE;
    /**
     * 60,000 ms, a one-minute margin subtracted from the expiry.
     */
    private static final int EXPIRATION_BUFFER = 60 * 1000;
    private final String mScope;
    private final String mDiagAddress;
    private final long mExpiry;
    private final String mContent;

    public AccessToken(String scope, String diagAddress, String content, long expiresIn) {
        mScope = scope;
        mDiagAddress = diagAddress;
        mContent = content;
        mExpiry = expiresIn;
    }

    public boolean isTokenValid() {
        long now = System.currentTimeMillis();
        long buffer = EXPIRATION_BUFFER;
        // Example: a token created at T with expiresIn 3600 gives T + 3,600,000 − 60,000 = T +
        // 3,540,000 ms, and it is valid while now is before that. An expiresIn of 60 or less makes
        // the token invalid from the start.
        return (super.getCreationTime() + mExpiry * 1000 - buffer) > now;
    }

    public long getRefreshTime() {
        return super.getCreationTime() + mExpiry * 1000 - EXPIRATION_BUFFER;
    }

    /**
     * Returns the lifetime in seconds as passed in, not an absolute time.
     */
    public long getExpiry() {
        return mExpiry;
    }

    public int getTokenType() {
        return TOKEN_TYPE;
    }

    public String getContent() {
        return mContent;
    }

    public String getScope() {
        return mScope;
    }

    public String getDiagnosisAddress() {
        return mDiagAddress;
    }


}
