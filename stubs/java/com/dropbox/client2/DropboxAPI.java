// Stand-in for the Dropbox SDK's API, which no registry serves. The account's storage is the folder
// that the system property dropbox.root names; its name and quota come from the settings file that
// dropbox.account names, and the used quota is the size of the folder's files.
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class DropboxAPI<SESS_T extends Session> {

	public static class Account {
		public String displayName;
		public long quota;
		public long quotaNormal;
	}

	public static class Entry {
		public String path;
		public long bytes;
		public List<Entry> contents = new ArrayList<Entry>();
	}

	private final SESS_T session;

	public DropboxAPI(SESS_T session) {
		this.session = session;
	}

	public SESS_T getSession() {
		return session;
	}

	private File root() throws DropboxUnlinkedException {
		if (!session.isLinked()) {
			throw new DropboxUnlinkedException();
		}
		File root = new File(System.getProperty("dropbox.root", System.getProperty("java.io.tmpdir") + "/dropbox"));
		root.mkdirs();
		return root;
	}

	public Account accountInfo() throws DropboxUnlinkedException, IOException {
		File root = root();
		Properties settings = new Properties();
		InputStream in = new FileInputStream(System.getProperty("dropbox.account", "stubs/dropbox-account.properties"));
		try {
			settings.load(in);
		} finally {
			in.close();
		}
		Account account = new Account();
		account.displayName = settings.getProperty("displayName");
		account.quota = Long.parseLong(settings.getProperty("quota"));
		for (Entry entry : metadata("", 0, null, true, null).contents) {
			account.quotaNormal += entry.bytes;
		}
		return account;
	}

	/**
	 * fileLimit, hash and rev are ignored, unlike the Dropbox SDK, which sends them with the
	 * request to the server.
	 */
	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxUnlinkedException {
		File folder = new File(root(), path);
		Entry entry = new Entry();
		entry.path = "/" + path;
		File[] files = folder.listFiles();
		for (int i = 0; list && files != null && i < files.length; i++) {
			Entry child = new Entry();
			child.path = path + "/" + files[i].getName();
			child.bytes = files[i].length();
			entry.contents.add(child);
		}
		return entry;
	}

	/**
	 * parentRev is ignored and an existing file is always overwritten, unlike the Dropbox SDK,
	 * where a stale parentRev makes the server keep the upload as a conflicted copy.
	 */
	public Entry putFile(String path, InputStream is, long length, String parentRev, ProgressListener listener)
			throws DropboxUnlinkedException, IOException {
		File file = new File(root(), path);
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			long total = 0;
			int count;
			while ((count = is.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				total += count;
				if (listener != null) {
					listener.onProgress(total, length);
				}
			}
		} finally {
			out.close();
		}
		Entry entry = new Entry();
		entry.path = path;
		entry.bytes = file.length();
		return entry;
	}
}
