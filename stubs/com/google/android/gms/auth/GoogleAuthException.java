// Stand-in for Google Play services' sign-in client, which needs Google Play services on the
// device; no host here has them. Not the real library.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
