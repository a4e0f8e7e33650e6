// Stand-in for Google Play services' sign-in client, which needs Google Play services on the
// device; no host here has them. Not the real library: it issues its own tokens, which the
// Google Analytics API stand-in (stubs/googleapis) accepts.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class GoogleAuthUtil {

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    /** Every token issued here, with the account it was issued to. */
    private static final Map<String, String> ISSUED = new ConcurrentHashMap<>();

    private GoogleAuthUtil() {
    }

    /**
     * Issues a new OAuth token for a Google account that the device's AccountManager holds.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                String token = "ya29." + UUID.randomUUID();
                ISSUED.put(token, accountName);
                return token;
            }
        }
        throw new GoogleAuthException("No Google account " + accountName + " on this device");
    }

    /**
     * The account that a token was issued to here, or null for a token not issued here.
     */
    public static String getAccountOfToken(String token) {
        return token == null ? null : ISSUED.get(token);
    }
}
