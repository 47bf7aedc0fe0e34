package app.device;

import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;
import android.text.format.Time;

import com.ibm.android.sametime.R;

import app.chat.ChatContentWrapper;
import app.crypto.AppCrypto;
import app.listeners.Person;
import app.log.AppLogger;
import app.session.SametimePreferences;
import app.session.SametimeSession;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class TranscriptManager
{
	/**
	 * This is the length of ESCAPE_SEP. decodeFileName also assumes one digit after the escape,
	 * which holds because SPLIT_CHARS has 9 characters (indexes 0 to 8).
	 */
	public static final int			escapeLength		= 3;
	public static List				loadingTranscripts	= Collections.synchronizedList(new ArrayList());
	public static List				writingTranscripts	= Collections.synchronizedList(new ArrayList());

	public static int				busyCount			= 0;

	private static final String		EXTERNAL_TRANSCRIPT_CONTAINER_DIR	= "SametimeTranscripts";
	private static final String		INTERNAL_TRANSCRIPT_CONTAINER_DIR	= "SametimeTranscripts";
	/**
	 * This separates the parts of transcript file names and also ends the per-user root folder
	 * name.
	 */
	private static final String		TRANSCRIPT_DIR_SEP					= "_%%";
	private static final String		ESCAPE_SEP							= "_%^";
	private static final String		SPLIT_CHARS							= "\\/:*?\"<>|";
	/**
	 * Every transcript line ends with this marker followed by the message time in epoch
	 * milliseconds.
	 */
	private static final String		SERVER_CMD_MARKER					= "_%^_%^";
	private static final int		SRV_CMD_UPDATE_SYSTEM_MESSAGE		= -2;
	private static final int		MAX_LINES							= 1000;
	private static final String		TRANSCRIPT_TXT_EXTENSION			= ".txt";
	private static final String		TRANSCRIPT_DAT_EXTENSION			= ".dat";
	private static final String		MULTIWAY_DIR_NAME					= "multiway";
	/**
	 * Names starting with eight digits, taken as yyyyMMdd by deleteExpiredTranscripts.
	 */
	private static final String		DATE_NAME_FILTER					= "\\d{8}(.|\\s)*";
	private static final char		CHAT_DAT_FORMATTER_NEW				= 'Z';

	/**
	 * Moves transcripts from the older directory layouts to the transcript root of the current user on a background
	 * thread. Nothing is done if the new root already exists.
	 * 
	 * @param ses
	 */
	public static void migrateTranscriptDirs(SametimeSession ses)
	{
		if (ses == null) {
			AppLogger.fine("No action performed because SametimeSession is null");
			return;
		}
		final Context ctx = ses.getContext();
		final SametimePreferences prefs = SametimePreferences.getInstance();
		final String transcriptRoot = transcriptPathFor(ses.getState(), prefs);

		if (transcriptRoot == null) {
			AppLogger.fine("No action performed because transcript root or PERSON_ME is null");
			return;
		}
		final String filesDir = ctx.getFilesDir().getAbsolutePath();
		final File newRoot = new File(filesDir, transcriptRoot);

		// The existing new root is taken as proof that the migration has already run.
		if (newRoot.exists()) // migration has already been done
		{
			return;
		}
		else {
			// Run this in the background
			Thread t = new Thread(new Runnable() {
				@Override
				public void run()
				{
					AppLogger.fine("upgrading chat history");
					beginTask();
					try {

						File v3TranscriptRootDir = new File(filesDir, "SametimeTranscripts" + File.separatorChar
								+ AppUtils.stripScheme(prefs.getServerUriString()));

						if (v3TranscriptRootDir.exists() && v3TranscriptRootDir.isDirectory()) {
							File[] children = v3TranscriptRootDir.listFiles();
							FileUtils.ensureDir(newRoot);

							for (File child : children) {

								if (child.isDirectory()) // plain files in v3TranscriptRootDir are ignored
								{
									File[] grandChildren = child.listFiles(new FileFilter() {
										@Override
										public boolean accept(File pathname)
										{
											return pathname.isFile();
										}
									});

									File newChatIdFolder = new File(newRoot, child.getName());

									// The target folder is created only when there are files to
									// move into it.
									if (grandChildren.length > 0 && !newChatIdFolder.exists()) {
										FileUtils.ensureDir(newChatIdFolder);
									}

									// Only plain files are moved. Each source is deleted after its
									// move, and then the chat folder itself.
									for (File grandChild : grandChildren) {
										FileUtils.moveFile(grandChild, new File(newChatIdFolder, grandChild.getName()));
										AppLogger.fine("moved: %s", grandChild.getName());
										deleteFile(grandChild);
									}
									deleteFile(child);
								}
							}
						}

						AppLogger.fine("finished upgrading chat history from v3 to v4");

						// Then migrate the .txt/.dat pairs stored in the root of external storage
						if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
							final File oldRoot = new File(Environment.getExternalStorageDirectory(),
									EXTERNAL_TRANSCRIPT_CONTAINER_DIR);

							if (oldRoot.exists()) {
								List<Person> all = ses.getConversations().getContacts();
								for (Person p : all) {
									String personID = p.getId();

									// Only persons in the current conversation list are migrated.
									// Their old files are deleted after splitting, whatever the
									// split returned.
									splitTranscriptByDay(transcriptRoot, personID, readOldTranscript(personID, oldRoot));
									deleteOldTranscript(personID, oldRoot);
								}
							}
						}

						AppLogger.fine("finished upgrading chat history");
					}
					catch (Exception ex) {
						AppLogger.fine("Error upgrading chat history: " + ex);
					}
					finally {
						endTask();
					}
				}
			}, "ArrangeTranscriptDir");
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
	}

	public static synchronized boolean isBusy()
	{
		return busyCount > 0;
	}

	/**
	 * busyCount counts running background tasks. Every caller pairs this with endTask, mostly in
	 * finally.
	 */
	public static synchronized void beginTask()
	{
		busyCount++;
	}

	public static void endTask()
	{
		// After each task the chat list is refreshed, so the UI shows files that were moved,
		// deleted or written.
		synchronized (TranscriptManager.class) {
			busyCount--;
		}
		SametimeSession s = SametimeSession.getCurrent();

		if (s != null)
			s.getChatListManager().notifyRefresh(); // update the UI with any new data

	}

	public static String readOldTranscriptTxt(File txtFile)
	{
		if (!txtFile.exists())
			return "";

		StringBuilder sb = new StringBuilder();
		BufferedReader br = null;

		try {
			br = new BufferedReader(new FileReader(txtFile));
			String line;
			while ((line = br.readLine()) != null)
				sb.append(line).append('\n');
		}
		catch (IOException ex) {
			AppLogger.fine(ex, "Error at readOldTranscriptTxt");
		}
		finally {
			closeQuietly(br);
		}
		return sb.toString();
	}

	/**
	 * On a background thread, either deletes the transcripts in external storage and the cache, or moves the transcript
	 * folders from external storage into the internal transcript folder.
	 * 
	 * @param ctx
	 *            context whose files directory holds the internal transcript folder
	 * @param clearTranscripts
	 *            if true, the external transcripts and the cache are deleted; otherwise they are moved to internal storage
	 */
	public static void setupTranscriptDir(final Context ctx, final boolean clearTranscripts)
	{
		Runnable r = new Runnable() {
			@Override
			public void run()
			{
				beginTask();
				try {
					File oldRoot = new File(Environment.getExternalStorageDirectory(), EXTERNAL_TRANSCRIPT_CONTAINER_DIR);

					if (clearTranscripts) {
						AppLogger.fine("transcript = %s", oldRoot.getPath());
						// "*" deletes every file regardless of extension, and then the emptied
						// folders.
						deleteTranscripts(oldRoot, "*"); // no confirm
						File cacheDir = FileUtils.getCacheDir();
						if (cacheDir != null) {
							AppLogger.fine("cache = %s", cacheDir.getPath());
							deleteTranscripts(cacheDir, "*"); // no confirm
						}
					}
					else if (oldRoot.exists()) {
						File targetRoot = new File(ctx.getFilesDir(), INTERNAL_TRANSCRIPT_CONTAINER_DIR);
						for (File c : oldRoot.listFiles()) {

							if (c.isDirectory()) {
								moveTranscripts(c, new File(targetRoot, c.getName()));
							}
						}

						// The old root is removed only when the moves left it empty. Plain files
						// at its top level keep it.
						if (oldRoot.listFiles().length == 0)
							deleteFile(oldRoot);
					}
				}
				catch (Exception ex) {
					AppLogger.fine("Error setting up transcript: " + ex);
				}
				finally {
					endTask();
				}
			}
		};
		Thread t = new Thread(r, "Setup transcript dir");
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	public static List parseTranscriptFileName(File f)
	{
		List parts = new ArrayList();
		String fn = f.getName();

		// This expects names of the form date + "_%%" + part + "_%%" + part + a 4-character
		// extension, e.g. "D_%%A_%%B.dat" gives [D, A, B]. The last two parts are decoded.
		int idx = fn.indexOf(TRANSCRIPT_DIR_SEP);
		parts.add(fn.substring(0, idx)); // date

		String t = fn.substring(idx + TRANSCRIPT_DIR_SEP.length());
		idx = t.indexOf(TRANSCRIPT_DIR_SEP);
		parts.add(decodeFileName(t.substring(0, idx)));

		t = fn.substring(fn.lastIndexOf(TRANSCRIPT_DIR_SEP) + TRANSCRIPT_DIR_SEP.length());
		parts.add(decodeFileName(t.substring(0, t.length() - 4)));

		return parts;
	}

	public static String readOldTranscriptDat(File datFile)
	{
		if (!datFile.exists())
			return "";

		StringBuilder sb = new StringBuilder();

		FileReader f = null;
		LineNumberReader lr = null;

		try {
			f = new FileReader(datFile);
			lr = new LineNumberReader(f);
			// The first line is a header and is skipped.
			readFileHeader(lr);
			int count = 0;
			// The first pass only sums the record lengths, so the oldest records can be dropped to
			// keep about MAX_LINES.
			int recordLength = readRecordLength(lr);

			while (recordLength != -1) {

				count += recordLength;
				lr.readLine();
				recordLength = readRecordLength(lr);
			}

			int delta = 0;

			if (count > MAX_LINES)
				delta = count - MAX_LINES;

			String line;
			// The reader cannot go back, so the file is reopened and the header skipped again for
			// the second pass.
			closeQuietly(lr);
			closeQuietly(f);

			f = new FileReader(datFile);
			lr = new LineNumberReader(f);
			readFileHeader(lr);
			recordLength = readRecordLength(lr);

			// Skip whole records until their lengths use up delta. The record that uses it up is
			// kept, so the kept total is over MAX_LINES by at most that record's length. For
			// example, lengths 100, 150, 900 give delta 150: the first record is skipped and 150 +
			// 900 are kept. When delta is 0, every record is kept.
			while (recordLength != -1) {

				delta -= recordLength;

				if (delta <= 0)
					break;

				lr.readLine();
				recordLength = readRecordLength(lr);
			}

			while (recordLength != -1) {

				line = null;
				try {
					AppCrypto crypto = AppCrypto.getInstance();
					String lineEnc = lr.readLine();
					line = crypto.decrypt(lineEnc);
				}
				catch (Exception e) {
					AppLogger.fine(e, "TransciptUtils readOldTranscriptDat calling AppCrypto");
				}

				// A line that fails to decrypt is dropped and reading goes on. Decrypted text is
				// appended with no separator added.
				if (line != null)
					sb.append(line);
				recordLength = readRecordLength(lr);
			}
		}
		catch (Exception e) {
			AppLogger.fine(e, "Exception in TransciptUtils readOldTranscriptDat = %s", datFile);
		}
		finally {
			closeQuietly(lr);
			closeQuietly(f);
		}
		return sb.toString();
	}

	public static String readFileHeader(LineNumberReader lr)
	{
		String header = null;

		try {
			header = lr.readLine();
		}
		catch (Exception e) {
			AppLogger.fine(e, "readFileHeader exception");
		}
		return header;
	}

	public static String readOldTranscript(String personID, File oldRoot)
	{
		AppLogger.fine("read old transcript for %s", personID);
		String bothTxt = "";

		if (oldRoot.exists()) {
			String p = oldRoot.getAbsolutePath();

			String encodedName = encodeFileName(personID);
			File txt = new File(p, encodedName + TRANSCRIPT_TXT_EXTENSION);
			StringBuilder sb = new StringBuilder(200);
			sb.append(readOldTranscriptTxt(txt));

			// The '\n' is added only when the .txt part is non-empty, so it separates the two
			// parts.
			if (sb.length() > 0)
				sb.append('\n');

			File dat = new File(p, encodedName + TRANSCRIPT_DAT_EXTENSION);
			sb.append(readOldTranscriptDat(dat));

			bothTxt = sb.toString();
		}
		return bothTxt;
	}

	/**
	 * Given a combined string in the format
	 * 
	 * AAA_%^_%^BBBB_%^_%^ ... X y <date> ( _%^_%^ then BBBB, then _%^_%^ then <date>) Text 1
	 * 
	 * AAA_%^_%^BBBB_%^_%^ ... X y <date> ( _%^_%^ then BBBB, then _%^_%^ then <date>) Text 1
	 * 
	 * Partition it into different transcript files by day
	 * */
	public static boolean splitTranscriptByDay(String transcriptRoot, String personId, String entireTranscript)
	{
		// new chat history will not require spliting
		if (entireTranscript.length() == 0) {
			return true;
		}

		SametimeSession session = SametimeSession.getCurrent();

		if (session == null) {
			AppLogger.fine("SametimeSession.getCurrentSession() is null");
			return false;
		}

		StringBuilder sb = new StringBuilder();
		// The cutoff comes from the retention setting in days. A negative (never delete) setting
		// keeps every day.
		int days = session.getSettings().getDeleteTranscriptsDays();
		long time7DaysBack = days < 0 ? Long.MIN_VALUE : daysAgoMillis(days);

		Time lastLineTime = null;
		Time lineTime;
		String thisLine = "";
		String lastLine = "";

		int nPos = 0;
		while ((nPos = entireTranscript.indexOf('\n')) >= 0) {
			// keep a track of the last 2 lines so when we see a system message like date change, we know that the
			// meaningful info to write exists on the 2nd line (the line that precedes this system message).
			if (thisLine.indexOf(SERVER_CMD_MARKER + SRV_CMD_UPDATE_SYSTEM_MESSAGE + SERVER_CMD_MARKER) == -1)
				lastLine = thisLine;

			thisLine = entireTranscript.substring(0, nPos);
			entireTranscript = entireTranscript.substring(nPos + 1);

			// skip lines that do not end with a marker followed by a time
			if (thisLine.length() == 0 || thisLine.lastIndexOf(SERVER_CMD_MARKER) < 0
					|| thisLine.length() < thisLine.lastIndexOf(SERVER_CMD_MARKER) + SERVER_CMD_MARKER.length())
				continue;

			String lastTranscriptTimeStr = thisLine.substring(thisLine.lastIndexOf(SERVER_CMD_MARKER) + SERVER_CMD_MARKER.length());

			if (!HtmlUtils.hasNonWhitespace(lastTranscriptTimeStr))
				continue;

			lineTime = new Time();
			// A time that is not numeric throws NumberFormatException out of this method.
			lineTime.set(Long.parseLong(lastTranscriptTimeStr.trim())); // use the msg time instead of the system time

			if (lastLineTime == null) {
				sb.append(thisLine).append('\n'); // first line of the transcript
			}
			else if (lastLineTime.year != lineTime.year || lastLineTime.yearDay != lineTime.yearDay) {
				// day has changed
				if (lastLineTime.toMillis(false) > time7DaysBack) {

					int idx;

					// A marker at index 0 leaves no name, so that day is not written.
					if ((idx = lastLine.indexOf(SERVER_CMD_MARKER)) > 0) {
						String fn = lastLine.substring(0, idx);

						// note, lastTranscriptTime will be on the lastline
						// but the file has to be ended with the last_Tran_Rec
						// for the previous date
						writeTranscriptFile(session.getContext(), personId, AppUtils.formatTime(lastLineTime, "yyyyMMdd"),
								transcriptRoot, sb.toString(), fn, false); // append is false
					}
				}

				// The buffer is cleared whether or not the previous day was written, so each file
				// holds exactly one day.
				sb.delete(0, sb.length());
				sb.append(thisLine).append('\n');
			}
			else {
				sb.append(thisLine).append('\n');
			}
			lastLineTime = lineTime;
		}

		// last item will be appended
		if (sb.length() > 0 && lastLineTime != null && lastLineTime.toMillis(false) > time7DaysBack
				&& lastLine.indexOf(SERVER_CMD_MARKER) > 0) {
			writeTranscriptFile(session.getContext(), personId, AppUtils.formatTime(lastLineTime, "yyyyMMdd"),
					transcriptRoot, sb.toString(), lastLine.substring(0, lastLine.indexOf(SERVER_CMD_MARKER)), false); // append is false
		}
		return true;
	}

	/**
	 * Delete a whole directory without asking, on the fly
	 * 
	 * @param folder
	 */
	public static void deleteTranscriptDir(File folder)
	{
		beginTask();
		FileUtils.deleteRecursively(folder);
		endTask();
	}

	public static long daysAgoMillis(int days)
	{
		Calendar cal = Calendar.getInstance();

		// A negative days value gives a time in the future, so every dated transcript counts as
		// expired.
		cal.add(Calendar.DAY_OF_MONTH, -1 * (days));
		return cal.getTimeInMillis();
	}

	public static String encodeFileName(String uriStr)
	{
		// encode a string so that it may be used for a file name
		String name = null;

		if (uriStr != null) {
			int length = uriStr.length();
			StringBuilder sb = new StringBuilder(length);
			char c;
			int index;

			for (int i = 0; i < length; i++) {
				c = uriStr.charAt(i);
				index = SPLIT_CHARS.indexOf(c);

				if (index == -1) {
					sb.append(c);
				}
				else {
					// Each reserved character becomes "_%^" plus its index in SPLIT_CHARS, e.g.
					// "a/b" becomes "a_%^1b". A null input returns null.
					sb.append(ESCAPE_SEP).append(index);
				}
			}
			name = sb.toString();
		}
		return name;
	}

	/**
	 * On a background thread, deletes the transcripts that are older than the number of days set in the preferences.
	 * A negative number of days means that all transcripts in the tree are deleted.
	 * 
	 * @param ctx
	 * @param freeSpace
	 *            if true, transcripts are deleted even when the preferences say never to delete
	 */
	public static void cleanExpiredHistory(final Context ctx, boolean freeSpace)
	{
		final int days = SametimePreferences.getInstance().getDeleteTranscriptsDays();

		// With freeSpace, a negative (never delete) setting still runs, and then deletes all dated
		// transcripts.
		if (days < 0 && !freeSpace) {
			AppLogger.fine("No action performed because preferences say never to delete");
			return;
		}

		Thread t = new Thread(new Runnable() {
			@Override
			public void run()
			{
				beginTask();
				try {
					deleteExpiredTranscripts(ctx, INTERNAL_TRANSCRIPT_CONTAINER_DIR, days);
				}
				catch (Exception ex) {
					AppLogger.fine("Error deleting chat history: " + ex);
				}
				finally {
					endTask();
				}
			}
		}, "Clean expired chat history");
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	/* External API to save Chat Data */
	public static void saveNewChatData(SametimeSession ses, ChatContentWrapper chat)
	{
		if (ses == null || chat == null) {
			AppLogger.fine("No action performed because session or chat wrapper is null");
			return;
		}

		if (chat.getChats().size() == 0)
			return;

		SametimePreferences prefs = ses.getSettings();

		if (!prefs.isEnableTranscripts())
			return;

		String history = chat.serializeNewChats();

		// only write when there is new chat data
		if (!HtmlUtils.hasNonWhitespace(history)) {
			AppLogger.fine("HistoryAPI no new chat data found to save in transcript");
			return;
		}
		else {
			AppLogger.fine("HistoryAPI found new chat data to save in transcript");
		}

		String root = transcriptPathFor(ses.getState(), prefs);

		if (root == null) {
			AppLogger.fine("No action performed because transcript root or PERSON_ME is null");
			return;
		}

		// determine the directory and subDirectory of the transcript
		boolean isNway = chat.isNWay();
		String dir = isNway ? new StringBuilder(root).append(File.separator).append(MULTIWAY_DIR_NAME).toString() : root;
		String subDir = isNway ? "" : chat.getChatId();

		// determine the file name. For Nway = timestamp_%%chatName
		String fileName = isNway ? AppUtils.getCompactTimestamp(chat.getTimestamp()) + TRANSCRIPT_DIR_SEP + chat.getNWayName()
				: AppUtils.getDateStamp();
		String lmt = chat.getLatestContent();

		// The preview stored in the file name is cut to 15 characters for N-way chats and 30
		// otherwise, and then wrapped in TRUNCATED_TEXT.
		lmt = (lmt.length() > (isNway ? 15 : 30)) ? ses.getContext().getString(R.string.TRUNCATED_TEXT,
				lmt.substring(0, (isNway ? 15 : 30))) : lmt;

		AppLogger.fine("HistoryAPI saving transcript : subdirectory %s, directory %s, filename %s", subDir, dir, fileName);
		writeTranscriptInBackground(ses, chat, subDir, dir, fileName, history, lmt);
	}

	public static void writeTranscriptInBackground(final SametimeSession ses, final ChatContentWrapper chat,
			final String subDir, final String dir, final String fileName, final String h1, final String h2)
	{
		// save the transcript in a background thread
		final String tName = "Transcript - " + chat.getChatId();

		// This runs on the caller's thread and blocks it in 1 s steps, with no limit, while a load
		// of the same file or a write for the same chat is listed.
		while (true) {
			synchronized (writingTranscripts) {
				if (!loadingTranscripts.contains(tName + fileName) && !writingTranscripts.contains(tName)) {
					// The name is added before the thread starts, so a second caller already waits. It is
					// removed in finally even when the write fails.
					writingTranscripts.add(tName);
					break;
				}
			}
			AppLogger.fine("%s waiting for load or write to finish", tName);
			SystemClock.sleep(1000);
		}

		Thread t = new Thread(new Runnable() {
			@Override
			public void run()
			{
				AppLogger.fine("%s writing transcript", tName);
				try {
					// The chat is marked saved only after a non-empty write.
					if (h1.length() > 0 && ses != null) // nothing to write out when h1 is empty
					{
						writeTranscriptFile(ses.getContext(), subDir, fileName, dir, h1, h2, true);
						ses.getChatListManager().markTranscriptSaved(chat);
						AppLogger.fine("HistoryAPI transcriptFile saved");
					}
				}
				catch (Exception ex) {
					AppLogger.fine("Error saving transcript: " + ex);
					AppLogger.fine(ex, "Error saving transcript");
				}
				finally {
					writingTranscripts.remove(tName);
					AppLogger.fine("%s done writing transcript", tName);
				}
			}
		}, tName);
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	public static void reloadTranscript(ChatContentWrapper chat)
	{
		// Loads the current day's transcript of the chat for the current session
		SametimeSession ses = SametimeSession.getCurrent();
		reloadTranscript(ses, chat, AppUtils.getDateStamp());
	}

	public static void reloadTranscript(final SametimeSession ses, final ChatContentWrapper chat, final String fileName)
	{
		if (ses == null)
			return;

		SametimePreferences prefs = SametimePreferences.getInstance();

		try {

			final String dir = transcriptPathFor(ses.getState(), prefs);

			if (dir == null) {
				AppLogger.fine("No action performed because transcript root or current user is null");
				return;
			}

			// if a placeholder, reloadTranscript without even checking if transcripts are enabled or not
			if (chat.isPlaceholder() || (prefs.isEnableTranscripts())) {
				// This name includes the file name, unlike the one used by
				// writeTranscriptInBackground.
				final String tName = "Transcript - " + chat.getChatId() + fileName;

				if (loadingTranscripts.contains(tName) || chat.isHistoryLoaded())
					return;

				// It waits up to 11 polls of 500 ms, about 5.5 s, and then returns without
				// loading.
				int i = 0;
				while (writingTranscripts.contains("Transcript - " + chat.getChatId())) {
					// if a writing task is already running, wait for it to complete (but not for too long)
					AppLogger.fine("%s waiting for write to finish", tName);
					SystemClock.sleep(500);

					if (++i > 10)
						return;
				}

				// One-to-one chats use their chat id folder. All others use the multiway folder
				// that saveNewChatData writes to.
				final String subDir = chat.isOneToOne() ? chat.getChatId() : MULTIWAY_DIR_NAME;
				loadingTranscripts.add(tName);

				Thread t = new Thread(new Runnable() {
					@Override
					public void run()
					{
						AppLogger.fine("%s loading transcript", tName);
						try {
							String c = loadTranscript(ses.getContext(), dir, subDir, fileName);
							boolean hasContents = HtmlUtils.hasNonWhitespace(c);
							AppLogger.fine("filename = %s, history hasContents = %b", fileName, hasContents);

							// here we determine whether we use chatData already on device, or whether
							// we retrieve it over network.
							if (!hasContents && !chat.isHistoryLoaded()) {
								AppLogger.fine("HistoryAPI no history content observed in transcript, loading remote history data");
								ses.getChatListManager().loadLatestHistory(chat);
								chat.setHistoryLoaded(true);
							}
							else {
								// if chat has contents i.e. it has data on device to load
								if (chat.parseChatBlock(c)) {
									// therefore we immediately load what we have on device and dosplay
									ses.getChatListManager().loadLocalHistory(chat);
									AppLogger.fine("HistoryAPI observed history content in transcript, loading local copy");
								}
								else // if the last msg in the chat is too old, a history has to be downloaded afresh
								{
									AppLogger.fine("found last chat in history is beyond the minimum date. So requesting recent history");
									ses.getChatListManager().loadLatestHistory(chat);
									chat.setHistoryLoaded(true);
								}
							}
						}
						catch (Exception ex) {
							AppLogger.fine("Error loading transcript: " + ex);
							AppLogger.fine(ex, "Error loading transcript");
						}
						finally {
							loadingTranscripts.remove(tName);
							AppLogger.fine("%s done loading", tName);
						}
					}
				}, tName);

				t.setPriority(Thread.MIN_PRIORITY);
				t.start();
			}
		}
		catch (Exception ex) {
			AppLogger.fine(ex, "reloadTranscript");
		}
	}

	public static void deleteExpiredTranscripts(Context ctx, String name, int dayOffset)
	{
		AppLogger.fine("Deleting expired transcripts from %s (dayOffset = %d)", name, dayOffset);

		if (ctx == null) {
			AppLogger.fine("No action performed because of null context");
			return;
		}

		File root = new File(ctx.getFilesDir(), name);

		if (!root.exists()) {
			AppLogger.fine("No action performed because transcript root folder does not exit");
			return;
		}

		long timeDaysBack = daysAgoMillis(dayOffset);

		// The expected layout is root / server / encoded user + "_%%" / chat id or multiway /
		// dated files.
		for (File serverName : root.listFiles()) {
			if (!serverName.isFile()) {
				for (File person_PersonSeparator : serverName.listFiles()) {

					// if we happen to stumble on a transcriptab with dangling multiway files
					if (person_PersonSeparator.isFile()) {

						deleteFile(person_PersonSeparator);
					}
					else {
						for (File chatID_or_MULTIWAY : person_PersonSeparator.listFiles()) {
							if (chatID_or_MULTIWAY.isDirectory()) {

								for (File file : chatID_or_MULTIWAY.listFiles()) {

									String d = file.getName();
									if (!file.isFile() || !d.matches(DATE_NAME_FILTER))
										continue;

									// d in the format yyyyMMdd
									Time time = new Time();
									// The name starts with yyyyMMdd. Time months are 0-based,
									// hence the -1. The day's local midnight is compared with the
									// cutoff.
									time.set(Integer.parseInt(d.substring(6, 8)), Integer.parseInt(d.substring(4, 6)) - 1,
											Integer.parseInt(d.substring(0, 4)));

									if (time.toMillis(false) < timeDaysBack) {
										deleteFile(file);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	public static boolean deleteFile(File file)
	{
		return FileUtils.deleteFile(file);
	}

	public static void deleteTranscripts(File dirOrFile, String name)
	{
		AppLogger.fine("delete transcript %s, type = ", dirOrFile.getPath(), name);

		if (!dirOrFile.exists())
			return;

		deleteTranscriptsRecursive(dirOrFile, "*".equals(name), name);
	}

	public static void deleteTranscriptsRecursive(File dirOrFile, boolean mustDelete, String name)
	{
		AppLogger.fine("delete transcript %s, type = ", dirOrFile.getPath(), name);

		if (dirOrFile.isFile()) {
			// Without mustDelete, only files whose lower-cased name ends with name are deleted.
			// Directories are deleted once empty.
			if (mustDelete || dirOrFile.getName().toLowerCase(Locale.US).endsWith(name))
				deleteFile(dirOrFile);
		}
		else {
			File[] files = dirOrFile.listFiles();

			for (File file : files) {
				deleteTranscriptsRecursive(file, mustDelete, name);
			}

			if (dirOrFile.listFiles().length == 0)
				deleteFile(dirOrFile);
		}
	}

	public static void moveTranscripts(File dirOrFile, File targetFile)
	{
		AppLogger.fine("move transcript from %s to %s", dirOrFile.getPath(), targetFile);

		if (!dirOrFile.exists())
			return;

		if (dirOrFile.isFile()) {
			FileUtils.ensureDir(targetFile);
			FileUtils.moveFile(dirOrFile, targetFile);
		}

		// Contents are moved recursively, and then the source directory is deleted.
		if (dirOrFile.isDirectory()) {
			File[] files = dirOrFile.listFiles();

			for (File file : files) {
				if (file.isFile()) {
					FileUtils.ensureDir(targetFile);
					FileUtils.moveFile(file, new File(targetFile, file.getName()));
				}
				else {
					moveTranscripts(file, new File(targetFile, file.getName()));
				}
			}
			deleteFile(dirOrFile);
		}
	}

	public static String transcriptPathFor(Person peer, SametimePreferences prefs)
	{
		String root = null;
		String userSd = peer != null ? peer.getId() : null;

		if (userSd != null)
		{
			StringBuilder sb = new StringBuilder(200);

			// The result is relative to the files directory, e.g. "SametimeTranscripts/<server
			// without scheme>/a_%^1b_%%" for the id "a/b". It is null when the peer or its id is
			// null.
			root = sb.append(INTERNAL_TRANSCRIPT_CONTAINER_DIR).append(File.separatorChar)
				.append(AppUtils.stripScheme(prefs.getServerUriString()))
				.append(File.separatorChar)
				.append(TranscriptManager.encodeFileName(userSd))
				.append(TRANSCRIPT_DIR_SEP).toString();
		}
		return root;
	}

	/**
	 * decode a name encoded by encodeFileName
	 * */
	public static String decodeFileName(String name)
	{
		if (name != null) {
			int length = name.length(), idx;
			StringBuilder sb = new StringBuilder(length);
			int i = 0; // index into the original string

			// Each escape is "_%^" followed by exactly one digit, an index into SPLIT_CHARS, e.g.
			// "a_%^1b" gives "a/b". If that character is not a valid index, the escape is copied
			// unchanged.
			while (i < length && (idx = name.indexOf(ESCAPE_SEP, i)) > -1) {
				try {
					char c = SPLIT_CHARS.charAt(Integer.parseInt(name.substring(idx + escapeLength, idx + escapeLength + 1)));
					sb.append(name.substring(i, idx)).append(c);
				}
				catch (Exception ex) {
					sb.append(name.substring(i, idx + escapeLength + 1));
				}
				i = idx + escapeLength + 1; // skip the character we just added
			}

			if (i < length)
				sb.append(name.substring(i));

			name = sb.toString();
		}
		return name;
	}

	public static void closeQuietly(Closeable closable)
	{
		FileUtils.closeQuietly(closable);
	}

	public static boolean isNoTranscriptWriting()
	{
		int s = writingTranscripts.size();
		AppLogger.fine("writingTranscript size = %d", s);
		return s == 0;
	}

	public static int readRecordLength(LineNumberReader rec)
	{
		char[] id = new char[46];
		int recordLength = -1;

		try {
			if (rec.read(id) == -1)
				return recordLength;
		}
		catch (Exception e) {
			return recordLength;
		}

		// A record header is 46 characters ending in '*'. Its first four characters are the record
		// length in hex, e.g. "01F4" gives 500. Any other last character gives -1, which ends the
		// callers' loops.
		int delim = id[45];

		if (delim == '*') {

			StringBuffer sb = new StringBuffer(46);

			for (int i = 0; i < id.length; i++)
				sb.append(id[i]);

			recordLength = Integer.parseInt(sb.toString().substring(0, 4), 16);
		}
		return recordLength;
	}

	public static boolean deleteOldTranscript(String personID, File oldRoot)
	{
		if (!oldRoot.exists())
			return false;

		AppLogger.fine("delete old transcript for %s", personID);
		String p = oldRoot.getAbsolutePath();
		String encodedName = encodeFileName(personID);

		File txt = new File(p, encodedName + TRANSCRIPT_TXT_EXTENSION);
		File dat = new File(p, encodedName + TRANSCRIPT_DAT_EXTENSION);

		deleteTranscripts(txt, TRANSCRIPT_TXT_EXTENSION);
		deleteTranscripts(dat, TRANSCRIPT_DAT_EXTENSION);
		return true;
	}

	/**
	 * @param subDir
	 *            sub directory below basePath, or empty for none
	 * @param fileName
	 *            a date stamp (yyyyMMdd), and in its absence, a more general name such as the chat file name
	 * @param basePath
	 *            generated using transcriptPathFor
	 * @param h1
	 *            text that is encrypted and written to the file
	 * @param h2
	 *            text that is encrypted into the file name, or empty
	 * @param append
	 */
	public static void writeTranscriptFile(Context ctx, String subDir, final String fileName, String basePath, String h1,
			String h2, boolean append)
	{
		if (ctx == null)
			return;

		String transcriptDirPath = new StringBuilder(ctx.getFilesDir().getAbsolutePath()).append(File.separator)
				.append(basePath)
				.toString();

		// append the subDir if needed
		transcriptDirPath = subDir.length() > 0 ? new StringBuilder(transcriptDirPath).append(File.separator)
				.append(encodeFileName(subDir))
				.toString()
				: transcriptDirPath;

		File transcriptDir = new File(transcriptDirPath);

		// creates the folder with all its parents if there's a need
		FileUtils.ensureDir(transcriptDir);

		// This returns quietly if the folder could not be created.
		if (!transcriptDir.exists()) {
			return;
		}

		String tsFileName = encodeFileName(fileName);
		File transcriptFile;
		SametimePreferences prefs = SametimePreferences.getInstance();

		if (h2.equals(""))
			transcriptFile = new File(transcriptDir.getAbsolutePath(),
					tsFileName + TRANSCRIPT_DIR_SEP + encodeFileName("") + TRANSCRIPT_DAT_EXTENSION);
		else
			transcriptFile = new File(transcriptDir.getAbsolutePath(), tsFileName + TRANSCRIPT_DIR_SEP
					+ encodeFileName(prefs.encrypt(h2)) + TRANSCRIPT_DAT_EXTENSION);

		if (transcriptDir.listFiles() != null) {
			// Any earlier file for the same date or name is renamed to the new name. The data is
			// kept and appended to, while the encrypted preview part of the name follows the
			// latest content.
			for (File f : transcriptDir.listFiles()) {
				// for each of those files that begin with the transcript file name
				if (f.getName().startsWith(tsFileName) && !f.renameTo(transcriptFile))
					AppLogger.fine("Failed to rename %s to %s", f, transcriptFile);
			}
		}

		AppLogger.fine("HistoryAPI transcriptFile %s", transcriptFile);

		// write text to the file, in most cases chat history will be appended
		OutputStreamWriter osw = null;

		try {
			String encryptedStr = prefs.encrypt(h1);

			// A null result writes nothing, although the renaming above has already happened.
			if (encryptedStr == null) {
				AppLogger.fine("saveTranscript Error: Encryption returned null. Ignore this writing.");
				return;
			}

			// The file is written as UTF-8 and appended to or replaced according to append.
			osw = new OutputStreamWriter(new FileOutputStream(transcriptFile, append), "UTF-8");
			osw.write(CHAT_DAT_FORMATTER_NEW);
			osw.write(encryptedStr);
		}
		catch (Exception ex) {
			AppLogger.fine("Error saving transcript: " + ex);
		}
		finally {
			closeQuietly(osw);
		}
	}

	public static String loadTranscript(Context ctx, String basePath, String subDir, String filename) throws IOException
	{
		StringBuilder transcriptDirPath = new StringBuilder(100).append(ctx.getFilesDir()).append(File.separator)
				.append(basePath)
				.append(File.separator)
				.append(encodeFileName(subDir));

		AppLogger.fine("HistoryAPI loading transcript from directoryPath %s, from file %s", transcriptDirPath, filename);
		File transcriptFile = null;

		// An 8-character name is taken as a yyyyMMdd prefix and matched against the folder. Any
		// other name is used as the exact file name.
		if (filename.length() == 8) {

			File transcriptDir = new File(transcriptDirPath.toString());

			if (!transcriptDir.exists())
				return "";

			File[] transcriptFiles = transcriptDir.listFiles();
			AppLogger.fine("transcriptDirPath: %s, files: %s", transcriptDir.getName(), Arrays.toString(transcriptFiles));

			if (transcriptFiles != null && transcriptFiles.length != 0) {

				for (File currentFile : transcriptFiles) {

					// iterate through each file and see which one corresponds to the filter name. Multiple entries will
					// cause only the last one to get through.
					if (currentFile.getName().startsWith(filename))
						transcriptFile = currentFile;
				}
			}
		}
		else {
			transcriptFile = new File(transcriptDirPath.toString(), filename);
		}

		// A missing or unmatched file gives "".
		if (transcriptFile == null || !transcriptFile.exists())
			return "";

		SametimePreferences prefs = SametimePreferences.getInstance();

		StringBuilder sb = new StringBuilder();
		BufferedReader br = null;

		try {
			br = new BufferedReader(new FileReader(transcriptFile));
			String line;

			// Each write starts with Z followed by the encrypted text, so a line can hold several encrypted parts.
			// Text before the first Z is decrypted on its own.

			while ((line = br.readLine()) != null) {

				int nPos = line.indexOf(CHAT_DAT_FORMATTER_NEW);
				// Text before the first Z is decrypted separately, but only when Z is at index 2
				// or later.
				if (nPos > 1) {

					String line0 = line.substring(0, nPos); // not inclusive of the pos for Z
					String line1 = line.substring(nPos); // begins with Z
					sb.append(prefs.decrypt(line0));
					line = line1;
				}
				// split the line at each Z
				if (line.charAt(0) == CHAT_DAT_FORMATTER_NEW) {
					int x = line.indexOf(CHAT_DAT_FORMATTER_NEW, 1);
					while (x > 0) {
						String line0 = line.substring(1, x);
						String line1 = line.substring(x);

						sb.append(prefs.decrypt(line0));
						line = line1;
						x = line.indexOf(CHAT_DAT_FORMATTER_NEW, 1);
					}
					sb.append(prefs.decrypt(line.substring(1)));
				}
				else { // for old history lines
					sb.append(prefs.decrypt(line));
				}
			}
		}
		finally {
			closeQuietly(br);
		}

		return sb.toString();
	}
}
