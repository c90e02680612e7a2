// Stand-in for the Dropbox Android SDK v1's AndroidAuthSession (com.dropbox.client2.android, not
// served by any registry; the rest of the SDK comes from org.syncloud:dropbox-client): the sign-in
// is not done through Dropbox's OAuth pages. startAuthentication grants the link at once with an
// access token pair made locally, which finishAuthentication then puts on the session.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AbstractSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

import java.util.UUID;

public class AndroidAuthSession extends AbstractSession {

    private AccessTokenPair grantedTokenPair;
    private String grantedUid;

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessTokenPair) {
        super(appKeyPair, type, accessTokenPair);
    }

    /**
     * The Context is ignored, so the app's manifest is never checked, whereas the SDK's
     * startAuthentication throws IllegalStateException when AuthActivity is set up wrong.
     */
    public void startAuthentication(Context context) {
        grantedTokenPair = new AccessTokenPair(UUID.randomUUID().toString(), UUID.randomUUID().toString());
        grantedUid = UUID.randomUUID().toString();
    }

    public boolean authenticationSuccessful() {
        return grantedTokenPair != null;
    }

    // Returns the uid of the linked account
    public String finishAuthentication() throws IllegalStateException {
        if (grantedTokenPair == null) {
            throw new IllegalStateException("Authentication was not started or did not succeed");
        }
        setAccessTokenPair(grantedTokenPair);
        grantedTokenPair = null;
        return grantedUid;
    }
}
