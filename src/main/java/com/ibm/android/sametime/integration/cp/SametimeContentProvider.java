/*
 * Exposes the chat contacts, presence and account settings of the app to other apps through
 * content URIs under one authority. A client first queries GETHANDLE to get a session id; that id,
 * as the last path segment of PERSON/#, PEOPLE/#, UPDATEDPEOPLE/# or APPID/#, selects a
 * UserWatchList in `sessions`, where insert adds watched users, delete removes them or ends the
 * session, and query returns watched or changed users. setSession registers the provider as a
 * listener on the current session's chat manager and contact list, and person events are then
 * forwarded to every watch list. Login, logout, state and count callbacks update `connected` and
 * `hasContactList` and notify observers of SAMETIME_URI. The static `instance` points to the
 * newest provider, which takes over the sessions and pending searches of the one before it.
 */
package com.ibm.android.sametime.integration.cp;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.contacts.watch.UserWatchList;
import app.device.AppUtils;
import app.device.HtmlUtils;
import app.listeners.BuddyListManager;
import app.listeners.GroupListener;
import app.listeners.Person;
import app.listeners.SearchCache;
import app.log.AppLogger;
import app.provider.ChatContract;
import app.session.CommunityPreference;
import app.session.CommunityProxy;
import app.session.ProxyListener;
import app.session.SametimePreferences;
import app.session.SametimeSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 *
 * A Sametime ContentProvider.
 */
public class SametimeContentProvider extends ContentProvider
	implements GroupListener.CountListener, GroupListener.PersonListener, SearchCache.SearchCallback,
	ProxyListener, ChatContract {

   /**
    * Single column of the GETHANDLE cursor, which carries the decimal id of the newly created
    * watch-list session.
    */
   public static final String[] idColumns = new String[] {
      "Id"
   };
   /**
    * Columns of the GETSTINFO cursor, filled in getStatusCursor with a single row.
    */
   public static final String[] statusColumns = new String[] {
      "ST_STATUS",
      "ST_VERSION",
      "ST_CP_VERSION"
   };
   /**
    * Columns of the GETSTCOMMUNITYINFO cursor, filled with one row per configured community in
    * getCommunitiesCursor.
    */
   public static final String[] communityColumns = new String[] {
      "ST_COMMUNITY_NAME",
      "ST_COMMUNITY_ADDRESS",
      "ST_COMMUNITY_PORT",
      "ST_COMMUNITY_USERID",
      "ST_COMMUNITY_PASSWORD",
      "ST_IS_ACTIVE_COMMUNITY"
   };
   public static final String[] cachedColumns = new String[] {
      "userInfoCached",
      "userPhotoCached"
   };

   /* Indexes of the person columns. */
   private static final int COMPANY_IDX = 1;
   /**
    * These indexes are the values of columnIndexes and the cases of getPersonValue; no column uses
    * 0, and BITMAP_IDX is handled separately in addPersonRow because its value goes into the
    * cursor extras, not into a cell.
    */
   private static final int EXTERNAL_IDX = 2;
   private static final int USERID_IDX = 3;
   private static final int LOCATION_IDX = 4;
   private static final int MAIL_ADDRESS_IDX = 5;
   private static final int PERSON_NAME_IDX = 6;
   private static final int BITMAP_IDX = 7;
   private static final int PHOTO_URL_IDX = 8;
   private static final int PRESENCE_IDX = 9;
   private static final int STATUS_MESSAGE_IDX = 10;
   private static final int TELEPHONE_IDX = 11;
   private static final int TITLE_IDX = 12;
   private static final int USERNAME_IDX = 13;

   /**
    * Maps each public person column name to its index. Lookups are case-sensitive, which works
    * because resolveProjection first rewrites requested names to these exact spellings (for
    * example "name" becomes "Name"). A requested name missing from this map yields null cells.
    */
   public static final Map columnIndexes = new HashMap();
   static {
      columnIndexes.put("Id", USERID_IDX);
      columnIndexes.put("UserName", USERNAME_IDX);
      columnIndexes.put("Name", PERSON_NAME_IDX);
      columnIndexes.put("Company", COMPANY_IDX);
      columnIndexes.put("Location", LOCATION_IDX);
      columnIndexes.put("MailAddress", MAIL_ADDRESS_IDX);
      columnIndexes.put("PhotoUrl", PHOTO_URL_IDX);
      columnIndexes.put("StatusMessage", STATUS_MESSAGE_IDX);
      columnIndexes.put("TelNumber", TELEPHONE_IDX);
      columnIndexes.put("Title", TITLE_IDX);
      columnIndexes.put("External", EXTERNAL_IDX);
      columnIndexes.put("Photo", BITMAP_IDX);
      columnIndexes.put("Presence", PRESENCE_IDX);
   }
   /**
    * Default projection for person cursors, used when the client passes no projection; its order
    * follows HashMap key iteration, not the order of the put calls above.
    */
   public static final String[] columnNames = new String[columnIndexes.size()];
   static {
      columnIndexes.keySet().toArray(columnNames);
   }

   private static final String AUTHORITY = "com.ibm.android.sametime.integration.cp.sametimecontentprovider";
   /**
    * Match codes returned by uriMatcher; INFOCACHED is 0, which is still distinct from
    * UriMatcher.NO_MATCH (-1).
    */
   private static final int PERSONS = 1;
   private static final int HANDSHAKE = 2;
   private static final int BYAPP = 3;
   private static final int UPDATED_PERSONS = 5;
   private static final int ALL_PERSONS = 6;
   private static final int APP_SESSION = 7;
   private static final int STATUS = 4;
   private static final int COMMUNITY = 8;
   private static final int INFOCACHED = 0;
   /**
    * "#" matches only a numeric segment and "*" matches any text, so PERSON/PERSONINFOCACHED/name
    * reaches INFOCACHED rather than BYAPP, while numeric session ids reach the "#" patterns.
    */
   public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
   static {
      uriMatcher.addURI(AUTHORITY, "APPID/#", APP_SESSION);
      uriMatcher.addURI(AUTHORITY, "GETHANDLE", HANDSHAKE);
      uriMatcher.addURI(AUTHORITY, "GETSTINFO", STATUS);
      uriMatcher.addURI(AUTHORITY, "GETSTCOMMUNITYINFO", COMMUNITY);
      uriMatcher.addURI(AUTHORITY, "PERSON", PERSONS);
      uriMatcher.addURI(AUTHORITY, "PERSON/#", BYAPP);
      uriMatcher.addURI(AUTHORITY, "PEOPLE/#", ALL_PERSONS);
      uriMatcher.addURI(AUTHORITY, "UPDATEDPEOPLE/#", UPDATED_PERSONS);
      uriMatcher.addURI(AUTHORITY, "PERSON/PERSONINFOCACHED/*", INFOCACHED);
   }

   /**
    * Most recently constructed provider; read by the static helpers hasOpenSession and
    * updateSession, and null until Android first creates the provider.
    */
   public static SametimeContentProvider instance;
   /* Key is APISession instance id. */
   public final Map sessions = new HashMap();
   /* Lock for sessions. */
   public final Object sessionLock = new Object();
   /* Set of persons for which a pending directory search exists. */
   public final Set pendingSearches = Collections.synchronizedSet(new HashSet());

   /**
    * Current session whose chat manager and contact list this provider listens to; changed only by
    * setSession and reset by clearSession.
    */
   public SametimeSession session;
   /**
    * Both flags must be true for getStatusCursor to report ST_STATUS "2"; updateConnectionState
    * changes them and notifies observers, clearSession resets them silently.
    */
   public boolean connected;
   public boolean hasContactList;
   /**
    * Contact list of the current session; null whenever no session is set, in which case the
    * person queries return empty cursors and insert does nothing.
    */
   public BuddyListManager contactList;
   /**
    * Set in onCreate and replaced with the session's context in setSession; while null, no change
    * notification is sent and createSessionCursor returns a cursor without rows.
    */
   public Context context;

   /**
    * Constructor required by Android. Takes over the sessions of a former instance.
    */
   public SametimeContentProvider() {
      // The static field is switched first so the static helpers see the new provider. The old
      // provider's watch lists are copied into this map by reference, so clearing the old map
      // afterwards leaves them intact here, and old.clearSession removes the old provider's
      // listeners from its session.
      SametimeContentProvider old = SametimeContentProvider.instance;
      SametimeContentProvider.instance = this;
      if (old != null) {
         AppLogger.fine("updating instance %s from %s", this, old);
         sessions.putAll(old.sessions);
         pendingSearches.addAll(old.pendingSearches);
         old.clearSession();
         old.sessions.clear();
      }
      AppLogger.fine("created %s", this);
   }

   /**
    * Checks whether the identified user has an open session with this content provider.
    * @param userId   the user id to check for
    * @return true if the identified user has an open session with this content provider, false otherwise
    */
   public static boolean hasOpenSession(String userId) {
      // Scans a snapshot from getSessions and compares the id with each watch list's getName(); a
      // null id or no provider gives false.
      SametimeContentProvider cp = SametimeContentProvider.instance;
      if (cp != null && userId != null) {
         for (UserWatchList sametimeSession : cp.getSessions()) {
            if (userId.equals(sametimeSession.getName())) {
               AppLogger.fine("%s has open session with Sametime", userId);
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Updates the live SametimeSession instance in the SametimeContentProvider.
    */
   public static void updateSession(SametimeSession session) {
      // Does nothing before Android has constructed the provider.
      SametimeContentProvider cp = SametimeContentProvider.instance;
      if (cp != null) {
         cp.setSession(session);
      }
   }

   /** {@inheritDoc} */
   @Override
   public boolean onCreate() {
      AppLogger.traceEntry();
      // The context is kept so change notifications and new watch lists can be created; returning
      // true reports a successful load.
      context = getContext();
      return true;
	}

   /** {@inheritDoc} */
   @Override
   public void onResult(int method, String s) {
   }

   /** {@inheritDoc} */
   @Override
   public void onLoginResult(int result, String primaryInfo, String secondaryInfo,
         int interval, String message) {
      // A result of 0 counts as a successful login; any other value marks the provider
      // disconnected, while hasContactList is kept.
      updateConnectionState(0 == result, hasContactList);
   }

   /** {@inheritDoc} */
   @Override
   public void onLogout(int loginError) {
      // Flags are reset first, notifying observers if they changed, then shutdown unregisters the
      // listeners and drops every client session.
      updateConnectionState(false, false);
      shutdown();
   }

   /** {@inheritDoc} */
   @Override
   public void onCountChanged(int count) {
      updateConnectionState(connected, 0 == count);
   }

   /**
    * Updates and propagates a changed connection state.
    *
    * @param newConnected   true if connected, false otherwise
    * @param newHasContactList   true if contacts have been loaded, false otherwise
    */
   public final void updateConnectionState(boolean newConnected, boolean newHasContactList) {
      // Only a real change of either flag notifies, so repeated callbacks with the same state send
      // no notification. The field is read once into a local so the null check and the use see the
      // same value.
      if (connected != newConnected || hasContactList != newHasContactList) {
         connected = newConnected;
         hasContactList = newHasContactList;
         AppLogger.fine("notifySessionChange connected: %b, hasContactList: %b",
            newConnected, newHasContactList);
         Context context = this.context;
         if (context != null) {
            ContentResolver cr = context.getContentResolver();
            // Observers of SAMETIME_URI can then query GETSTINFO again to read the new ST_STATUS.
            cr.notifyChange(ChatContract.SAMETIME_URI, null /* observer */);
         }
      }
   }

   /** {@inheritDoc} */
   @Override
   public void onStateChanged(int state) {
      // Any state value of 3 or more counts as connected; the contact-list flag is kept.
      updateConnectionState(state >= 3, hasContactList);
   }

   /** {@inheritDoc} */
   @Override
   public void onPersonAdded(Person user) {
   }

   /** {@inheritDoc} */
   @Override
   public void onPersonsAdded(Set users) {
      // Each watch list receives the whole set through updateAll; the snapshot lets sessions be
      // added or removed while this loop runs.
      for (UserWatchList apiSession : getSessions()) {
         apiSession.updateAll(users);
      }
   }

   /** {@inheritDoc} */
   @Override
   public void onPersonRemoved(Person user) {
      // A removed person is passed to the watch lists the same way as a changed one, through
      // onUserUpdated; null is ignored.
      if (user != null) {
         for (UserWatchList apiSession : getSessions()) {
            apiSession.onUserUpdated(user);
         }
      }
   }

   /** {@inheritDoc} */
   @Override
   public void onPersonChanged(Person user) {
      for (UserWatchList apiSession : getSessions()) {
         apiSession.onUserUpdated(user);
      }
   }

   /** {@inheritDoc} */
   @Override
   public String getType(Uri uri) {
      // Only the PERSON URI has a MIME type; every other URI, and null, yields null.
      if (uri != null && uriMatcher.match(uri) == PERSONS) {
         return "vnd.android.cursor.dir/vnd.sametime.person";
      }
      return null;
   }

	/** {@inheritDoc} */
	@Override
	public Uri insert(Uri uri, final ContentValues values) {
	   AppLogger.fine("uri: %s, initialValues: %s", uri, values);
	   AppUtils.onBecameActive();
      // A null URI becomes NO_MATCH and is rejected by the IllegalArgumentException below.
      final int match = uri != null ? uriMatcher.match(uri) : UriMatcher.NO_MATCH;
      if (BYAPP == match) {
         AppLogger.fine("PERSONBYAPP");
         UserWatchList apiSession = getSessionForUri(uri);
         if (apiSession != null) {
            // The "Id" value is looked up with getContactByEmail, and the name is added to the
            // watch list even when no contact is known. A name gets a directory search only when
            // it is not yet in pendingSearches, because Set.add returns false for a name already
            // there. The URI is returned on success; an unknown session, a missing "Id" or no
            // contact list gives null.
            final String name = values != null ? values.getAsString("Id") : null;
            BuddyListManager cl = getContactList();
            if (name != null && cl != null) {
               final Person person = cl.getContactByEmail(name);
               apiSession.addToWatchList(name, person);
               if (person == null && pendingSearches.add(name)) {
                  AppLogger.fine("search server directory for %s", name);
                  SearchCache.getInstance().search(name, true /* server */, this);
               }
               return uri;
            }
         }
      } else {
         // Every URI other than PERSON/# is rejected, including a null one.
         throw new IllegalArgumentException("invalid uri: " + uri);
      }
      return null;
	}

   /** {@inheritDoc} */
   @Override
   public boolean onSearchResult(String searchString, boolean isUser, ContentValues result) {
      AppLogger.fine("search result received for %s, isUser=%b, results=%s", searchString, isUser, result);
      BuddyListManager cl = getContactList();
      // Only results for names still in pendingSearches are handled, and removing the name means a
      // later result for the same name is ignored. With no contact list the name is still removed
      // but nothing is created.
      if (searchString != null && pendingSearches.remove(searchString) && cl != null) {
         final Person[] persons = cl.createContacts(result);
         for (Person person : persons) {
            // The first person whose id or mail address equals the searched name, ignoring case,
            // is reported through onPersonRemoved, which passes it to every watch list as an
            // updated user.
            if (searchString.equalsIgnoreCase(person.getId())
               || searchString.equalsIgnoreCase(person.getMailAddress())) {
               AppLogger.fine("directory search found %s", person);
               onPersonRemoved(person);
               return true;
            }
         }
         /* No exact match: refresh the details of all persons found. */
         for (Person person : persons) {
            AppLogger.fine("refreshing info for %s", person);
            person.requestUpdate();
         }
      }
      // The result is true in every case, whether or not the name was pending or matched.
      return true;
   }

   /** {@inheritDoc} */
   @Override
	public int update(final Uri uri, final ContentValues values, final String selection,
         final String[] selectionArgs) {
      // Updates are not supported; no row changes and 0 is returned for every URI.
      AppLogger.fine("IGNORED for: %s", uri);
      return 0;
   }

   /** {@inheritDoc} */
   @Override
	public void shutdown() {
      // Listeners are removed from the current session before every watch list is emptied and the
      // session map is cleared, so no callback reaches a watch list while it is being cleared.
      clearSession();
      AppLogger.fine("clear sessions");
      for (UserWatchList apiSession : getSessions()) {
         apiSession.clearWatchList();
      }
      sessions.clear();
   }

	/** {@inheritDoc} */
   @Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
      AppLogger.fine("uri: %s, where: %s", uri, Arrays.toString(selectionArgs));
      // A null URI becomes NO_MATCH and is rejected below.
      final int match = uri != null ? uriMatcher.match(uri) : UriMatcher.NO_MATCH;
      if (APP_SESSION == match) {
         // The lookup, removal and emptiness check run under one lock, so a concurrent
         // createSessionCursor sees a consistent map when it decides whether to register the
         // listener again.
         synchronized (sessionLock) {
            final UserWatchList apiSession = getSessionForUri(uri);
            if (apiSession != null) {
               // The key is the decimal instance id, the same string createSessionCursor stored
               // and returned to the client; one deleted session reports 1 row.
               final String sessionId = String.valueOf(apiSession.getInstanceId());
               AppLogger.fine(" APPID removing APISession: %s", sessionId);
               sessions.remove(sessionId);
               final BuddyListManager cl = getContactList();
               if (cl != null && sessions.isEmpty()) {
                  /* There are no active clients left: stop listening to callbacks for updated users. */
                  cl.removeListener(this);
               }
               apiSession.clearWatchList();
               return 1;
            }
         }
      } else if (BYAPP == match) {
         AppLogger.fine("PERSONBYAPP where: %s", Arrays.toString(selectionArgs));
         UserWatchList apiSession = getSessionForUri(uri);
         if (apiSession != null) {
            AppUtils.onBecameActive();
            // The count before deletion is kept so the number of removed users can be returned.
            final int oldSize = apiSession.getWatchCount();
            if (selectionArgs != null && selectionArgs.length > 0) {
               // A single "*" empties the list and returns the previous count, for example 5 for
               // five watched users.
               if (selectionArgs.length == 1 && selectionArgs[0].equals("*")) {
                  /* All users are deleted. */
                  apiSession.clearWatchList();
                  return oldSize;
               } else {
                  // Names are removed one by one, and the result is the drop in getWatchCount, not
                  // the number of names given.
                  for (int index = 0; index < selectionArgs.length; index++) {
                     final String name = selectionArgs[index];
                     apiSession.removeFromWatchList(name);
                  }
                  final int newCount = apiSession.getWatchCount();
                  return oldSize - newCount;
               }
            } else {
               // A null or empty argument array deletes nothing and leads to a return of 0.
               AppLogger.fine("no where arguments, nothing deleted");
            }
         }
      } else {
         // Any URI other than APPID/# or PERSON/# is rejected.
         throw new IllegalArgumentException("invalid uri: " + uri);
      }
      return 0;
   }

   /** {@inheritDoc} */
   @Override
   public Cursor query(final Uri uri, final String[] projection, final String selection,
         final String[] selectionArgs, final String sortOrder) {
      // The message is only built when finer logging is enabled, so normal queries skip the string
      // work.
      if (AppLogger.isLoggable(AppLogger.finerLevel)) {
         final StringBuilder sb = new StringBuilder(200);
         sb.append("uri: ").append(uri);
         if (projection != null && projection.length > 0) {
            sb.append(projection.length > 1 ? "\n\t" : ", ").append("projection: ").append(Arrays.toString(projection));
         }
         if (!TextUtils.isEmpty(selection)) {
            sb.append("\n\tselection: ").append(selection);
         }
         if (selectionArgs != null && selectionArgs.length > 0) {
            sb.append("\n\tselectionArgs: ").append(Arrays.toString(selectionArgs));
         }
         if (!TextUtils.isEmpty(sortOrder)) {
            sb.append("\n\tsortOrder: ").append(sortOrder);
         }
         AppLogger.finer(sb.toString());
      }
      AppUtils.onBecameActive();
      // A null URI becomes NO_MATCH and reaches the default branch, which throws.
      final int match = uri != null ? uriMatcher.match(uri) : UriMatcher.NO_MATCH;
      try {
         switch (match) {
            case INFOCACHED:
               return getCachedInfoCursor(uri, projection);
            case PERSONS:
               return getContactsCursor(projection, selectionArgs);
            case HANDSHAKE:
               return createSessionCursor(projection, selection, selectionArgs);
            case STATUS:
               return getStatusCursor(projection);
            case ALL_PERSONS:
            // PEOPLE/# returns every watched user and UPDATEDPEOPLE/# the map from drainUpdated;
            // an unknown session id breaks out and the query returns null.
            case UPDATED_PERSONS: {
               final UserWatchList apiSession = getSessionForUri(uri);
               if (apiSession != null) {
                  Map updated = match == ALL_PERSONS ? apiSession.getWatchedUsers() : apiSession.drainUpdated();
                  return getPeopleCursor(updated, projection, selectionArgs);
               }
               break;
            }
            case COMMUNITY:
               return getCommunitiesCursor(projection);
            default:
               throw new IllegalArgumentException("Content URI: " + uri);
         }
      } catch (final IllegalArgumentException ex) {
         throw ex;
      } catch (final Exception ex) {
         AppLogger.finer(ex, "SametimeContentProvider.query");
      }
      return null;
   }

   /**
    * Returns a cursor listing the configured communities.
    *
    * @param requestedColumns the requested column names
    * @return a cursor with one row per community
    */
   public final Cursor getCommunitiesCursor(final String[] requestedColumns) {
      StringBuilder sb = null;
      if (AppLogger.isLoggable(AppLogger.fineLevel)) {
         sb = new StringBuilder(400);
      }
      // Requested names are matched to communityColumns ignoring case; unknown names stay as
      // columns filled with null.
      final ExtrasCursor cursor = createCursor(requestedColumns, communityColumns);
      SametimePreferences preferences = SametimePreferences.getInstance();
      final CommunityPreference activeCommunity = preferences.getActiveCommunity();
      for (CommunityPreference community : (List<CommunityPreference>) preferences.getCommunities()) {
         if (sb != null) {
            sb.append("\n\tcommunity:");
         }
         // One row is added per configured community, with cells in the order of the resolved
         // projection.
         MatrixCursor.RowBuilder row = cursor.newRow();
         final String[] columnNames = cursor.getColumnNames();
         final String prefix = columnNames.length > 1 ? "\n\t" : " ";
         for (String columnName : cursor.getColumnNames()) {
            Object value = null;
            if (sb != null) {
               sb.append(prefix).append(columnName).append(": ");
            }
            if ("ST_COMMUNITY_NAME".equals(columnName)) {
               value = community.getCommunityName();
            } else if ("ST_COMMUNITY_ADDRESS".equals(columnName)) {
               value = community.getServerUrl();
            } else if ("ST_COMMUNITY_PORT".equals(columnName)) {
               value = String.valueOf(community.getServerPort());
            } else if ("ST_COMMUNITY_USERID".equals(columnName)) {
               value = community.getUserName();
            } else if ("ST_COMMUNITY_PASSWORD".equals(columnName)) {
               // The value goes into the cell as getPassword returns it, while the log only shows
               // a placeholder word or null instead of the value.
               value = community.getPassword();
               row.add(value);
               if (sb != null) {
                  sb.append(value != null ? "encrypted" : null);
               }
               continue;
            } else if ("ST_IS_ACTIVE_COMMUNITY".equals(columnName)) {
               // Identity comparison: only the object returned by getActiveCommunity gives true.
               value = community == activeCommunity;
            } else {
               // An unknown column gets a null cell so the row keeps one value per column.
               row.add(null);
               if (sb != null) {
                  sb.append("<NOT HANDLED");
               }
               continue;
            }
            row.add(value);
            if (sb != null) {
               sb.append(value);
            }
         }
      }
      if (sb != null) {
         AppLogger.fine(sb.toString());
      }
      return cursor;
   }

   /**
    * Create a cursor with status information about the Sametime server
    *
    * @param requestedColumns the requested column names
    * @return The cursor for this operation.
    */
   public final Cursor getStatusCursor(String[] requestedColumns) {
      StringBuilder sb = null;
      if (AppLogger.isLoggable(AppLogger.fineLevel)) {
         sb = new StringBuilder(100);
      }
      final MatrixCursor result = createCursor(requestedColumns, statusColumns);
      final String CONNECTED = "2";
      final String DISCONNECTED = "1";
      // While connected, a changed current session is picked up here. setSession calls
      // clearSession, which sets both flags to false, so right after such a switch this cursor
      // reports ST_STATUS "1".
      if (connected) {
         /* Pick up a changed current SametimeSession instance. */
         SametimeSession newSession = SametimeSession.getCurrent();
         if (session != newSession) {
            AppLogger.fine("sametimeSession changed: %s", newSession);
            setSession(newSession);
         }
      }
      final MatrixCursor.RowBuilder row = result.newRow();
      for (String columnName : result.getColumnNames()) {
         if (sb != null) {
            sb.append(columnName).append(": ");
         }
         Object value;
         if ("ST_STATUS".equals(columnName)) {
            // "2" only when connected and the contact list flag are both true, otherwise "1".
            value = connected && hasContactList ? CONNECTED : DISCONNECTED;
         } else if ("ST_VERSION".equals(columnName)) {
            final Context context = this.context;
            value = context != null ? AppUtils.getVersionNameDisplay(context) : "Unknown";
         } else if ("ST_CP_VERSION".equals(columnName)) {
            // Fixed version of this provider's interface, returned as the string "1".
            value = String.valueOf(1);
         } else {
            row.add(null);
            if (sb != null) {
               sb.append("<NOT HANDLED>");
            }
            continue;
         }
         row.add(value);
         if (sb != null) {
            sb.append(value).append(", ");
         }
      }
      if (sb != null) {
         AppLogger.fine(sb.toString());
      }
      return result;
   }

   /**
    * Returns a cursor to query the persons of the contact list.
    *
    * @return a cursor to query all persons or the persons named in the selection arguments
    */
   public final Cursor getContactsCursor(String[] requestedColumns, final String[] selectionArgs) {
      // Null selectionArgs list every contact, keyed by its id; otherwise each argument is trimmed
      // and looked up, unknown names add no row, and an empty array gives no rows. Without a
      // contact list the cursor is empty.
      final ExtrasCursor cursor = createCursor(requestedColumns, columnNames);
      final BuddyListManager cl = getContactList();
      if (cl != null) {
         if (selectionArgs == null) {
            /* All persons requested. */
            final Collection all = cl.getContacts();
            for (Iterator contacts = all.iterator(); contacts.hasNext();) {
               final Person p = (Person) contacts.next();
               addPersonRow(cursor, p.getId(), p);
            }
         } else {
            for (int index = 0; index < selectionArgs.length; index++) {
               final String name = selectionArgs[index].trim();
               final Person p = cl.getContactByEmail(name);
               if (p != null) {
                  addPersonRow(cursor, name, p);
               }
            }
         }
      }
      AppLogger.fine("returning %d rows", cursor.getCount());
      return cursor;
   }

   /**
    * Apply selection criteria on the set of users listed in the persisted session.
    *
    * @param persons the list of persons to select from
    * @param requestedColumns the requested column names
    * @param selectionArgs the list of persons to select
    * @return a cursor to query the persons
    */
   public final Cursor getPeopleCursor(Map persons, String[] requestedColumns, String[] selectionArgs) {
      // persons must not be null. Arguments are trimmed into a sorted set, which drops duplicates;
      // each matching map key is consumed once and the scan stops when all are found. Rows follow
      // map iteration, not argument order: with keys a, b, c and arguments {" c", "a", "a"}, the
      // set {a, c} yields rows for a and c and the scan stops before any later key.
      final ExtrasCursor cursor = createCursor(requestedColumns, columnNames);
      if (!persons.isEmpty()) {
         if (selectionArgs == null) {
            /* All persons requested. */
            Iterator iterator = persons.entrySet().iterator();
            while (iterator.hasNext()) {
               Map.Entry entry = (Map.Entry) iterator.next();
               addPersonRow(cursor, (String) entry.getKey(), (Person) entry.getValue());
            }
         } else {
            final SortedSet tmpOrder = new TreeSet();
            for (int index = 0; index < selectionArgs.length; index++) {
               final String name = selectionArgs[index].trim();
               tmpOrder.add(name);
            }
            final Iterator iterator = persons.entrySet().iterator();
            while (iterator.hasNext()) {
               final Map.Entry entry = (Map.Entry) iterator.next();
               final String name = (String) entry.getKey();
               if (tmpOrder.remove(name)) {
                  addPersonRow(cursor, name, (Person) entry.getValue());
               }
               if (tmpOrder.isEmpty()) {
                  break;
               }
            }
         }
      }
      AppLogger.fine("returning %d rows", cursor.getCount());
      return cursor;
   }

   /**
    * Creates a row for the given list of columns using the person object for information.
    *
    * @param cursor the cursor to add the row to
    * @param name the name or ID of the person to retrieve information for
    * @param person the person or {@code null}
    */
   public final void addPersonRow(ExtrasCursor cursor, String name, Person person) {
      // A missing person is looked up again by name; a found person without getName2 data is asked
      // for an update, and this row is still filled with the current values.
      final BuddyListManager cl = getContactList();
      if (person == null) {
         if (cl != null) {
            person = cl.getContactByEmail(name);
         }
      }
      if (person != null && !person.hasName2()) {
         person.requestUpdate();
      }
      StringBuilder sb = null;
      if (AppLogger.isLoggable(AppLogger.finerLevel)) {
         sb = new StringBuilder(200).append(name);
      }
      final MatrixCursor.RowBuilder row = cursor.newRow();
      final String[] columnNames = cursor.getColumnNames();
      for (int i = 0; i < columnNames.length; i++) {
         final String columnName = columnNames[i];
         if (sb != null) {
            sb.append("\n\t").append(columnName).append(": ");
         }
         final Integer index = (Integer) columnIndexes.get(columnName);
         if (index == null) {
            row.add(null);
            if (sb != null) {
               sb.append("column not found");
            }
         } else {
            // The Photo cell is always null and the bitmap goes into the cursor extras under
            // "PHOTO". Because ExtrasCursor keeps a single Bundle, the extras hold the photo of
            // the most recently added row, or Bundle.EMPTY if that row had none.
            if (BITMAP_IDX == index.intValue()) {
               /* Deliver a Bitmap. */
               row.add(null);
               final Bitmap bitmap = person != null ? person.getPhoto() : null;
               if (bitmap != null) {
                  final Bundle bundle = new Bundle();
                  bundle.putParcelable("PHOTO", bitmap);
                  cursor.respond(bundle);
               } else {
                  cursor.respond(Bundle.EMPTY);
               }
               if (sb != null) {
                  sb.append(cursor.getExtras());
               }
            } else {
               // Every other known column takes its value from getPersonValue, which may be null.
               final Object value = getPersonValue(name, person, index.intValue());
               row.add(value);
               if (sb != null) {
                  sb.append(value);
               }
            }
         }
      }
      if (sb != null) {
         AppLogger.finer(sb.toString());
      }
   }

   /**
    * Returns a value for the requested column identified by the column index.
    *
    * @param name the name or ID to use
    * @param person the person to provide information for or {@code null}
    * @param index the index of the requested column
    * @return the value represented by the column or {@code null} if no value has been found
    */
   public final Object getPersonValue(final String name, final Person person, final int index) {
      // With a person, each index maps to one getter, with UserName from getName2 and External as
      // the Boolean from isExternal. Without a person only Id (the given name) and Presence (0)
      // have values, and every other column is null. BITMAP_IDX never arrives here from
      // addPersonRow.
      if (person != null) {
         switch (index) {
            case COMPANY_IDX:
               return person.getCompany();
            case LOCATION_IDX:
               return person.getLocation();
            case MAIL_ADDRESS_IDX:
               return person.getMailAddress();
            case EXTERNAL_IDX:
               return person.isExternal();
            case PERSON_NAME_IDX:
               return person.getName();
            case PHOTO_URL_IDX:
               return person.getPhotoLink();
            case PRESENCE_IDX:
               return person.getPresence();
            case STATUS_MESSAGE_IDX:
               return person.getStatusMessage();
            case TELEPHONE_IDX:
               return person.getTelephone();
            case TITLE_IDX:
               return person.getTitle();
            case USERNAME_IDX:
               return person.getName2();
            case USERID_IDX:
               return person.getId();
            default:
               AppLogger.fine("unhandled index: %d", index);
         }
      } else {
         if (USERID_IDX == index) {
            return name;
         }
         if (PRESENCE_IDX == index) {
            return new Integer(0);
         }
      }
      return null;
   }

   /**
    * Returns a cursor telling whether the information and the photo of the person
    * named by the Uri are cached.
    */
   public final Cursor getCachedInfoCursor(Uri personUri, String[] requestedColumns) {
      // The last path segment is URL-decoded before lookup. One row is always returned, and both
      // flags are false when the contact is unknown or no contact list exists.
      final BuddyListManager cl = getContactList();
      Person person = null;
      if (personUri != null && cl != null) {
         final String userName = HtmlUtils.urlDecode(personUri.getLastPathSegment());
         person = cl.getContactByEmail(userName);
      }
      final MatrixCursor cursor = createCursor(requestedColumns, SametimeContentProvider.cachedColumns);
      final MatrixCursor.RowBuilder row = cursor.newRow();
      StringBuilder sb = null;
      if (AppLogger.isLoggable(AppLogger.fineLevel)) {
         sb = new StringBuilder(200);
      }
      final String[] columnNames = cursor.getColumnNames();
      for (int i = 0; i < columnNames.length; i++) {
         final String columnName = columnNames[i];
         if (sb != null) {
            sb.append(columnName).append(": ");
         }
         Object value;
         if ("userInfoCached".equals(columnName)) {
            value = Boolean.valueOf(person != null && person.hasName2());
         } else if ("userPhotoCached".equals(columnName)) {
            value = Boolean.valueOf(person != null && person.getPhoto() != null);
         } else {
            row.add(null);
            if (sb != null) {
               sb.append("<NOT HANDLED>");
            }
            continue;
         }
         row.add(value);
         if (sb != null) {
            sb.append(value).append(", ");
         }
      }
      if (sb != null) {
         AppLogger.fine(sb.toString());
      }
      return cursor;
   }

   /**
    * Resolves the projection against a list of available columns.
    *
    * @param projection the projection to test
    * @param available the available columns
    * @return the projection with available columns named as in the available list
    */
   public final String[] resolveProjection(String[] projection, String[] available) {
      // Null or empty projections return the available array itself. Otherwise each name is
      // replaced by its case-insensitive match and unknown names are kept as given. For example,
      // {"name", "Foo"} against the person columns gives {"Name", "Foo"}, and Foo then gets null
      // cells. Duplicates are kept, and a null entry throws.
      if (projection == null || projection.length == 0) {
         projection = available;
      } else {
         final List result = new ArrayList();
         for (int i = 0; i < projection.length; i++) {
            final String column = projection[i];
            if (column == null) {
               throw new IllegalArgumentException("null column");
            }
            boolean found = false;
            for (int index = 0; index < available.length; index++) {
               final String col = available[index];
               if (col.equalsIgnoreCase(column)) {
                  result.add(col);
                  found = true;
                  break;
               }
            }
            if (!found) {
               result.add(column);
            }
         }
         projection = (String[]) result.toArray(new String[result.size()]);
      }
      return projection;
   }

   /**
    * Parse the original <code>selection</code> and <code>selectionArgs</code>.
    *
    * @param selection the selection statement
    * @param selectionArgs the arguments for the selection call
    * @return a {@link Map} having the selection column keys and their respective values
    */
   public final Map parseSelection(final String selection, final String[] selectionArgs) {
      // The tokenizer splits on any '=', '?' or space character, so every remaining word except
      // "AND" becomes a key that takes the next argument in order. "ST_CLIENT_APP_NAME=? AND
      // ST_CLIENT_VERSION=?" with {"app", "3"} yields {ST_CLIENT_APP_NAME=app,
      // ST_CLIENT_VERSION=3}. Extra arguments are ignored, too few throw, and a null selection
      // gives an empty map.
      final Map result = new HashMap();
      if (selection != null) {
         if (selectionArgs == null) {
            throw new IllegalArgumentException("missing selectionArgs");
         }
         int argumentIndex = 0;
         final int argCount = selectionArgs.length;
         final StringTokenizer tokenizer = new StringTokenizer(selection, "=? ");
         while (tokenizer.hasMoreTokens()) {
            final String key = tokenizer.nextToken();
            if ("AND".equals(key)) {
               continue;
            }
            if (argumentIndex == argCount) {
               throw new IllegalArgumentException("missing value for key " + key);
            }
            result.put(key, selectionArgs[argumentIndex++]);
         }
      }
      return result;
   }

   /**
    * Creates a new API session for the client described by the selection
    * and returns a cursor holding the id of that session.
    *
    * @param requestedColumns the requested columns
    * @param selection the selection string
    * @param selectionArgs the selection arguments for parsing the selection
    * @return The cursor for this operation.
    * @throws IllegalArgumentException if input parameters are invalid
    */
   public final Cursor createSessionCursor(String[] requestedColumns, String selection, String[] selectionArgs) {
      final Map restrictions = parseSelection(selection, selectionArgs);
      // An absent key leaves appId null without error; only a key present with a null argument is
      // rejected.
      final String appId = (String) restrictions.get("ST_CLIENT_APP_NAME");
      if (appId == null && restrictions.containsKey("ST_CLIENT_APP_NAME")) {
         throw new IllegalArgumentException("missing appName");
      }
      // A non-numeric version throws IllegalArgumentException wrapping the parse failure, a
      // present key with a null argument also throws, and an absent key means version 0.
      final String versionName = (String) restrictions.get("ST_CLIENT_VERSION");
      int version;
      if (versionName != null) {
         try {
            version = Integer.parseInt(versionName);
         } catch (final RuntimeException ex) {
            throw new IllegalArgumentException("invalid version", ex);
         }
      } else if (restrictions.containsKey("ST_CLIENT_VERSION")) {
         // No version
         throw new IllegalArgumentException("missing version");
      } else {
         version = 0;
      }
      // The cursor is created first, so without a context the caller receives it with columns but
      // no row and no session is registered.
      final MatrixCursor result = createCursor(requestedColumns, idColumns);
      final Context context = this.context;
      if (context != null) {
         // Each handshake creates a new watch list, and its instance id as a decimal string is
         // both the map key and the value the client later puts in the last URI segment.
         final UserWatchList apiSession = new UserWatchList(context, appId, version);
         final int sessionId = apiSession.getInstanceId();
         final String sessionIdStr = String.valueOf(sessionId);
         AppLogger.fine("sessionId: %s", sessionIdStr);
         synchronized (sessionLock) {
            final BuddyListManager cl = getContactList();
            if (cl != null && sessions.isEmpty()) {
               /* There has been no active client before: start listening to callbacks for updated users. */
               cl.addListener(this);
            }
            sessions.put(sessionIdStr, apiSession);
         }
         final MatrixCursor.RowBuilder row = result.newRow();
         final String[] columnNames = result.getColumnNames();
         for (int i = 0; i < columnNames.length; i++) {
            final String columnName = columnNames[i];
            // Only the "Id" column is filled; any other requested column gets null.
            if (!columnName.equals("Id")) {
               AppLogger.fine("unhandled columnName: %s", columnName);
               row.add(null);
            } else {
               row.add(sessionIdStr);
            }
         }
      }
      return result;
   }

   /**
    * Switches to the given SametimeSession and registers the listeners with it.
    */
   public void setSession(SametimeSession newSession) {
      AppLogger.fine("session: %s", newSession);
      // Setting the same session again does nothing. Otherwise the old listeners are removed first
      // so callbacks from the former session stop, and the context is replaced with the new
      // session's context.
      if (session != newSession) {
         clearSession();
         session = newSession;
         if (newSession != null) {
            context = session.getContext();
            CommunityProxy chatManager = newSession.getChatManager();
            chatManager.addListener(this);
            contactList = newSession.getConversations();
            contactList.addListener(this);
         }
      }
      AppLogger.traceExit();
   }

   /**
    * Unregisters from the current session and resets the connection state.
    */
   public final void clearSession() {
      // The contact list field is nulled before its listener is removed, and any exception while
      // unregistering is logged and ignored so the session is still dropped. The flags are reset
      // directly, without notifying observers.
      if (session != null) {
         AppLogger.fine("remove from former session %s", session);
         try {
            final BuddyListManager cl = getContactList();
            contactList = null;
            if (cl != null) {
               cl.removeListener(this);
            }
            CommunityProxy chatManager = session.getChatManager();
            if (chatManager != null) {
               chatManager.removeListener(this);
            }
         } catch (Exception ex) {
            AppLogger.fine("ignored %s", ex);
         }
         session = null;
      }
      connected = false;
      hasContactList = false;
   }

   /**
    * Null when no session is set; callers must check for it.
    */
   public BuddyListManager getContactList() {
      return contactList;
   }

   /**
    * Returns a copy of the sessions for iteration.
    */
   public final UserWatchList[] getSessions() {
      // The array is copied under the lock, so callers can iterate and call into watch lists
      // without holding the lock while sessions are added or removed.
      final UserWatchList[] apiSessions;
      synchronized (sessionLock) {
         final Collection values = sessions.values();
         apiSessions = (UserWatchList[]) values.toArray(new UserWatchList[values.size()]);
      }
      return apiSessions;
   }

   /**
    * Returns the APISession specified by the Uri.
    *
    * @param uri the Uri to return the APISession instance for
    * @return the session identified by the requested URI or {@code null} if not found
    */
   public final UserWatchList getSessionForUri(Uri uri) {
      if (uri != null) {
         // The last segment is the session key, for example "12345" for PEOPLE/12345; an id that
         // is not registered gives null.
         final String hash = uri.getLastPathSegment();
         if (hash != null) {
            UserWatchList apiSession;
            synchronized (sessionLock) {
               apiSession = (UserWatchList) sessions.get(hash);
            }
            if (apiSession != null) {
               AppLogger.fine("found APISession#%s", hash);
               return apiSession;
            }
         }
         AppLogger.fine("no session found for %s", hash);
      }
      return null;
   }

   /**
    * Creates a cursor with extras for a given projection.
    *
    * @param projection the projection to use
    * @param available the available columns
    * @return a new cursor having the given projection
    */
   public final ExtrasCursor createCursor(String[] projection, String[] available) {
      // Unknown requested columns survive resolution and become cursor columns that the row
      // builders fill with null.
      projection = resolveProjection(projection, available);
      return new ExtrasCursor(projection);
   }

   /**
    * MatrixCursor that stores the Bundle passed to respond and returns it from getExtras; each
    * respond call replaces the stored Bundle instead of merging into it.
    */
   public static class ExtrasCursor extends MatrixCursor {

      public Bundle extras;

      public ExtrasCursor(final String[] columnNames) {
         super(columnNames);
      }

      /** {@inheritDoc} */
      @Override
      public Bundle respond(final Bundle extras) {
         this.extras = extras;
         return extras;
      }

      /** {@inheritDoc} */
      @Override
      public Bundle getExtras() {
         // Bundle.EMPTY is returned before any respond call, so callers never get null.
         return extras != null ? extras : Bundle.EMPTY;
      }
   }
}
