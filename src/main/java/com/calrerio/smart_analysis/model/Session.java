package com.calrerio.smart_analysis.model;

/**
 * The login session of the signed-in user, as stored in the session table.
 */
public class Session {
    private long mId;
    private long mUserId;
    private String mCreatedAt;
    private String token;
    private int tokenExpiresIn;
    private String tokenType;
    private String tokenScope;
    private String refreshToken;

    /**
     * A new session, not yet stored (its id is given by the database).
     */
    public Session(long mUserId, String mCreatedAt, String token, int tokenExpiresIn, String tokenType,
                   String tokenScope, String refreshToken) {
        this(-1, mUserId, mCreatedAt, token, tokenExpiresIn, tokenType, tokenScope, refreshToken);
    }

    /**
     * A session read from the database.
     */
    public Session(long mId, long mUserId, String mCreatedAt, String token, int tokenExpiresIn, String tokenType,
                   String tokenScope, String refreshToken) {
        this.mId = mId;
        this.mUserId = mUserId;
        this.mCreatedAt = mCreatedAt;
        this.token = token;
        this.tokenExpiresIn = tokenExpiresIn;
        this.tokenType = tokenType;
        this.tokenScope = tokenScope;
        this.refreshToken = refreshToken;
    }

    public long getmUserId() {
        return mUserId;
    }

    public String getmCreatedAt() {
        return mCreatedAt;
    }

    public String getToken() {
        return token;
    }

    public int getTokenExpiresIn() {
        return tokenExpiresIn;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getTokenScope() {
        return tokenScope;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
