/*
 * A session's life spans two threads. The constructor starts a low-priority daemon upload thread,
 * which waits in uploadLoop. login, run on a worker thread, stores the session info and sets
 * initialized, and putMessage filters each message and stores it through Storage. requestUpload
 * sets a flag under this object's monitor and wakes the loop; once the session is initialized and
 * online, the loop logs in again if needed and sends the stored packets in order. Storage is
 * guarded by its own monitor, and uploadLock keeps end and the upload thread from sending at the
 * same time.
 */
package com.garbero.android.session;

import android.os.Build;

import com.garbero.android.common.Bootstrap;
import com.garbero.android.common.Configuration;
import com.garbero.android.common.SessionInfo;
import com.garbero.android.common.Tree;
import com.garbero.android.common.Version;
import com.garbero.android.device.conditions.ScreenCondition;
import com.garbero.android.logic.Client;
import com.garbero.android.logic.ClientConfig;
import com.garbero.android.messages.IssueMessage;
import com.garbero.android.messages.Message;
import com.garbero.android.util.Common;
import com.garbero.android.util.LibLog;
import com.garbero.android.util.Network;
import com.garbero.android.util.Protocol;
import com.garbero.android.util.Strings;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Garbero session. It logs in to the server (device/login), keeps its messages on disk through
 * {@link Storage}, and uploads their packets on its own thread through {@link PacketSender}. While the
 * server cannot be reached the session is offline: messages stay on disk until it is back online, or
 * until a later start uploads the stored session.
 */
public class Session {

	private static final String TAG = Session.class.getSimpleName();

	private final Client client;
	private final Storage storage;
	/**
	 * Serialises upload between the upload thread and end on the caller's thread, so the two never
	 * send the same packets at once.
	 */
	private final Object uploadLock = new Object();
	private Thread uploadThread;
	private Bootstrap bootstrap;
	private Configuration configuration;
	private volatile boolean initialized = false; // login finished, online or offline
	private volatile boolean loggedIn = false; // the server has given this session its key
	private volatile boolean offline = false;
	private volatile boolean ended = false;
	/**
	 * Guarded by this object's monitor; a request made while a pass is running is kept, so the
	 * loop makes another pass afterwards.
	 */
	private boolean uploadRequested = false;

	/**
	 * The new active session. Until it logs in, its messages are stored under a temporary key.
	 */
	public Session(Client client) {
		this.client = client;
		// The random key names the storage until login replaces it with the server's key through
		// updateSessionInfo.
		this.storage = new Storage(client, new SessionInfo(Common.getCurrentTimestamp(), null, null, null, null,
				(String) null, Strings.randomString(), null));
		// The thread starts at once but waits in uploadLoop until login sets initialized.
		startUploadThread();
	}

	/**
	 * A session stored by an earlier run (offline or crashed), whose packets are to be uploaded.
	 */
	public Session(Client client, String sessionKey) {
		this.client = client;
		this.storage = new Storage(client, sessionKey);
		this.bootstrap = this.storage.getBootstrap();
		// only a login answered by the server stores a bootstrap
		this.loggedIn = this.bootstrap != null;
		this.initialized = true;
		// Ended, so no new message is taken; initialized, so the loop does not wait for a login;
		// the request below starts the upload at once.
		this.ended = true;
		startUploadThread();
		requestUpload();
	}

	public Client getClient() {
		return this.client;
	}

	public String getSessionKey() {
		return this.storage.getSessionKey();
	}

	public Storage getStorage() {
		return this.storage;
	}

	public Thread getUploadThread() {
		return this.uploadThread;
	}

	public Configuration getConfiguration() {
		return this.configuration;
	}

	public Bootstrap getBootstrap() {
		return this.bootstrap;
	}

	/**
	 * Login finished and not ended, and the server allows logging; a session that has not reached the
	 * server yet (offline) logs for later.
	 */
	public boolean canLog() {
		// E.g. no bootstrap and never logged in (offline) gives true; logged in but no bootstrap
		// gives false; otherwise the bootstrap decides.
		return this.initialized && !this.ended && (this.bootstrap == null ? !this.loggedIn : this.bootstrap.allowsLogging());
	}

	public boolean isInitialized() {
		return this.initialized;
	}

	public boolean isOffline() {
		return this.offline;
	}

	public boolean isActive() {
		return this.client.getActiveSession() == this;
	}

	public boolean isAnonymous() {
		return "anonymous@users.example".equals(this.storage.getEmail());
	}

	/**
	 * Logs in to the server; blocks, so it runs on a worker thread. On success the server's key
	 * replaces the temporary one, and the credentials are cached for the next start. When the
	 * server cannot be reached the session is initialized offline with the default configuration.
	 */
	public LoginResult login(String email, String password, double timestamp, String appKey, Version appVersion) {
		String storedCondition = this.storage.getInitialCondition();
		// A relogin resends the condition stored at the first attempt; stored text that is not a
		// JSON object gives null, which Tree leaves out of the request.
		Tree initialCondition = storedCondition != null ? Tree.fromJSON(storedCondition) : currentCondition();
		Tree request = new Tree();
		request.setValue(Protocol.LC.EMAIL, email);
		request.setValue(Protocol.LC.PASSWORD, password);
		request.setValue(Protocol.CC.TIMESTAMP, timestamp);
		request.setValue(Protocol.LC.APP_KEY, appKey);
		request.setValue(Protocol.LC.APP_VERSION, versionTree(appVersion));
		request.setValue(Protocol.LC.LIBRARY_VERSION, versionTree(this.client.getClientVersion()));
		request.setValue(Protocol.LC.MODE, modeName());
		request.setValue(Protocol.LC.INITIAL_CONDITION, initialCondition);

		JSONObject response = null;
		try {
			// An IOException leaves response null, which is the offline case below.
			response = Network.sendRequest("device/login", request);
		} catch (IOException e) {
			LibLog.w(TAG, "Server not reached at login: " + e);
		}
		// The temporary key is kept unless the server sends one.
		String sessionKey = getSessionKey();
		LoginResult result;
		if (response == null) {
			this.offline = true;
			this.configuration = Configuration.getDefault(this.client.getContext());
			result = LoginResult.OFFLINE;
		} else {
			// A reply without a status counts as an internal error, which resultOf maps to ERROR.
			String status = response.optString(Protocol.CC.STATUS, Protocol.SC.INTERNAL_ERROR);
			if (!Protocol.SC.OK.equals(status)) {
				LibLog.i(TAG, "Login refused: " + status);
				// A refusal returns before anything is stored or initialized is set, so the upload
				// loop keeps waiting.
				return resultOf(status);
			}
			try {
				sessionKey = response.getString(Protocol.CC.SESSION_KEY);
			} catch (JSONException e) {
				return LoginResult.ERROR;
			}
			JSONObject bs = response.optJSONObject(Protocol.LC.BOOTSTRAP);
			JSONObject conf = response.optJSONObject(Protocol.LC.CONFIGURATION);
			this.bootstrap = bs == null ? null : Bootstrap.fromJSONObject(bs);
			this.configuration = conf == null ? null : Configuration.fromJSONObject(conf);
			if (this.configuration == null) {
				// A reply without a usable configuration falls back to the default one.
				this.configuration = Configuration.getDefault(this.client.getContext());
			}
			this.offline = false;
			this.loggedIn = true;
			// Only the active session caches the credentials, so a relogin of a stored session
			// does not overwrite them.
			if (isActive()) {
				this.client.cacheValue("email", email);
				this.client.cacheValue("password", password);
			}
			// No bootstrap counts as not allowed to run; e.g. running allowed but logging not
			// allowed gives CANT_LOG.
			if (this.bootstrap == null || !this.bootstrap.allowsRunning()) {
				result = LoginResult.CANT_RUN;
			} else {
				result = this.bootstrap.allowsLogging() ? LoginResult.OK : LoginResult.CANT_LOG;
			}
		}
		// stores what a later login needs (a quick login has no password) and takes the server's key
		synchronized (this.storage) {
			// Taken under the storage lock because the upload thread reads the same Storage.
			this.storage.updateSessionInfo(new SessionInfo(timestamp, email, password == null ? "" : password, appKey,
					appVersion, initialCondition, sessionKey, this.bootstrap));
		}
		// Set only after the info is stored, so the woken upload thread sends under the new key.
		this.initialized = true;
		requestUpload();
		return result;
	}

	private static LoginResult resultOf(String status) {
		if (Protocol.SC.BAD_CREDENTIALS.equals(status)) {
			return LoginResult.WRONG_CREDENTIALS;
		} else if (Protocol.SC.BAD_APPLICATION.equals(status)) {
			return LoginResult.WRONG_APPLICATION;
		} else if (Protocol.SC.TOO_MANY_DEVICES.equals(status)) {
			return LoginResult.TOO_MANY_DEVICES;
		} else if (Protocol.SC.APPLICATION_INACTIVE.equals(status)) {
			return LoginResult.APPLICATION_INACTIVE;
		}
		return LoginResult.ERROR;
	}

	private static Tree versionTree(Version version) {
		Tree tree = new Tree();
		tree.setValue(Protocol.CC.NUMBER, version.getNumber());
		tree.setValue(Protocol.CC.NAME, version.getName());
		return tree;
	}

	private static String modeName() {
		switch (ClientConfig.get().getMode()) {
		case Silent:
			return Protocol.LC.MODE_SILENT;
		case Market:
			return Protocol.LC.MODE_MARKET;
		default:
			// Any mode other than Silent or Market is sent as QA.
			return Protocol.LC.MODE_QA;
		}
	}

	private Tree currentCondition() {
		Tree condition = new Tree();
		condition.setValue("model", Build.MODEL);
		condition.setValue("system", Build.VERSION.RELEASE);
		condition.setValue("screen", new ScreenCondition(this.client.getContext()).toTree());
		return condition;
	}

	/**
	 * Stores the message unless the configuration filters it out. A finished packet, or an issue,
	 * is uploaded at once.
	 *
	 * @throws IllegalStateException once the session has ended
	 */
	public void putMessage(Message message) {
		if (this.ended) {
			throw new IllegalStateException("Session has ended.");
		}
		// Before login finishes, every message is taken; after that, canLog decides, and a message
		// is dropped without notice when logging is not allowed.
		if (this.initialized && !canLog()) {
			return;
		}
		// before the server has answered, the default configuration filters (emulator, level)
		Configuration filter = this.configuration != null ? this.configuration : Configuration.getDefault(this.client.getContext());
		Tree tree = filter.filterMessage(message.getGroup(), message.toTree());
		// The configuration's filter returns null for a message it drops.
		if (tree == null) {
			return;
		}
		Map<String, File> attachments = message instanceof IssueMessage ? ((IssueMessage) message).getAttachments() : null;
		File packet;
		synchronized (this.storage) {
			packet = this.storage.storeMessage(message.getId(), tree.toMinifiedJSON(), attachments);
		}
		// Other messages wait in the open packet until it is finished or flush closes it.
		if (packet != null || message instanceof IssueMessage) {
			requestUpload();
		}
	}

	public void flush() {
		synchronized (this.storage) {
			// Closes the open packet so its messages can be uploaded now.
			this.storage.nextPacket();
		}
		requestUpload();
	}

	/**
	 * No more messages are taken; the stored ones are uploaded when the session can.
	 */
	public void scheduleEnd() {
		this.ended = true;
		requestUpload();
	}

	/**
	 * Ends the session and uploads its packets on the calling thread, if it is online.
	 */
	public void end() {
		scheduleEnd();
		// The interrupt makes the upload thread's wait throw, which ends its loop; the upload that
		// follows runs on this thread and waits on uploadLock for any pass still under way.
		this.uploadThread.interrupt();
		if (this.loggedIn && !this.offline) {
			upload();
		}
	}

	/**
	 * Deletes the session with all its packets and attachments.
	 */
	public void discard() {
		this.ended = true;
		this.uploadThread.interrupt();
		synchronized (this.storage) {
			File dir = new File(new File(this.client.getContext().getFilesDir(), Storage.SESSIONS_DIR), getSessionKey());
			// listFiles gives null when the directory does not exist, and the directory itself can
			// only be deleted once it is empty.
			File[] files = dir.listFiles();
			if (files != null) {
				for (File f : files) {
					f.delete();
				}
			}
			dir.delete();
		}
	}

	public void switchToOfflineMode() {
		LibLog.d(TAG, "Session " + getSessionKey() + " is offline");
		// Setting the flag is enough, because the upload loop starts no pass while the session is
		// offline.
		this.offline = true;
	}

	/**
	 * Resumes uploading; a session that never reached the server logs in first.
	 */
	public void switchToOnlineMode() {
		this.offline = false;
		requestUpload();
	}

	private synchronized void requestUpload() {
		this.uploadRequested = true;
		// Uses the same monitor as the wait in uploadLoop, so a wake-up cannot be lost between the
		// loop's check and its wait.
		notifyAll();
	}

	private void startUploadThread() {
		this.uploadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				uploadLoop();
			}
		});
		this.uploadThread.setName("GarberoUpload");
		this.uploadThread.setPriority(Thread.MIN_PRIORITY);
		// A daemon, so it does not keep the process from exiting.
		this.uploadThread.setDaemon(true);
		this.uploadThread.start();
	}

	private void uploadLoop() {
		try {
			while (true) {
				synchronized (this) {
					// All three must hold before a pass: an upload was requested, login has
					// finished and the session is online.
					while (!this.uploadRequested || !this.initialized || this.offline) {
						wait();
					}
					this.uploadRequested = false;
				}
				// When relogin fails, the request has already been used up, so the loop waits for
				// the next one.
				if (!this.loggedIn && !relogin()) {
					continue;
				}
				upload();
				// An ended session's thread stops once every packet is sent; a packet that fails
				// keeps the loop alive for a later request.
				if (this.ended && !hasPackets()) {
					return;
				}
			}
		} catch (InterruptedException e) {
			// ended, discarded, or the client has finished
		}
	}

	private boolean relogin() {
		if (this.storage.getAppKey() == null) {
			// stored before any login: there is nothing to log in with
			discard();
			return false;
		}
		LoginResult result = login(this.storage.getEmail(), this.storage.getPassword(), this.storage.getTimestamp(),
				this.storage.getAppKey(), this.storage.getAppVersion());
		// A stored session that the server refuses is deleted, while the active one keeps its
		// messages; discard interrupts this same thread, so its next wait throws and the loop
		// ends.
		if (result.isFailure() && !isActive()) {
			discard();
		}
		// True after OK, CANT_LOG or CANT_RUN; false after OFFLINE, a refusal or an error.
		return this.loggedIn;
	}

	private void upload() {
		synchronized (this.uploadLock) {
			File[] packets;
			synchronized (this.storage) {
				// The packet list is read under the storage lock, and sending happens outside that
				// lock, so messages can still be stored meanwhile.
				packets = this.storage.getPackets();
			}
			for (File packet : packets) {
				if (!new PacketSender(this).sendPacket(packet)) {
					// Stops at the first packet that is not sent, so no later packet is uploaded
					// ahead of it; the rest wait for the next pass.
					break;
				}
			}
		}
	}

	private boolean hasPackets() {
		synchronized (this.storage) {
			return this.storage.getPackets().length > 0;
		}
	}
}
