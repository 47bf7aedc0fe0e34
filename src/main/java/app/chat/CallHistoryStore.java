/*
 * Stores recent video and voice call entries in two SQLite tables, each row tagged with the
 * community and user given to the constructor. Every database method copies dbHelper into a local
 * and skips the database when it is null. After close, inserts therefore return false, deletes
 * return 0 and queries return an empty cursor. Successful inserts and deletes notify
 * HistoryListeners with a flag saying whether the video table changed. trimHistory keeps each
 * table to the last 14 days and at most 20 rows.
 */
package app.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.ibm.android.sametime.SametimeApplication;

import app.device.HtmlUtils;

import app.database.DatabaseHelper;

import app.log.AppLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class CallHistoryStore {

    /**
     * Participant(Cursor) reads positions 0 to 4 as _id, participant, timestamp, incoming and
     * connected, so both arrays must keep that order; AUDIO_COLUMNS adds the voice-only method
     * column last.
     */
    public static final String[] VIDEO_COLUMNS = new String[]{HistoryDbHelper.Columns._ID, HistoryDbHelper.Columns.PARTICIPANT_ID, HistoryDbHelper.Columns.TIMESTAMP, HistoryDbHelper.Columns.INCOMING, HistoryDbHelper.Columns.CONNECTED};

    public static final String[] AUDIO_COLUMNS = new String[]{HistoryDbHelper.Columns._ID, HistoryDbHelper.Columns.PARTICIPANT_ID, HistoryDbHelper.Columns.TIMESTAMP, HistoryDbHelper.Columns.INCOMING, HistoryDbHelper.Columns.CONNECTED, HistoryDbHelper.Columns.METHOD};

    /**
     * Volatile so that the null written by close is seen by other threads.
     */
    public volatile HistoryDbHelper dbHelper;

    public final String communityId;

    public final String userId;

    public final List<HistoryListener> listeners;

    public CallHistoryStore(Context context, String communityId, String userId) {
        super();
        // Every query and delete filters on both ids, so blank ones are rejected here.
        if (null == context || !HtmlUtils.hasNonWhitespace(communityId) || !HtmlUtils.hasNonWhitespace(userId)) {
            throw new IllegalArgumentException("context is null or community or user is null or empty");
        }

        this.dbHelper = new HistoryDbHelper(context);
        this.listeners = new ArrayList<HistoryListener>();
        this.communityId = communityId;
        this.userId = userId;
    }

    public void close() {
        try {
            // Listeners are cleared first so that the deletes done by trimHistory notify nobody.
            // trimHistory must run before dbHelper is cleared, because deleteRows skips the
            // database without a helper.
            synchronized (listeners) {
                listeners.clear();
            }

            trimHistory();

            // Take the helper into a local variable and clear the field before closing it
            DatabaseHelper h = dbHelper;
            // Clearing the field first makes other callers skip the database rather than use a
            // helper that is being closed.
            dbHelper = null;
            if (null != h) {
                while (h.isOpen()) {
                    h.close();
                }
            }

        } catch (Exception e) {
            AppLogger.fine(e, "in cleanup");
        }
    }

    /**
     * Deletes this community and user's rows that are strictly older than timestamp, in
     * milliseconds, and returns the count.
     */
    public final int deleteBefore(String table, long timestamp) {
        StringBuilder builder = new StringBuilder(100);
        builder.append(HistoryDbHelper.Columns.COMMUNITY_ID).append(" = ?").append(" AND ").append(HistoryDbHelper.Columns.USER_ID).append(" = ?").append(" AND ").append(HistoryDbHelper.Columns.TIMESTAMP).append(" < ?");
        final String selection = builder.toString();
        final String[] selectionArgs = new String[]{communityId, userId, String.valueOf(timestamp)};
        return deleteRows(table, selection, selectionArgs);
    }

    public final void trimHistory() {
        // Purge the history if it is over 14 days
        Calendar date = Calendar.getInstance();
        // Calendar.add rolls across month and year boundaries, giving the same wall-clock time 14
        // days earlier.
        date.add(Calendar.DAY_OF_MONTH, -14);
        long timestamp = date.getTimeInMillis();

        // The age purge runs first, so the 20-row limit counts only rows from the last 14 days.
        AppLogger.fine("Remove video chat history over 14 days - count: %d", deleteBefore(HistoryDbHelper.Tables.VIDEO_TABLE, timestamp));
        AppLogger.fine("Remove audio chat history over 14 days - count: %d", deleteBefore(HistoryDbHelper.Tables.VOICE_TABLE, timestamp));

        // Retain max 20 records in each table
        AppLogger.fine("Remove video chat history out of limit - count: %d", deleteBeyondLimit(HistoryDbHelper.Tables.VIDEO_TABLE, 20));
        AppLogger.fine("Remove audio chat history out of limit - count: %d", deleteBeyondLimit(HistoryDbHelper.Tables.VOICE_TABLE, 20));
    }

    /**
     * Copying under the lock lets callbacks run without holding it, so a listener may add or
     * remove listeners while it is being notified.
     */
    public final List<HistoryListener> snapshotListeners() {
        List<HistoryListener> listenerclone;
        synchronized (listeners) {
            listenerclone = new ArrayList<>(listeners);
        }
        return listenerclone;
    }

    public void removeListener(HistoryListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * The subquery picks the _id of the row at position maxRecordCount in newest-first order, and
     * every row of this community and user whose _id is at most that value is deleted. With 20,
     * the 21st newest row is the cut-off; with 20 rows or fewer, the subquery yields NULL and
     * nothing is deleted.
     */
    public final int deleteBeyondLimit(String tableName, int maxRecordCount) {
        StringBuilder subSelectionBuilder = new StringBuilder(200);
        subSelectionBuilder.append("SELECT ").append(HistoryDbHelper.Columns._ID).append(" FROM ").append(tableName).append(" WHERE ").append(HistoryDbHelper.Columns.COMMUNITY_ID).append(" = ? AND ").append(HistoryDbHelper.Columns.USER_ID).append(" = ? ORDER BY ").append(HistoryDbHelper.Columns.TIMESTAMP).append(" DESC LIMIT 1 OFFSET ?");

        StringBuilder outsideSelectionBuilder = new StringBuilder(100);
        outsideSelectionBuilder.append(HistoryDbHelper.Columns.COMMUNITY_ID).append(" = ? AND ").append(HistoryDbHelper.Columns.USER_ID).append(" = ? AND ");
        outsideSelectionBuilder.append(HistoryDbHelper.Columns._ID).append(" <= (").append(subSelectionBuilder.toString()).append(")");

        // Arguments follow placeholder order: the outer community and user, then the subquery's
        // community, user and offset.
        return deleteRows(tableName, outsideSelectionBuilder.toString(), new String[]{communityId, userId, communityId, userId, String.valueOf(maxRecordCount)});
    }

    public boolean deleteVoiceById(long id) {
        return deleteById(HistoryDbHelper.Tables.VOICE_TABLE, id);
    }

    public Cursor queryVoiceHistory(int limit) {
        return queryHistory(HistoryDbHelper.Tables.VOICE_TABLE, AUDIO_COLUMNS, limit);
    }

    /**
     * Null and already-registered listeners are ignored, so a listener is notified once per
     * change.
     */
    public void addListener(HistoryListener listener) {
        synchronized (listeners) {
            if (null != listener && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public final void notifyListeners(boolean video) {
        final List<HistoryListener> listeners = snapshotListeners();
        for (HistoryListener listener : listeners) {
            listener.onChanged(video);
        }
    }

    /**
     * Community and user are set before entry.putValues adds the entry's own columns. Only a
     * positive row id counts as success; it is then passed to entry.setRowId before listeners are
     * notified.
     */
    public boolean insertEntry(Participant entry) {
        boolean changed = false;
        DatabaseHelper h = dbHelper;
        if (h != null && entry != null) {
            ContentValues values = new ContentValues();

            values.put(HistoryDbHelper.Columns.COMMUNITY_ID, communityId);
            values.put(HistoryDbHelper.Columns.USER_ID, userId);
            entry.putValues(values);

            // MessageEntry instances go to the video table, and every other entry goes to the
            // voice table.
            final boolean video = entry instanceof MessageEntry;
            String tableName = video ? HistoryDbHelper.Tables.VIDEO_TABLE : HistoryDbHelper.Tables.VOICE_TABLE;

            final long rowId = h.getWritableDatabase().insert(tableName, null, values);
            changed = 0L < rowId;

            if (changed) {
                entry.setRowId(rowId);
                notifyListeners(video);
            }

            h.close();
        }
        return changed;
    }

    public boolean deleteVideoById(long id) {
        return deleteById(HistoryDbHelper.Tables.VIDEO_TABLE, id);
    }

    /**
     * Matches on _id alone, not on community or user; returns true when at least one row was
     * removed.
     */
    public final boolean deleteById(String table, long id) {
        return deleteRows(table, HistoryDbHelper.Columns._ID + " = ?", new String[]{String.valueOf(id)}) > 0;
    }

    /**
     * Notifies only when rows were deleted, passing true when table is the video table; returns 0
     * without notifying if the helper has been cleared.
     */
    public final int deleteRows(String table, String selection, String[] selectionArgs) {
        int rowCount = 0;
        DatabaseHelper h = dbHelper;
        if (h != null) {
            rowCount = h.getWritableDatabase().delete(table, selection, selectionArgs);
            h.close();

            if (rowCount > 0) {
                notifyListeners(HistoryDbHelper.Tables.VIDEO_TABLE.equals(table));
            }
        }
        return rowCount;
    }

    public Cursor queryVideoHistory(int limit) {
        return queryHistory(HistoryDbHelper.Tables.VIDEO_TABLE, VIDEO_COLUMNS, limit);
    }

    /**
     * The empty MatrixCursor with the requested columns is what a closed store returns. Otherwise
     * rows come newest first, and a limit of zero or less adds no LIMIT clause.
     */
    public final Cursor queryHistory(String table, String[] columns, int limit) {
        Cursor cursor = new MatrixCursor(columns);

        DatabaseHelper h = dbHelper;
        if (null != h) {
            cursor = h.getReadableDatabase().query(table, columns, HistoryDbHelper.Columns.COMMUNITY_ID + " = ? AND " + HistoryDbHelper.Columns.USER_ID + " = ?", new String[]{communityId, userId}, null, null, HistoryDbHelper.Columns.TIMESTAMP + " desc", limit > 0 ? String.valueOf(limit) : null);
            h.close();
        }
        return cursor;
    }

    public interface HistoryListener {

        void onChanged(boolean video);
    }

    public static class HistoryDbHelper extends DatabaseHelper {

        interface Tables {

            String VIDEO_TABLE = "recentVideo";

            String VOICE_TABLE = "recentVoice";
        }

        interface Columns {

            String _ID = "_id";

            String PARTICIPANT_ID = "participantId";

            String TIMESTAMP = "timestamp";

            String INCOMING = "incoming";

            String CONNECTED = "connected";

            String METHOD = "method";

            String COMMUNITY_ID = "communityId";

            String USER_ID = "userId";
        }

        public HistoryDbHelper(Context context) {
            super(context, SametimeApplication.getDbPath() + "avchats", 1, false);
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            AppLogger.traceEntry("Upgrading from DB version %d to %d for DB %s", oldVersion, newVersion, database.getPath());

            // Any version change drops both tables and recreates them, so stored history is
            // discarded rather than migrated.
            dropTables(database);
            onCreate(database);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            AppLogger.traceEntry("Database version: %d", database.getVersion());

            // The voice table adds a not-null method column, so voice inserts must supply it; "if
            // not exists" makes a repeated run harmless.
            StringBuilder builder = new StringBuilder(500);
            builder.append("create table if not exists ").append(Tables.VIDEO_TABLE).append(" (").append(Columns._ID).append(" integer primary key, ").append(Columns.PARTICIPANT_ID).append(" text not null, ").append(Columns.TIMESTAMP).append(" integer not null, ").append(Columns.INCOMING).append(" integer not null, ").append(Columns.CONNECTED).append(" integer not null, ").append(Columns.COMMUNITY_ID).append(" text not null, ").append(Columns.USER_ID).append(" text not null").append(");");
            database.execSQL(builder.toString());

            builder = new StringBuilder(500);
            builder.append("create table if not exists ").append(Tables.VOICE_TABLE).append(" (").append(Columns._ID).append(" integer primary key, ").append(Columns.PARTICIPANT_ID).append(" text not null, ").append(Columns.TIMESTAMP).append(" integer not null, ").append(Columns.INCOMING).append(" integer not null, ").append(Columns.CONNECTED).append(" integer not null, ").append(Columns.METHOD).append(" integer not null, ").append(Columns.COMMUNITY_ID).append(" text not null, ").append(Columns.USER_ID).append(" text not null").append(");");
            database.execSQL(builder.toString());
        }

        public void dropTables(SQLiteDatabase database) {
            AppLogger.traceEntry("Dropping all tables for db %s", database.getPath());

            StringBuilder builder = new StringBuilder(100);

            builder.append("drop table if exists ").append(Tables.VIDEO_TABLE).append(";");
            database.execSQL(builder.toString());

            builder = new StringBuilder(100);

            builder.append("drop table if exists ").append(Tables.VOICE_TABLE).append(";");
            database.execSQL(builder.toString());
        }
    }
}
