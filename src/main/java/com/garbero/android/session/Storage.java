package com.garbero.android.session;

import android.util.Pair;

import com.garbero.android.common.Bootstrap;
import com.garbero.android.common.SessionInfo;
import com.garbero.android.common.Tree;
import com.garbero.android.common.Version;
import com.garbero.android.common.tuples.Triple;
import com.garbero.android.logic.Client;
import com.garbero.android.util.Files;
import com.garbero.android.util.LibLog;
import com.garbero.android.util.Strings;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * Persistent storage for session data. Maintains a directory with the session data on the local storage, including
 * formed messages and packets.
 */
public final class Storage {

	/**
	 * Resolved under the app's internal files directory; each session has a subdirectory named
	 * after its key.
	 */
	public static final String SESSIONS_DIR = "garbero_sessions";
	public static final String MESSAGES_PREFIX = "messages";
	public static final String LOGIN_DATA_FILE = "login_data";
	public static final String APP_DATA_FILE = "app_data";
	public static final String BOOTSTRAP_FILE = "bootstrap";
	public static final String INITIAL_CONDITION_FILE = "initial_condition";
	public static final String CRASH_FILE = "has_crash";

	public static final String TAG = Storage.class.getSimpleName();

	/* Package size limit is set to 400kB */
	private static final long PACKAGE_SIZE_LIMIT = 400 * 1024;

	private File storageDirectory = null;
	private final Client client;
	private SessionInfo sessionInfo;

	/**
	 * A null currentPacketFile means no packet is open; the writer and size belong to that file.
	 */
	private File currentPacketFile = null;
	private OutputStreamWriter currentPacketWriter = null;
	private long currentPacketSize = 0;

	/**
	 * Creates a new storage object associated with the given session data.<br/>
	 * 
	 * Remembers specified session info for the given client.
	 * 
	 * @param client
	 * @param timestamp
	 *            time when the login information was generated
	 * @param email
	 * @param password
	 * @param appKey
	 *            key of the application
	 * @param appVersion
	 *            version of the application; <code>null</code> if version was not specified
	 * @param initialCondition
	 *            tree hierarchy showing the initial condition for the session
	 * @param sessionKey
	 *            key uniquely representing this session
	 * @param bootstrap
	 *            bootstrap information received for this session
	 */
	public Storage(Client client, double timestamp, String email, String password, String appKey, Version appVersion,
			Tree initialCondition, String sessionKey, Bootstrap bootstrap) {
		LibLog.v(TAG, "Creating storage object for new session " + sessionKey);

		this.client = client;

		SessionInfo si = new SessionInfo(timestamp, email, password, appKey, appVersion, initialCondition, sessionKey,
				bootstrap);
		// Creates or moves the session directory, then writes the session files.
		updateSessionInfo(si);
	}

	/**
	 * Creates a new storage object associated with the specified session info.<br/>
	 */
	public Storage(Client client, SessionInfo sessionInfo) {
		if (sessionInfo == null) {
			throw new IllegalArgumentException("Session info must not be null");
		}

		LibLog.v(TAG, "Creating storage object for new session " + sessionInfo.getSessionKey());

		this.client = client;

		updateSessionInfo(sessionInfo);
	}

	/**
	 * Creates storage object for the session with the specified session key and loads the stored session data.
	 * 
	 * @param client
	 * @param sessionKey
	 */
	public Storage(Client client, String sessionKey) {
		LibLog.v(TAG, "Creating storage object for stored session " + sessionKey);

		this.client = client;

		// A placeholder holding only the key. readData replaces it, and its empty values are what
		// the readers fall back to when a file is missing.
		sessionInfo = new SessionInfo();
		sessionInfo.setSessionKey(sessionKey);

		// Must come before readData, because each reader resolves its file against
		// storageDirectory. An unknown key gets a new empty directory.
		ensureDirectory(sessionKey);

		readData();
	}

	public Client getClient() {
		return client;
	}

	public String getSessionKey() {
		return sessionInfo == null ? null : sessionInfo.getSessionKey();
	}

	public double getTimestamp() {
		return sessionInfo == null ? Double.NaN : sessionInfo.getTimestamp();
	}

	public String getEmail() {
		return sessionInfo == null ? null : sessionInfo.getEmail();
	}

	public String getPassword() {
		return sessionInfo == null ? null : sessionInfo.getPassword();
	}

	public String getAppKey() {
		return sessionInfo == null ? null : sessionInfo.getAppKey();
	}

	public Version getAppVersion() {
		return sessionInfo == null ? null : sessionInfo.getAppVersion();
	}

	public String getInitialCondition() {
		return sessionInfo == null ? null : sessionInfo.getInitialCondition();
	}

	public Bootstrap getBootstrap() {
		return sessionInfo == null ? null : sessionInfo.getBootstrap();
	}

	/**
	 * Updates the session info. If the session key has changed, the storage will be moved to a new location on the file
	 * system.
	 * 
	 * @param sessionInfo
	 */
	public void updateSessionInfo(SessionInfo sessionInfo) {
		if (sessionInfo == null) {
			throw new IllegalArgumentException("New session info must not be null");
		}

		// On the first call sessionInfo is still null, and changeSessionKey both reads and sets
		// the key on it, so a keyless placeholder goes in first. With no old key, changeSessionKey
		// moves only a directory this instance already has set, and the caller's object is not
		// assigned until the next line.
		this.sessionInfo = new SessionInfo();

		changeSessionKey(sessionInfo.getSessionKey());
		this.sessionInfo = sessionInfo;
		// Must run after changeSessionKey has set storageDirectory, since every file is resolved
		// against it. Null values are skipped, so any file from an earlier save stays as it was.
		saveData();
	}

	/**
	 * Ensures that a directory for the given session exists. If not, creates the session directory. Sets the session
	 * key after (if) the directory has been created or found to exist.
	 * 
	 * @param sessionKey
	 *            identifies the session for which to ensure the storage directory exists
	 */
	private void ensureDirectory(String sessionKey) {
		// Only the first call has an effect while a directory is set; later calls with any key
		// keep the current directory.
		if (storageDirectory == null) {
			sessionInfo.setSessionKey(sessionKey);
			File sessionsDir = new File(client.getContext().getFilesDir(), SESSIONS_DIR);
			storageDirectory = new File(sessionsDir, sessionKey);
			// mkdirs also returns false when the directory already exists, which is the usual case
			// for a stored session, so this is only logged.
			if (!storageDirectory.mkdirs()) {
				LibLog.d(TAG, "Failed to create storage directory " + storageDirectory.getAbsolutePath()
						+ "; might already exist");
			} else {
				LibLog.v(TAG, "Created storage directory " + storageDirectory.getAbsolutePath());
			}
		}
	}

	/**
	 * Reads session data from the storage and stores loaded values in the corresponding fields of this instance.
	 */
	private void readData() {
		Triple<Double, String, String> loginData = readLoginData();
		Pair<String, Version> appData = readApplicationData();
		String initialCondition = readInitialCondition();
		Bootstrap bootstrap = readBootstrap();

		sessionInfo = new SessionInfo(loginData.first, loginData.second, loginData.third, appData.first, appData.second,
				initialCondition, sessionInfo.getSessionKey(), bootstrap);
	}

	private Triple<Double, String, String> readLoginData() {
		// Expects the three lines saveLoginData writes, in this order: email, password, timestamp.
		String[] loginData = Files.readLines(new File(storageDirectory, LOGIN_DATA_FILE));

		String email;
		String password;
		double timestamp;

		// replace data with the new info, if such info has been available
		if (loginData != null) {
			email = loginData[0];
			password = loginData[1];
			timestamp = Double.parseDouble(loginData[2]);
		} else {
			LibLog.w(TAG, "Could not read login data for session " + sessionInfo.getSessionKey());
			email = sessionInfo.getEmail();
			password = sessionInfo.getPassword();
			timestamp = sessionInfo.getTimestamp();
		}

		return Triple.create(new Double(timestamp), email, password);
	}

	private Pair<String, Version> readApplicationData() {
		String[] appData = Files.readLines(new File(storageDirectory, APP_DATA_FILE));

		String appKey;
		Version appVersion;

		// replace data with the new info, if such info has been available
		if (appData != null) {
			// The line order matches saveApplicationData: key, version number, version name.
			appKey = appData[0];
			appVersion = new Version(Integer.parseInt(appData[1]), appData[2]);
		} else {
			LibLog.w(TAG, "Could not read application data for session " + sessionInfo.getSessionKey());
			appKey = sessionInfo.getAppKey();
			appVersion = sessionInfo.getAppVersion();
		}
		return Pair.create(appKey, appVersion);
	}

	private String readInitialCondition() {
		// update from the file system
		String initialCondition = Files.readFile(new File(storageDirectory, INITIAL_CONDITION_FILE));
		if (initialCondition == null) {
			LibLog.w(TAG, "Could not read initial condition for session " + sessionInfo.getSessionKey());
			initialCondition = sessionInfo.getInitialCondition();
		}
		return initialCondition;
	}

	private Bootstrap readBootstrap() {
		String[] bs = Files.readLines(new File(storageDirectory, BOOTSTRAP_FILE));

		Bootstrap bootstrap;

		// replace data with the new info, if such info has been available
		if (bs != null && bs.length > 0) {
			// contents of bootstrap file:
			// 0: permissions
			// 1: update available flag
			//
			// optional if update is available, lines:
			// 2: current version 'number name'
			// 3: download link; can be missing
			// 4+: change log; can be missing
			int permissions = Integer.parseInt(bs[0]);
			// Anything but "true" in any letter case parses as false, so an unreadable flag is
			// read as no update.
			boolean update = Boolean.parseBoolean(bs[1]);

			bootstrap = update ? parseBootstrapWithUpdate(permissions, bs) : new Bootstrap(permissions);
		} else {
			LibLog.w(TAG, "Could not read bootstrap for session " + sessionInfo.getSessionKey());
			bootstrap = sessionInfo.getBootstrap();
		}
		return bootstrap;
	}

	private Bootstrap parseBootstrapWithUpdate(int permissions, String[] bs) {
		// The limit of 2 keeps spaces inside the version name: "12 1.2 beta" gives number 12 and
		// name "1.2 beta".
		String[] currVersion = bs[2].split(" ", 2);
		Version currentVersion = new Version(Integer.parseInt(currVersion[0]), currVersion[1]);
		String updateLink = (bs.length > 3) ? bs[3] : null;
		String changeLog = null;
		// Lines from index 4 on are the change log, which saveBootstrap wrote as one string. They
		// are joined back with newlines.
		if (bs.length > 4) {
			String[] cl = new String[bs.length - 4];
			System.arraycopy(bs, 4, cl, 0, cl.length);
			changeLog = Strings.join(cl, "\n");
		}
		return (updateLink != null) ? new Bootstrap(permissions, currentVersion, updateLink, changeLog)
				: new Bootstrap(permissions, currentVersion);
	}

	/**
	 * Saves various session data to the storage.
	 */
	private void saveData() {
		saveLoginData();
		saveApplicationData();
		saveInitialCondition();
		saveBootstrap();
	}

	private void saveLoginData() {
		// Unless both values are present, nothing is written and a login file from an earlier save
		// stays in place.
		if (sessionInfo.getEmail() != null && sessionInfo.getPassword() != null) {
			try {
				FileWriter fw = new FileWriter(new File(storageDirectory, LOGIN_DATA_FILE), false);
				try {
					fw.write(sessionInfo.getEmail() + "\n");
					fw.write(sessionInfo.getPassword() + "\n");
					fw.write(Double.toString(sessionInfo.getTimestamp()) + "\n");
				} finally {
					fw.close();
				}
			} catch (IOException e) {
				LibLog.e(TAG, "Could not write login data to file.");
			}
		}
	}

	private void saveApplicationData() {
		// save values, if such have been specified
		if (sessionInfo.getAppKey() != null && sessionInfo.getAppVersion() != null) {
			try {
				FileWriter fw = new FileWriter(new File(storageDirectory, APP_DATA_FILE), false);
				try {
					fw.write(sessionInfo.getAppKey() + "\n");
					fw.write(sessionInfo.getAppVersion().getNumber() + "\n");
					fw.write(sessionInfo.getAppVersion().getName() + "\n");
				} finally {
					fw.close();
				}
			} catch (IOException e) {
				LibLog.e(TAG, "Could not write application data to file.");
			}
		}
	}

	private void saveInitialCondition() {
		if (sessionInfo.getInitialCondition() != null) {
			try {
				FileWriter fw = new FileWriter(new File(storageDirectory, INITIAL_CONDITION_FILE), false);
				try {
					// No trailing newline is added. readInitialCondition reads this file whole,
					// not by lines.
					fw.write(sessionInfo.getInitialCondition());
				} finally {
					fw.close();
				}
			} catch (IOException e) {
				LibLog.e(TAG, "Could not write initial condition to file.");
			}
		}
	}

	private void saveBootstrap() {
		if (sessionInfo.getBootstrap() != null) {
			try {
				FileWriter fw = new FileWriter(new File(storageDirectory, BOOTSTRAP_FILE), false);
				try {
					Bootstrap bs = sessionInfo.getBootstrap();
					fw.write(Integer.toString(bs.getPermissions()) + "\n");
					fw.write(Boolean.toString(bs.hasUpdate()) + "\n");
					if (bs.hasUpdate()) {
						Version ver = bs.getCurrentVersion();
						fw.write(Integer.toString(ver.getNumber()) + " " + ver.getName() + "\n");
						if (bs.getUpdateLink() != null) {
							fw.write(bs.getUpdateLink() + "\n");
							if (bs.getChangeLog() != null) {
								fw.write(bs.getChangeLog() + "\n");
							}
						}
					}
				} finally {
					fw.close();
				}
			} catch (IOException e) {
				LibLog.e(TAG, "Could not write bootstrap to file.");
			}
		}
	}

	/**
	 * Sets a new session key for the session. The session should be 'inactive' (i.e. all the messages should be formed
	 * and sent after this) to ensure that no messages are formed where the session key of this session is different.
	 * 
	 * @param sessionKey
	 *            new key for the session associated with this <code>Storage</code>
	 */
	public void changeSessionKey(String sessionKey) {
		LibLog.v(TAG, "Changing session key from " + (sessionInfo.getSessionKey() != null ? sessionInfo.getSessionKey() : "<none>") + " to "
				+ sessionKey);

		if (sessionKey == null || sessionKey.length() == 0) {
			throw new IllegalArgumentException("Session key must not be null or empty.");
		}
		// Pins storageDirectory to the old key's directory, creating it if needed, so the rename
		// below has a source. ensureDirectory does nothing while a directory is already set.
		if (sessionInfo.getSessionKey() != null) {
			ensureDirectory(sessionInfo.getSessionKey());
		}
		sessionInfo.setSessionKey(sessionKey);
		// move messages to their new directory, if an old one exists
		if (storageDirectory != null && !storageDirectory.renameTo(new File(storageDirectory.getParentFile(), sessionKey))) {
			LibLog.e(TAG, "Could not rename storage directory for session with (new) key=" + sessionKey);
		}
		// Cleared so that ensureDirectory resolves and creates the directory for the new key
		// instead of keeping the old one.
		storageDirectory = null;
		ensureDirectory(sessionKey);
		LibLog.v(TAG, "Session key changed to " + sessionInfo.getSessionKey());
	}

	/**
	 * Whether a flag showing that the session related to this storage has crashed has been set.
	 * 
	 * @return <code>true</code> if and only if the flag is currently set
	 */
	public boolean hasCrashed() {
		if (storageDirectory == null) {
			throw new IllegalStateException("No storage directory");
		}

		// The flag is only the presence of this empty file; listCrashedSessions checks for the
		// same name.
		File crashFile = new File(storageDirectory, CRASH_FILE);
		return crashFile.exists();
	}

	/**
	 * Sets or removes the flag showing that the session related to this storage has crashed. If the flag is already set
	 * or absent respectively, no change is made and no error occurs.
	 * 
	 * @param crashed
	 *            when <code>true</code>, the flag will be set; when <code>false</code>, the flag will be removed
	 */
	public void setCrashFlag(boolean crashed) {
		if (storageDirectory == null) {
			throw new IllegalStateException("No storage directory");
		}

		File crashFile = new File(storageDirectory, CRASH_FILE);
		boolean crashFileExists = crashFile.exists();
		if (crashed && !crashFileExists) {
			createCrashFile(crashFile);
		} else if (!crashed && crashFileExists) {
			deleteCrashFile(crashFile);
		}
	}

	private void createCrashFile(File crashFile) {
		try {
			// createNewFile returns false if the file appeared after the existence check. An
			// IOException is dropped without logging.
			if (!crashFile.createNewFile()) {
				LibLog.w(TAG, "Failed to flag the session " + sessionInfo.getSessionKey() + " as crashed");
			}
		} catch (IOException e) {
			// ignore
		}
	}

	private void deleteCrashFile(File crashFile) {
		if (!crashFile.delete()) {
			LibLog.w(TAG, "Failed to remove the crash flag from session " + sessionInfo.getSessionKey());
		}
	}

	/**
	 * Stores a message that has no attachments.
	 * 
	 * @param message
	 *            serialised representation of the message
	 * @return file of the finalised packet if finalised; <code>null</code> otherwise
	 */
	public File storeMessage(String message) {
		return storeMessage(null, message, null);
	}

	/**
	 * Writes the given message to a file.<br/>
	 * 
	 * Returns the file of the previous packet if the message had to be written to a new packet (this is an indication
	 * that the previous packet can be packaged) or <code>null</code> otherwise.<br/>
	 * 
	 * Attachment files are moved into the storage directory and renamed after their type and the message id.
	 * 
	 * @param id
	 *            message id; required only if there are attachments to this message
	 * @param message
	 *            serialised representation of the message
	 * @param attachments
	 *            attachments to the message (key - attachment type, value - attachment file)
	 * @return file of the finalised packet if finalised; <code>null</code> otherwise
	 */
	public File storeMessage(String id, String message, Map<String, File> attachments) {
		File res = null;
		// finalising only happens after a message is written, so we should take that into account
		if (currentPacketFile != null && currentPacketSize + message.length() >= PACKAGE_SIZE_LIMIT) {
			res = currentPacketFile;
			closePacket();
		}
		ensurePacket();
		if (currentPacketWriter == null) {
			LibLog.e(TAG, "No packet is open; message not stored.");
			return res;
		}
		writeMessageContent(message);
		if (attachments != null) {
			moveMessageAttachments(id, attachments);
		}
		return res;
	}

	private void writeMessageContent(String message) {
		try {
			currentPacketWriter.write(message);
			// Each message is followed by a comma, which the size count includes. Flushing after
			// every message keeps the file on disk complete up to the last write.
			currentPacketWriter.write(",");
			currentPacketWriter.flush();
			currentPacketSize += message.length() + 1;
		} catch (IOException e) {
			LibLog.e(TAG, "Could not write message to packet.");
		}
	}

	private void moveMessageAttachments(String messageId, Map<String, File> attachments) {
		for (Map.Entry<String, File> e : attachments.entrySet()) {
			// Named "<type>_<id>" followed by what Files.getExtension returns for the source name.
			// getAttachments takes the text before the first underscore as the type, so a type
			// must not contain an underscore.
			File attachmentFile = new File(storageDirectory, e.getKey() + "_" + messageId + Files.getExtension(e.getValue().getName()));
			if (!e.getValue().renameTo(attachmentFile)) {
				LibLog.e(TAG, "Failed to move attachment file from " + e.getValue() + " to " + attachmentFile.getAbsolutePath());
			}
		}
	}

	/**
	 * Finalizes the current packet (if such exists and is not empty); a new one is started on the next write.<br/>
	 * 
	 * If a non-empty packet has been finalised, returns its file; returns <code>null</code> otherwise.
	 * 
	 * @return file of the finalised packet if it is not empty; <code>null</code> otherwise
	 */
	public File nextPacket() {
		File prevPacketFile = null;
		// Opens a packet if none is open. A call with nothing written since the last close leaves
		// an empty packet open for the next message and returns null.
		ensurePacket();
		// do not create package for empty packet
		if (currentPacketSize != 0) {
			prevPacketFile = currentPacketFile;
			closePacket();
			LibLog.v(TAG, "Closing message packet " + prevPacketFile.getName());
		}
		return prevPacketFile;
	}

	private void ensurePacket() {
		if (currentPacketFile == null) {
			String packet = Strings.randomString();
			// The "messages" prefix is what getPackets, listCurrentSessions and
			// listCompletedSessions filter on.
			File packetFile = new File(storageDirectory, MESSAGES_PREFIX + "_" + packet);
			LibLog.v(TAG, "Starting new package file " + packetFile.getName());
			OutputStreamWriter fw;
			try {
				if (!packetFile.createNewFile()) {
					LibLog.w(TAG, "Failed to 'touch' the new packet file " + packetFile.getName());
				}
				fw = new FileWriter(packetFile, false);
			} catch (IOException e) {
				// On failure, no packet is recorded as open, so the next call tries to open one
				// again.
				LibLog.e(TAG, "Could not open messages file for writing.");
				return;
			}
			currentPacketFile = packetFile;
			currentPacketWriter = fw;
			currentPacketSize = 0;
		}
	}

	private void closePacket() {
		if (currentPacketFile == null) {
			throw new IllegalStateException("There is no current packet.");
		}
		try {
			currentPacketWriter.flush();
			currentPacketWriter.close();
		} catch (IOException e) {
			LibLog.w(TAG, "Could not correctly close FileWriter for packet " + currentPacketFile.getName());
		}
		// These three fields are set and cleared together; a null file means no packet is open.
		currentPacketFile = null;
		currentPacketWriter = null;
		currentPacketSize = 0;
	}

	/**
	 * Returns list of message packets.
	 * 
	 * @return array of packet files for this storage
	 */
	public File[] getPackets() {
		if (sessionInfo.getSessionKey() == null) {
			throw new IllegalStateException("No session key available.");
		}

		ensureDirectory(sessionInfo.getSessionKey());

		// Closing first flushes the open packet and includes it in the returned list. The next
		// store then starts a new packet.
		if (currentPacketFile != null) {
			closePacket();
		}
		File[] res = storageDirectory.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				return filename.startsWith(MESSAGES_PREFIX);
			}
		});
		// listFiles gives null when the directory cannot be listed, so an empty array is returned
		// instead.
		if (res == null) {
			res = new File[0];
		}
		return res;
	}

	/**
	 * Returns map of message attachments with the type of the attachment as key.
	 */
	public Map<String, File> getAttachments(final String id) {
		Map<String, File> res = new HashMap<String, File>();
		if (storageDirectory != null) {
			File[] files = storageDirectory.listFiles(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename) {
					int sep = filename.indexOf('_');
					if (sep < 0 || filename.startsWith(MESSAGES_PREFIX + "_")) {
						return false;
					}
					String rest = filename.substring(sep + 1);
					return rest.equals(id) || rest.equals(id + Files.getExtension(rest));
				}
			});
			for (File file : files) {
				// The type is everything before the first underscore, as moveMessageAttachments
				// names the file.
				String type = file.getName().split("_")[0];
				res.put(type, file);
			}
		}
		return res;
	}

	// ********************************************************************************************
	// STATIC METHODS
	// ********************************************************************************************

	/**
	 * Returns a list of session IDs for pending sessions (i.e. the sessions that have messages associated with them).
	 * 
	 * @param client
	 *            <code>Client</code> corresponding to the application
	 * @return session IDs of the pending sessions
	 */
	public static String[] listCurrentSessions(Client client) {
		if (client == null) {
			throw new IllegalArgumentException("Client must not be null");
		}
		File sessionsDir = new File(client.getContext().getFilesDir(), SESSIONS_DIR);
		String[] res = sessionsDir.list(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				File sessionDir = new File(dir, filename);
				String[] msgFiles = sessionDir.list(new FilenameFilter() {

					@Override
					public boolean accept(File dir, String filename) {
						return filename.startsWith(MESSAGES_PREFIX);
					}
				});
				// For a plain file in the sessions directory, list returns null, so the file is
				// not counted as pending.
				return msgFiles != null && msgFiles.length > 0;
			}
		});
		// list gives null when the sessions directory does not exist yet.
		if (res == null) {
			res = new String[0];
		}
		return res;
	}

	/**
	 * Returns a list of 'crashed' sessions (i.e. the sessions that have a flag indicating that a crash has occurred
	 * during their execution).
	 * 
	 * @param client
	 *            <code>Client</code> corresponding to the application
	 * @return session IDs of the crashed sessions
	 */
	public static String[] listCrashedSessions(Client client) {
		if (client == null) {
			throw new IllegalArgumentException("Client must not be null");
		}
		File sessionsDir = new File(client.getContext().getFilesDir(), SESSIONS_DIR);
		String[] res = sessionsDir.list(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				File sessionDir = new File(dir, filename);
				String[] crashFiles = sessionDir.list(new FilenameFilter() {

					@Override
					public boolean accept(File dir, String filename) {
						return filename.equals(CRASH_FILE);
					}
				});
				return crashFiles != null && crashFiles.length > 0;
			}
		});
		if (res == null) {
			res = new String[0];
		}
		return res;
	}

	/**
	 * Returns a list of session IDs for completed sessions. Completed sessions are the ones for which a storage
	 * directory exists, but no messages have been found. This indicates that the session has either not been started, or
	 * has been completed.<br/>
	 * 
	 * Note that even though a hypothetical session can have no messages, it will be available in the list as long as
	 * there is a corresponding directory.
	 * 
	 * @param client
	 *            <code>Client</code> corresponding to the application
	 * @return session IDs of the completed sessions
	 */
	public static String[] listCompletedSessions(Client client) {
		if (client == null) {
			throw new IllegalArgumentException("Client must not be null");
		}
		File sessionsDir = new File(client.getContext().getFilesDir(), SESSIONS_DIR);
		String[] res = sessionsDir.list(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				File sessionDir = new File(dir, filename);
				String[] msgFiles = sessionDir.list(new FilenameFilter() {

					@Override
					public boolean accept(File dir, String filename) {
						return filename.startsWith(MESSAGES_PREFIX);
					}
				});
				// Here the null case counts as completed, so plain files in the sessions directory
				// are listed too, as is a session that holds only a crash flag.
				return msgFiles == null || msgFiles.length == 0;
			}
		});
		if (res == null) {
			res = new String[0];
		}
		return res;
	}

}
