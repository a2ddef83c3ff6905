// Part of the music app stand-in: where the app keeps the tokens it signs its web API calls with.
package com.spotify.music.auth;

import com.spotify.music.Hooked;

import java.lang.reflect.Method;

public final class AuthSession {
    public static final String ACCESS_TOKEN = "stand-in-access-token";
    public static final String CLIENT_TOKEN = "stand-in-client-token";
    private static final Method ON_TOKENS = Hooked.method(AuthSession.class, "onTokens", String.class, String.class);

    public static volatile String accessToken;
    public static volatile String clientToken;

    private AuthSession() {
    }

    /** The app signs in: the tokens arrive through the dispatch. */
    public static void signIn() {
        Hooked.call(ON_TOKENS, null, new Object[]{ACCESS_TOKEN, CLIENT_TOKEN}, null);
    }

    static void onTokens(String access, String client) {
        accessToken = access;
        clientToken = client;
    }
}
