// Stand-in for the Dropbox SDK, which no registry serves: thrown when the session has no access token.
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends Exception {
	public DropboxUnlinkedException() {
		super("Dropbox is not linked");
	}
}
