/*
 * Keeps one session's data in its own directory, named by the session key, inside a fixed sessions
 * folder under the app's files directory. Login, application, initial-condition and bootstrap data
 * go to separate line-based files, alongside a crash-flag file and packet files opened through
 * ConstrainedBuffer. Constructors either write caller-supplied session info out through
 * updateSessionInfo, or take a stored key and rebuild the info by reading those files back.
 * storageDirectory is shared state: ensureDirectory resolves it lazily, and changeSessionKey
 * renames it and reopens the buffer. Static helpers sort session directories by packet files or
 * the crash file.
 */
package com.garbero.android.session;

import android.util.Log;
import android.util.Pair;

import com.garbero.android.common.Bootstrap;
import com.garbero.android.common.SessionInfo;
import com.garbero.android.common.Tree;
import com.garbero.android.logic.Client;
import com.garbero.android.util.ConstrainedBuffer;
import com.garbero.android.util.Files;
import com.garbero.android.util.LibLog;
import com.garbero.android.util.Strings;
import com.garbero.android.variant.Version;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class Storage {
	public static final String TAG = Storage.class.getSimpleName();
	public static final String SESSIONS_DIR = "garbero_sessions";
	public static final String BOOTSTRAP_FILE = "bootstrap";
	public static final String INITIAL_CONDITION_FILE = "initial_condition";
	public final static String LOGIN_DATA_FILE = "login_data";
	public final static String APP_DATA_FILE = "app_data";
	public final static String MESSAGE_PREFIX = "bufferentry";
	public final static String PACKET_PREFIX = "constrainedbuffer";
	public final static String CRASH_FILE = "has_crash";
	private final Client client;
	private SessionInfo sessionInfo;
	private File storageDirectory = null;
	/**
	 * Current packet buffer, opened in storageDirectory by each constructor after the directory is
	 * resolved; it stays null if opening throws, and changeSessionKey only reopens it when it is
	 * non-null.
	 */
	ConstrainedBuffer<String> constrainedBuffer;

	/**
	 * Builds fresh SessionInfo from the arguments, with null as its last argument.
	 * updateSessionInfo then creates the directory and writes the data files before the buffer is
	 * opened, so the buffer lands inside that directory.
	 */
	public Storage(Client client, double timestamp, String email,
			String password, String appKey, Version appVersion,
			Tree initialCondition, String sessionKey, Bootstrap bootstrap) {
		LibLog.v(TAG, "Creating storage object for new session " + sessionKey);
		this.client = client;
		final SessionInfo si = new SessionInfo(timestamp, email, password,
				appKey, appVersion, initialCondition, sessionKey, bootstrap,
				null);
		updateSessionInfo(si);
		try {
			constrainedBuffer = new ConstrainedBuffer<String>(
					storageDirectory);
		} catch (IOException e) {
			LibLog.e(TAG, "cannot create packet buffer", e);
		}
	}

	/**
	 * Same flow as the fresh-session constructor, but with caller-built info; an IOException from
	 * the buffer is only printed to stderr.
	 */
	public Storage(Client client, SessionInfo sessionInfo) {
		if (sessionInfo == null)
			throw new IllegalArgumentException("Session info must not be null");
		LibLog.v(TAG, "Creating storage object for new session "
				+ sessionInfo.getSessionKey());
		this.client = client;
		updateSessionInfo(sessionInfo);
		try {
			constrainedBuffer = new ConstrainedBuffer<String>(
					storageDirectory);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Restores a stored session. The directory must be resolved before readData, because every
	 * reader resolves its file against storageDirectory. Values missing on disk fall back to those
	 * of the blank SessionInfo created here.
	 */
	public Storage(Client client, String sessionKey) {
		LibLog.v(TAG, "Creating storage object for stored session "
				+ sessionKey);
		this.client = client;
		sessionInfo = new SessionInfo();
		sessionInfo.setSessionKey(sessionKey);
		ensureDirectory(sessionKey);
		readData();
		try {
			constrainedBuffer = new ConstrainedBuffer<String>(
					storageDirectory);
		} catch (IOException e) {
			LibLog.e(TAG, "cannot create packet buffer", e);
		}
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
	 * Installs a blank SessionInfo first, so changeSessionKey works on that object rather than the
	 * caller's. It moves or creates the directory for the new key. Only after that is the caller's
	 * object stored, as is, and all four files rewritten by saveData.
	 */
	public void updateSessionInfo(SessionInfo sessionInfo) {
		if (sessionInfo == null)
			throw new IllegalArgumentException("New session info must not be null");
		this.sessionInfo = new SessionInfo();
		changeSessionKey(sessionInfo.getSessionKey());
		this.sessionInfo = sessionInfo;
		saveData();
	}

	/**
	 * Does nothing once storageDirectory is set, even when given a different key; it also copies
	 * the key into sessionInfo. A failed mkdirs is only logged, and later file writes then fail
	 * and are logged by their writers.
	 */
	private void ensureDirectory(final String sessionKey) {
		if (storageDirectory == null) {
			sessionInfo.setSessionKey(sessionKey);
			final File sessionsDir = new File(client.getContext()
					.getFilesDir(), SESSIONS_DIR);
			storageDirectory = new File(sessionsDir, sessionKey);
			if (!storageDirectory.exists())
				if (!storageDirectory.mkdirs())
					LibLog.d(TAG, "Failed to create storage directory "
							+ storageDirectory.getAbsolutePath());
				else
					LibLog.v(TAG, "Created storage directory "
							+ storageDirectory.getAbsolutePath());
		}
	}

	/**
	 * Each reader returns its stored value or the current sessionInfo value, so the rebuilt info
	 * keeps the session key and loses nothing that was already set.
	 */
	private void readData() {
		final LoginData loginData = readLoginData();
		final Pair<String, Version> appData = readApplicationData();
		final String initialCondition = readInitialCondition();
		final Bootstrap bootstrap = readBootstrap();
		sessionInfo = new SessionInfo(loginData.timestamp, loginData.email,
				loginData.password, appData.first, appData.second,
				initialCondition, sessionInfo.getSessionKey(), bootstrap, null);
	}

	/**
	 * Expects three lines: email, password, timestamp. With only one or two lines the index access
	 * throws, and all three fall back, even an email already read. For example, a file holding
	 * just one address line drops it and uses sessionInfo's email.
	 */
	private LoginData readLoginData() {
		String email;
		String password;
		double timestamp;
		final String[] loginData = Files.readLines(new File(storageDirectory,
				LOGIN_DATA_FILE));
		if (loginData != null && loginData.length > 0)
			try {
				email = loginData[0];
				password = loginData[1];
				timestamp = Double.parseDouble(loginData[2]);
			} catch (Exception e) { // fall to default data
				email = sessionInfo.getEmail();
				password = sessionInfo.getPassword();
				timestamp = sessionInfo.getTimestamp();
			}
		else {
			LibLog.w(TAG, "Could not read login data for session "
					+ sessionInfo.getSessionKey());
			email = sessionInfo.getEmail();
			password = sessionInfo.getPassword();
			timestamp = sessionInfo.getTimestamp();
		}
		return new LoginData(timestamp, email, password, null);
	}

	/**
	 * Expects key, version number and version name on three lines; unlike readLoginData, a bad
	 * number or short file throws out of this method and the constructor.
	 */
	private Pair<String, Version> readApplicationData() {
		String appKey;
		Version appVersion;
		final String[] appData = Files.readLines(new File(storageDirectory,
				APP_DATA_FILE));
		if (appData != null && appData.length > 0) {
			appKey = appData[0];
			appVersion = new Version(Integer.parseInt(appData[1]), appData[2]);
		} else {
			LibLog.w(TAG, "Could not read application data for session "
					+ sessionInfo.getSessionKey());
			appKey = sessionInfo.getAppKey();
			appVersion = sessionInfo.getAppVersion();
		}
		return Pair.create(appKey, appVersion);
	}

	/**
	 * A null result means the file could not be read, and the in-memory initial condition is used
	 * instead.
	 */
	private String readInitialCondition() {
		String initialCondition = Files.readFile(new File(storageDirectory,
				INITIAL_CONDITION_FILE), 0L);
		if (initialCondition == null) {
			LibLog.w(TAG, "Could not read initial condition for session "
					+ sessionInfo.getSessionKey());
			initialCondition = sessionInfo.getInitialCondition();
		}
		return initialCondition;
	}

	/**
	 * Line one is the permissions integer, and line two the update flag. Boolean.parseBoolean
	 * gives true only for "true", ignoring case, so any other text yields a plain Bootstrap. A
	 * one-line file throws on bs[1].
	 */
	private Bootstrap readBootstrap() {
		Bootstrap bootstrap;
		final String[] bs = Files.readLines(new File(storageDirectory,
				BOOTSTRAP_FILE));
		if (bs != null && bs.length > 0) {
			final int permissions = Integer.parseInt(bs[0]);
			final boolean update = Boolean.parseBoolean(bs[1]);
			if (update) {
				bootstrap = parseBootstrapWithUpdate(permissions, bs);
			} else
				bootstrap = new Bootstrap(permissions);
		} else {
			LibLog.w(TAG, "Could not read bootstrap for session "
					+ sessionInfo.getSessionKey());
			bootstrap = sessionInfo.getBootstrap();
		}
		return bootstrap;
	}

	/**
	 * Line three holds "number name", split at the first space only, so "12 1.4 beta" gives number
	 * 12 and name "1.4 beta". Line four is the link. Every later line is joined back with newlines
	 * into the change log, undoing the single multi-line write in saveBootstrap; a 6-line file
	 * gives a 2-line log.
	 */
	private Bootstrap parseBootstrapWithUpdate(int permissions, String[] bs) {
		Version currentVersion;
		String updateLink;
		String changeLog;
		final String[] currVersion = bs[2].split(" ", 2);
		currentVersion = new Version(Integer.parseInt(currVersion[0]),
				currVersion[1]);
		updateLink = bs.length > 3 ? bs[3] : null;
		changeLog = null;
		if (bs.length > 4) {
			final String[] cl = new String[bs.length - 4];
			System.arraycopy(bs, 4, cl, 0, cl.length);
			changeLog = Strings.join(cl, "\n");
		}
		return updateLink != null ? new Bootstrap(permissions, currentVersion,
				updateLink, changeLog, null) : new Bootstrap(permissions,
				currentVersion);
	}

	/**
	 * Each writer returns early when its fields are null, leaving any file from earlier in place.
	 */
	private void saveData() {
		saveLoginData();
		saveApplicationData();
		saveInitialCondition();
		saveBootstrap();
	}

	/**
	 * Overwrites the file, not appending. Email and password must hold no line breaks, or
	 * readLoginData reads the wrong lines. Double.toString output parses back exactly with
	 * Double.parseDouble.
	 */
	private void saveLoginData() {
		if (sessionInfo.getEmail() == null
				|| sessionInfo.getPassword() == null)
			return;
		final String fileName = LOGIN_DATA_FILE;
		try {
			final FileWriter fw = new FileWriter(
					new File(storageDirectory, fileName), false);
			// A write failure is logged here and the finally block still closes the writer; a
			// failure to open or close reaches the outer catch.
			try {
				fw.write(sessionInfo.getEmail() + "\n");
				fw.write(sessionInfo.getPassword() + "\n");
				fw.write(Double.toString(sessionInfo.getTimestamp()) + "\n");
			} catch (Exception e) {
				Log.w(TAG, "failed to save login data", e);
			} finally {
				fw.close();
			}
		} catch (IOException e) {
			LibLog.e(TAG, "Could not write login data to file.");
		}
	}

	/**
	 * Three lines in the order readApplicationData expects: key, version number, version name.
	 */
	private void saveApplicationData() {
		if (sessionInfo.getAppKey() == null
				|| sessionInfo.getAppVersion() == null)
			return;
		final String fileName = APP_DATA_FILE;
		try {
			final FileWriter fw = new FileWriter(
					new File(storageDirectory, fileName), false);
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

	/**
	 * Written whole with no trailing newline, since it is read back as one string rather than as
	 * lines.
	 */
	private void saveInitialCondition() {
		if (sessionInfo.getInitialCondition() == null)
			return;
		final String fileName = INITIAL_CONDITION_FILE;
		try {
			final FileWriter fw = new FileWriter(
					new File(storageDirectory, fileName), false);
			try {
				fw.write(sessionInfo.getInitialCondition());
			} finally {
				fw.close();
			}
		} catch (IOException e) {
			LibLog.e(TAG, "Could not write initial condition to file.");
		}
	}

	/**
	 * Writes the layout readBootstrap parses: permissions, update flag, then, only with an update,
	 * "number name" on one line. The change log is written only after a link, so a log without a
	 * link is not stored.
	 */
	private void saveBootstrap() {
		if (sessionInfo.getBootstrap() == null)
			return;
		final String fileName = BOOTSTRAP_FILE;
		try {
			final FileWriter fw = new FileWriter(
					new File(storageDirectory, fileName), false);
			try {
				Bootstrap bs = sessionInfo.getBootstrap();
				fw.write(Integer.toString(bs.getPermissions()) + "\n");
				fw.write(Boolean.toString(bs.hasUpdate()) + "\n");
				if (bs.hasUpdate()) {
					Version ver = bs.getCurrentVersion();
					fw.write(Integer.toString(ver.getNumber()) + " "
							+ ver.getName() + "\n");
					if (bs.getUpdateLink() != null) {
						fw.write(bs.getUpdateLink() + "\n");
						if (bs.getChangeLog() != null)
							fw.write(bs.getChangeLog() + "\n");
					}
				}
			} finally {
				fw.close();
			}
		} catch (IOException e) {
			LibLog.e(TAG, "Could not write bootstrap to file.");
		}
	}

	/**
	 * Validates the key only after logging. It resolves the old directory from the old key, a
	 * no-op if already set, then records the new key and renames the directory to a sibling named
	 * by it. For example, key a to b moves .../a to .../b. A failed rename is only logged, and a
	 * fresh directory for the new key is still resolved and created.
	 */
	public void changeSessionKey(final String sessionKey) {
		LibLog.v(TAG, "Changing session key from "
				+ (sessionInfo.getSessionKey() != null ? sessionInfo
						.getSessionKey() : "<none>") + " to " + sessionKey);
		if (sessionKey == null || sessionKey.length() == 0)
			throw new IllegalArgumentException(
					"Session key must not be null or empty.");
		if (sessionInfo.getSessionKey() != null)
			ensureDirectory(sessionInfo.getSessionKey());
		sessionInfo.setSessionKey(sessionKey);
		if (storageDirectory != null) {
			if (!storageDirectory.renameTo(new File(storageDirectory
					.getParentFile(), sessionKey)))
				LibLog.e(TAG,
						"Could not rename storage directory for session with (new) key="
								+ sessionKey);
		}
		// Cleared so ensureDirectory computes the path for the new key instead of keeping the old
		// one.
		storageDirectory = null;
		ensureDirectory(sessionKey);
		if (constrainedBuffer != null)
			try {
				// Reopens the buffer under the same file name inside the renamed directory, since
				// its old path no longer exists after the move.
				constrainedBuffer = new ConstrainedBuffer<String>(new File(
						storageDirectory, constrainedBuffer.getStorageFile().getName()));
			} catch (IOException e) {
				LibLog.e(TAG, "cannot reopen packet buffer", e);
			}
		LibLog.v(TAG, "Session key changed to " + sessionInfo.getSessionKey());
	}

	/**
	 * The crash flag is just whether the crash file exists; both flag methods throw if no
	 * directory has been resolved.
	 */
	public boolean hasCrashed() {
		if (storageDirectory == null)
			throw new IllegalStateException("No storage directory");
		final File crashFile = new File(storageDirectory, CRASH_FILE);
		return crashFile.exists();
	}

	/**
	 * Touches the file only when the requested state differs, so repeated calls with the same
	 * value do nothing.
	 */
	public void setCrashFlag(final boolean crashed) {
		if (storageDirectory == null)
			throw new IllegalStateException("No storage directory");
		final File crashFile = new File(storageDirectory, CRASH_FILE);
		final boolean crashFileExists = crashFile.exists();
		if (crashed && !crashFileExists)
			createCrashFile(crashFile);
		else if (!crashed && crashFileExists)
			deleteCrashFile(crashFile);
	}

	private void createCrashFile(final File crashFile) {
		try {
			if (!crashFile.createNewFile())
				LibLog.w(TAG, "Failed to flag the session "
						+ sessionInfo.getSessionKey() + " as crashed");
		} catch (IOException e) {
			LibLog.e(TAG, "Failed to flag the session "
					+ sessionInfo.getSessionKey() + " as crashed", e);
		}
	}

	private void deleteCrashFile(final File crashFile) {
		if (!crashFile.delete())
			LibLog.w(TAG, "Failed to remove the crash flag from session "
					+ sessionInfo.getSessionKey());
	}

	/**
	 * Stores a message with no id and no attachments.
	 */
	public ConstrainedBuffer<String> storeMessage(final String message) {
		return storeMessage(null, message, null);
	}

	/**
	 * Appends to the current buffer, where an IOException is only printed. It then moves
	 * attachments and returns the same buffer object either way.
	 */
	public ConstrainedBuffer<String> storeMessage(final String id,
			final String message, List<Pair<String, File>> attachments) {
		try {
			constrainedBuffer.add(message);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (attachments != null) {
			moveMessageAttachments(id, attachments);
		}
		return constrainedBuffer;
	}

	/**
	 * Each target name is the pair's type, its list index, "_" and the message id, then the source
	 * file's extension; ("image", photo) at index 0 with id 42 becomes "image0_42" plus that
	 * extension. indexOf compares pairs by value, so duplicate pairs share an index and the second
	 * hits the exists check. Files are moved, not copied, and any failure skips just that file.
	 */
	private void moveMessageAttachments(final String messageId,
			final List<Pair<String, File>> attachments) {
		for (final Pair<String, File> e : attachments) {
			final File f = new File(storageDirectory, e.first
					+ attachments.indexOf(e) + "_" + messageId
					+ Files.getExtension(e.second.getName()));
			if (!e.second.exists())
				LibLog.e(TAG, "File " + e.second + " does not exist");
			else if (f.exists())
				LibLog.e(TAG, "File " + f + " already exists");
			else if (!e.second.renameTo(f))
				LibLog.e(TAG, "Failed to move attachment file from "
						+ e.second + " to " + f.getAbsolutePath());
		}
	}

	/**
	 * Opens every file whose name starts with the packet prefix, the current buffer's file
	 * included; a file that fails to open is printed and skipped. A null listing yields an empty
	 * list.
	 */
	public List<ConstrainedBuffer<String>> getPackets() {
		if (sessionInfo.getSessionKey() == null)
			throw new IllegalStateException("No session key available.");
		ensureDirectory(sessionInfo.getSessionKey());
		File[] res = storageDirectory.listFiles(
				new FilenameFilter() {
					@Override
					public boolean accept(final File dir, final String filename) {
						return filename.startsWith(PACKET_PREFIX);
					}
				});
		List<ConstrainedBuffer<String>> packets;
		if (res == null) {
			packets = new ArrayList<ConstrainedBuffer<String>>();
		} else {
			packets = new ArrayList<ConstrainedBuffer<String>>();
			for (int i = 0; i < res.length; i++) {
				try {
					ConstrainedBuffer<String> packet = new ConstrainedBuffer<String>(
							res[i]);
					packets.add(packet);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return packets;
	}

	/**
	 * Matches names ending in "_" plus id plus the file's own extension. The type is the text
	 * before "_"+id, so the index digits stay in it: "image0_42" yields "image0".
	 */
	public List<Pair<String, File>> getAttachments(final String id) {
		final List<Pair<String, File>> res = new ArrayList<Pair<String, File>>();
		if (storageDirectory == null)
			return res;
		File[] files = storageDirectory.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(final File dir, final String filename) {
				return filename.endsWith("_" + id + Files.getExtension(filename));
			}
		});
		for (final File file : files) {
			final String type = file.getName().split("_" + id)[0];
			res.add(new Pair<String, File>(type, file));
		}
		return res;
	}

	/**
	 * Session directories holding at least one packet file; plain files list as null and are
	 * excluded, and a missing sessions folder gives an empty array.
	 */
	public static String[] listCurrentSessions(final Client client) {
		if (client == null)
			throw new IllegalArgumentException("Client must not be null");
		final File sessionsDir = new File(client.getContext()
				.getFilesDir(), SESSIONS_DIR);
		String[] res = sessionsDir.list(new FilenameFilter() {
			@Override
			public boolean accept(final File dir, final String filename) {
				File sessionDir = new File(dir, filename);
				String[] msgFiles = sessionDir.list(new FilenameFilter() {
					@Override
					public boolean accept(final File dir, final String filename) {
						return filename.startsWith(PACKET_PREFIX);
					}
				});
				return msgFiles != null && msgFiles.length > 0;
			}
		});
		if (res == null)
			res = new String[0];
		return res;
	}

	/**
	 * Session directories that contain the crash-flag file.
	 */
	public static String[] listCrashedSessions(final Client client) {
		if (client == null)
			throw new IllegalArgumentException("Client must not be null");
		final File sessionsDir = new File(client.getContext()
				.getFilesDir(), SESSIONS_DIR);
		String[] res = sessionsDir.list(new FilenameFilter() {
			@Override
			public boolean accept(final File dir, final String filename) {
				File sessionDir = new File(dir, filename);
				String[] crashFiles = sessionDir.list(new FilenameFilter() {
					@Override
					public boolean accept(final File dir, final String filename) {
						return filename.equals(CRASH_FILE);
					}
				});
				return crashFiles != null && crashFiles.length > 0;
			}
		});
		if (res == null)
			res = new String[0];
		return res;
	}

	/**
	 * The exact complement of listCurrentSessions: entries with no packet files, including plain
	 * files, whose listing is null.
	 */
	public static String[] listCompletedSessions(final Client client) {
		if (client == null)
			throw new IllegalArgumentException("Client must not be null");
		final File sessionsDir = new File(client.getContext()
				.getFilesDir(), SESSIONS_DIR);
		String[] res = sessionsDir.list(new FilenameFilter() {
			@Override
			public boolean accept(final File dir, final String filename) {
				File sessionDir = new File(dir, filename);
				String[] msgFiles = sessionDir.list(new FilenameFilter() {
					@Override
					public boolean accept(final File dir, final String filename) {
						return filename.startsWith(PACKET_PREFIX);
					}
				});
				return msgFiles == null || msgFiles.length == 0;
			}
		});
		if (res == null)
			res = new String[0];
		return res;
	}

	/**
	 * Delegates to resetStorage on the current buffer, the same object storeMessage returns; an
	 * IOException is printed and swallowed.
	 */
	public void newPacket() {
		try {
			constrainedBuffer.resetStorage();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
