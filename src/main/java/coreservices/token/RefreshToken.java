/*
 * Token of type REFRESH_TOKEN_TYPE holding a final content string. The first constructor records
 * the current time; the second takes a caller-supplied creation time instead.
 */
package coreservices.token;

public class RefreshToken extends Token {

    private static final int TOKEN_TYPE = Token.REFRESH_TOKEN_TYPE;
    private final String mContent;

    public RefreshToken(String content) {
        mContent = content;
    }

    public RefreshToken(long creationTime, String content) {
        super(creationTime);
        mContent = content;
    }

    public int getTokenType() {
        return TOKEN_TYPE;
    }

    public String getContent() {
        return mContent;
    }
}
