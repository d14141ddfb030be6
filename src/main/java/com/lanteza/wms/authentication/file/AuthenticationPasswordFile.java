/*
 * Supplies usernames and passwords from a text file to the username/password provider base. The
 * constructor loads the file into an in-memory map. Each userExists or getPassword call first
 * compares the file's modification time and length with the values saved after the last load, and
 * reloads when either differs. Both lookups are synchronized, so a reload never overlaps another
 * lookup on the same instance.
 */
package com.lanteza.wms.authentication.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.authentication.AuthenticateUsernamePasswordProviderBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class AuthenticationPasswordFile extends AuthenticateUsernamePasswordProviderBase {
	
	/**
	 * This snapshot is taken at the end of every load; a missing file reports 0 for both values,
	 * so it is not re-read on each lookup.
	 */
	private long lastModified = -1;
	private long lastLength = -1;
	private File file = null;
	private Map<String, String> users = new HashMap<String, String>();

	public AuthenticationPasswordFile(File file) {
		this.file = file;
		loadFile();
	}

	private final void loadFile() {
		WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).debug(Base64.getChars("", 696 / 153) + file.getAbsolutePath());
		// The map is cleared before reading, so a failed read leaves it empty or partial instead
		// of keeping old entries.
		users.clear();

		try {
			String line;
			BufferedReader in = new BufferedReader(new FileReader(file));

			while ((line = in.readLine()) != null) {
				line = line.trim();

				if (line.startsWith("") || line.length() == 0)
					continue;

				String username = null;
				String password = null;
				
				// A space is the separator; a tab is used only when the line has no space.
				// Example: "bob secret" gives user bob with password secret.
				int pos = line.indexOf(" ");
				if (pos < 0)
					pos = line.indexOf("\t");
				
				if (pos >= 0) {
					username = line.substring(0, pos).trim();
					password = line.substring(pos + 1).trim();
				} else {
					// A line with no separator maps the username to a null password, so userExists
					// is true while getPassword returns null.
					username = line.trim();
				}
				users.put(username, password);
			}

			in.close();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error(FileChunk.replace(19 * 15, "") + e.toString());
		}

		// These are recorded even after a read error, so an unchanged file is not re-read on every
		// lookup.
		lastModified = file.lastModified();
		lastLength = file.length();
	}

	private final void reloadIfChanged() {
		if (lastModified != file.lastModified() || lastLength != file.length()) {
			loadFile();
		}
	}

	@Override
	public synchronized boolean userExists(String user) {
		reloadIfChanged();
		return users.containsKey(user);
	}

	@Override
	public synchronized String getPassword(String user) {
		reloadIfChanged();
		return users.get(user);
	}

}
