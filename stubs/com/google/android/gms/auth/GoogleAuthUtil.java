// Stand-in for Google Play services' sign-in client, which needs Google Play services on the
// device; no host here has them. Not the real library: it issues its own tokens, which the
// Google Analytics API stand-in (stubs/googleapis) accepts.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class GoogleAuthUtil {

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    /** Every token issued here that is still valid, with the account it was issued to. */
    private static final Map<String, String> ISSUED = new ConcurrentHashMap<>();
    /** The token that getToken gives again for an account, until clearToken drops it. */
    private static final Map<String, String> CACHED = new ConcurrentHashMap<>();
    /** Accounts that have not yet allowed the app the scopes it asks for. */
    private static final Set<String> WITHOUT_CONSENT = ConcurrentHashMap.newKeySet();

    private GoogleAuthUtil() {
    }

    /**
     * The OAuth token for a Google account that the device's AccountManager holds: the cached one,
     * or a new one when none is cached.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                if (WITHOUT_CONSENT.contains(accountName)) {
                    throw new UserRecoverableAuthException("NeedPermission",
                            new Intent("com.google.android.gms.auth.CONSENT")
                                    .putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName));
                }
                return CACHED.computeIfAbsent(accountName, name -> {
                    String token = "ya29." + UUID.randomUUID();
                    ISSUED.put(token, name);
                    return token;
                });
            }
        }
        throw new GoogleAuthException("No Google account " + accountName + " on this device");
    }

    /** Drops the token from the cache, so that the next getToken issues a new one. */
    public static void clearToken(Context context, String token) throws IOException, GoogleAuthException {
        CACHED.values().remove(token);
    }

    /**
     * The account that a valid token was issued to here, or null for a token not issued here or
     * expired.
     */
    public static String getAccountOfToken(String token) {
        return token == null ? null : ISSUED.get(token);
    }

    /** What an hour's passing does to a token: the API stops taking it; the cache still holds it. */
    public static void expireToken(String token) {
        ISSUED.remove(token);
    }

    /** Whether the account has allowed the app its scopes; the consent screen's answer. */
    public static void setConsent(String accountName, boolean granted) {
        if (granted) WITHOUT_CONSENT.remove(accountName);
        else WITHOUT_CONSENT.add(accountName);
    }
}
