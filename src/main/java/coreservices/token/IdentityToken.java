/*
 * Token of type IDENTITY_TOKEN_TYPE holding a content string. The first constructor records the
 * current time; the second takes a caller-supplied creation time instead.
 */
package coreservices.token;

public class IdentityToken extends Token {

    private static final int TOKEN_TYPE = Token.IDENTITY_TOKEN_TYPE;
    private String mContent;

    public IdentityToken(String content) {
        mContent = content;
    }

    public IdentityToken(long creationTime, String content) {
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
