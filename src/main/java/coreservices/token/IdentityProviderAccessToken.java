/*
 * Token of type IDENTITY_PROVIDER_ACCESS_TOKEN_TYPE holding only a content string; its creation
 * time is always the moment of construction.
 */
package coreservices.token;

public class IdentityProviderAccessToken extends Token {

    private static final int TOKEN_TYPE = Token.IDENTITY_PROVIDER_ACCESS_TOKEN_TYPE;
    private String mContent;

    public IdentityProviderAccessToken(String content) {
        mContent = content;
    }

    public int getTokenType() {
        return TOKEN_TYPE;
    }

    public String getContent() {
        return mContent;
    }
}
