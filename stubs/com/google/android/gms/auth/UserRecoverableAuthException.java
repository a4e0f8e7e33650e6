// Stand-in for Google Play services' sign-in client, which needs Google Play services on the
// device; no host here has them. Not the real library.
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * A sign-in failure that the user can resolve through the screen that getIntent starts.
 */
public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent mIntent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    public Intent getIntent() {
        return mIntent;
    }
}
