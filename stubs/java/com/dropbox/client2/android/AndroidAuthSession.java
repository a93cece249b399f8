// Stand-in for the Dropbox SDK's Android session, which no registry serves. Sign-in is not rebuilt:
// startAuthentication approves at once, so authenticationSuccessful() holds when the app resumes.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.util.UUID;

public class AndroidAuthSession extends Session {
	private AccessTokenPair accessToken;
	private AccessTokenPair approvedToken;

	/**
	 * The app key and access type are ignored, unlike the Dropbox SDK, which keeps them.
	 */
	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
	}

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessToken) {
		this.accessToken = accessToken;
	}

	public void startAuthentication(Context context) {
		approvedToken = new AccessTokenPair(UUID.randomUUID().toString(), UUID.randomUUID().toString());
	}

	public boolean authenticationSuccessful() {
		return approvedToken != null;
	}

	public void finishAuthentication() {
		if (approvedToken == null) {
			throw new IllegalStateException("No authentication to finish");
		}
		accessToken = approvedToken;
		approvedToken = null;
	}

	public AccessTokenPair getAccessTokenPair() {
		return accessToken;
	}

	@Override
	public boolean isLinked() {
		return accessToken != null;
	}

	@Override
	public void unlink() {
		accessToken = null;
	}
}
