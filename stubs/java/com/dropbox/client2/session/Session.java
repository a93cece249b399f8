// Stand-in for the Dropbox SDK, which no registry serves: the session holds the account's access token.
package com.dropbox.client2.session;

public abstract class Session {
	public enum AccessType { APP_FOLDER }

	public abstract boolean isLinked();

	public abstract void unlink();
}
