/*
 * Models one buddy-list contact: its id, display names, vCard fields, a presence code from 0 to
 * 10, capability flags, the groups it belongs to and a PersonPhoto holder. Server data comes in
 * through importFromWatchList for presence and capabilities, and through importDetails or
 * importPersons for vCard fields; importPersons clears the updateInProgress flag that
 * requestUpdate sets before it asks the BuddyListManager for user info. Presence-based checks such
 * as canCall, isOnline, getStatusStringRes and getStatusIcon read getPresence, which reports 0
 * while there is no connected session. The group array is guarded by groupsLock and replaced by a
 * new array on each add or remove. getPhoto passes a missing bitmap to the manager's PhotoLoader
 * thread, and downloaded bytes are stored through onPhotoReceived.
 */
package app.listeners;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import app.chat.ChatContentWrapper;
import app.chat.ChatListManager;
import app.device.HtmlUtils;
import app.log.AppLogger;
import app.login.ChatListenerBase;
import app.provider.ChatColumns;
import app.session.SametimeSession;

import com.ibm.android.sametime.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a person in the buddy list. Aggregates the attributes from the person's vCard
 * (company, title, phone, location, etc.) and the dynamic presence, status message and
 * capability attributes reported by the server. Users can be in multiple groups.
 * <p>
 * vCard details are filled in by importDetails / importPersons, presence and capabilities by
 * importFromWatchList.
 * </p>
 * @see BuddyListManager
 */
@SuppressWarnings("rawtypes")
public class Person extends TreeItem implements ChatListenerBase, ChatColumns {
  // status icons, decoded by loadStatusIcons
  public static Bitmap activeIcon;
  public static Bitmap mobileActiveIcon;
  public static Bitmap dndIcon;
  public static Bitmap mobileDndIcon;
  public static Bitmap meetingIcon;
  public static Bitmap mobileMeetingIcon;
  public static Bitmap awayIcon;
  public static Bitmap mobileAwayIcon;
  public static Bitmap offlineIcon;
  public static Bitmap externalActiveIcon;
  public static Bitmap externalDndIcon;
  public static Bitmap externalMeetingIcon;
  public static Bitmap externalAwayIcon;
  public static Bitmap yahooActiveIcon;
  public static Bitmap yahooOfflineIcon;
  public static Bitmap googleActiveIcon;
  public static Bitmap googleOfflineIcon;
  public static Bitmap aolActiveIcon;
  public static Bitmap aolOfflineIcon;

  /**
   * Decodes each status drawable once into the shared static fields; getStatusIcon only returns
   * these fields, so it yields null for every presence until this has run.
   */
  public static void loadStatusIcons(final Context context) {
    Resources res = context.getResources();
    offlineIcon = BitmapFactory.decodeResource(res, R.drawable.stat_offline);
    activeIcon = BitmapFactory.decodeResource(res, R.drawable.stat_active);
    awayIcon = BitmapFactory.decodeResource(res, R.drawable.stat_away);
    mobileAwayIcon = BitmapFactory.decodeResource(res, R.drawable.stat_mob_away);
    dndIcon = BitmapFactory.decodeResource(res, R.drawable.stat_dnd);
    mobileActiveIcon = BitmapFactory.decodeResource(res, R.drawable.stat_mob_active);
    meetingIcon = BitmapFactory.decodeResource(res, R.drawable.stat_mtg);
    mobileMeetingIcon = BitmapFactory.decodeResource(res, R.drawable.stat_mob_mtg);
    mobileDndIcon = BitmapFactory.decodeResource(res, R.drawable.stat_mob_dnd);
    // icons for external buddies
    externalActiveIcon = BitmapFactory.decodeResource(res, R.drawable.stat_active_ext);
    externalAwayIcon = BitmapFactory.decodeResource(res, R.drawable.stat_away_ext);
    externalMeetingIcon = BitmapFactory.decodeResource(res, R.drawable.stat_mtg_ext);
    externalDndIcon = BitmapFactory.decodeResource(res, R.drawable.stat_dnd_ext);
    // *** end external buddy icons
    yahooActiveIcon = BitmapFactory.decodeResource(res, R.drawable.stat_active_yahoo);
    yahooOfflineIcon = BitmapFactory.decodeResource(res, R.drawable.stat_off_yahoo);
    googleActiveIcon = BitmapFactory.decodeResource(res, R.drawable.stat_active_google);
    googleOfflineIcon = BitmapFactory.decodeResource(res, R.drawable.stat_off_google);
    aolActiveIcon = BitmapFactory.decodeResource(res, R.drawable.stat_active_aol);
    aolOfflineIcon = BitmapFactory.decodeResource(res, R.drawable.stat_off_aol);
    BitmapFactory.decodeResource(context.getResources(), R.drawable.status_sut);
  }

  /**
   * The placeholder has an empty id, no manager and presence 0; canCall always refuses it, and
   * importDetails may replace its name with the vCard name while it has no groups.
   */
  public static Person createPlaceholder() {
    Person result = new Person(null, "", null, 0, null);
    result.placeholder = true;
    return result;
  }

  /** the name retrieved from the vcard */
  public String name2;

  public String statusMessage;

  /** set for ids containing the external delimiter "::" */
  public boolean external;

  /**
   * Owning manager; detach sets it to null, after which name resolution, watch-list adds, update
   * requests and photo requests all do nothing.
   */
  public BuddyListManager contactList;
  /**
   * Raw code kept within 0..10 by setPresence; callers should read getPresence, which hides this
   * value while no session is connected.
   */
  public int presence;
  public boolean visible = true;

  // vCard details
  public String telephone;
  public String location;
  public String title;
  public String mailAddress;
  public String company;
  public String photoUrl;

  public boolean audioVideoCapable;
  public boolean sutEnabled;

  public boolean voiceChatCapable;
  public boolean fileTransferCapable;
  public boolean nwayFileTransferCapable;
  public boolean placeholder;
  /**
   * Set by requestUpdate and cleared by importPersons or clearUpdateInProgress; while it is set,
   * further requestUpdate calls send nothing.
   */
  public boolean updateInProgress;
  public boolean photoDownloadInProgress;
  /**
   * Null when the person is in no group; addGroup and removeGroup never leave an empty array, so
   * hasGroups can test for null alone.
   */
  public Group[] groups;
  public final Object groupsLock = new Object();
  /**
   * Guards the second bitmap check in getPhoto.
   */
  public final Object photoLock = new Object();
  public PersonPhoto photo;

  public Person() {
  }

  /**
   * setKey runs first because the external flag and the PersonPhoto file path are both derived
   * from the id; setPresence throws IllegalArgumentException for a code outside 0..10.
   */
  public Person(BuddyListManager contactList, String id, String name, int presence, String statusMsg) {
    this();
    this.contactList = contactList;
    setKey(id);
    this.name = name;
    setPresence(presence);
    this.statusMessage = statusMsg;
    photo = new PersonPhoto(this);
  }

  /**
   * Called when asynchronous import of details is done; clears the update and photo download
   * flags.
   */
  public void clearUpdateInProgress() {
    // Logs only when the flag actually flips; the photo download flag is cleared either way.
    if (updateInProgress) {
      AppLogger.fine("Person %s resetting UpdateInProgress", id);
      updateInProgress = false;
    }
    setPhotoDownloadInProgress(false);
  }

  /**
   * The logic whether a person can be called.
   */
  public boolean canCall() {
    // Placeholders are never callable, whatever their presence.
    if (isPlaceholder())
      return false;
    // Codes 0, 3 and 8 are always callable; 2, 4, 5, 7 and 10 are callable only if a current
    // session exists and its settings enable the unavailable warning; 1, 6 and 9 fall to the
    // default and return false. Because getPresence returns 0 without a connected session, a
    // disconnected person takes the first branch.
    switch (getPresence()) {
      case 0:
      case 3:
      case 8:
        return true;
      case 2:
      case 4:
      case 5:
      case 7:
      case 10:
        SametimeSession session = SametimeSession.getCurrent();
        return session != null && session.getSettings().isEnableWarnUnavailable();
      default:
        break;
    }
    return false;
  }

  /**
   * Returns null when the person is detached or the manager has no chat list; otherwise it asks
   * the chat list to wrap this person with type 2 and the current time.
   */
  public ChatContentWrapper createStatusEvent() {
    BuddyListManager buddyList = contactList;
    if (buddyList != null) {
      ChatListManager chatList = buddyList.getChatListManager();
      if (chatList != null)
        return chatList.createChatWrapper(this, 2, System
            .currentTimeMillis());
    }
    return null;
  }

  /**
   * Synch person's fields with those sent from server, return whether fields changed.
   * 
   * @param watchEntry
   *          the entry in the watch list
   * @return whether presence or capabilities changed
   */
  public boolean importFromWatchList(JSONObject watchEntry) {
    String msg;
    boolean changed = false;
    // Integer.MIN_VALUE marks a missing "status" key, so that an entry without it leaves presence,
    // status message and display name unchanged.
    int newPresence = watchEntry.optInt("status", Integer.MIN_VALUE);
    if (newPresence != Integer.MIN_VALUE) {
      try {
        // A status outside 0..10 makes setPresence throw; the catch below logs it, and the status
        // message and display name are then skipped as well.
        changed |= setPresence(newPresence);
        setStatusMessage(watchEntry.optString("statusMessage"));
        msg = watchEntry.optString("displayName", null);
        if (msg != null)
          setDefaultDisplayName(msg);
      } catch (Exception ok) {
        AppLogger.fine(ok);
      }
    }
    JSONObject capInfo = watchEntry.optJSONObject("capabilities");
    if (capInfo != null) {
      // Prefers the short key when it is present and falls back to the namespaced one; the value
      // is compared with the text "true", so a JSON boolean true counts and any other value clears
      // the flag.
      String property = capInfo.has("audioVideo") ? "audioVideo" : "com.ibm.st.capVideoChat";
      msg = capInfo.optString(property, null);
      if (msg != null) {
        AppLogger.fine("%s has audio/video chat capability: %s", id, msg);
        boolean b = "true".equals(msg);
        // Only a real change sets changed, so importing the same entry twice returns false the
        // second time.
        if (this.audioVideoCapable != b) {
          this.audioVideoCapable = b;
          changed = true;
        }
      }
      property = capInfo.has("voiceChat") ? "voiceChat" : "com.ibm.st.capSoftphone";
      msg = capInfo.optString(property, null);
      if (msg != null) {
        AppLogger.fine("%s has voice chat capability: %s", id, msg);
        boolean b = "true".equals(msg);
        if (this.voiceChatCapable != b) {
          this.voiceChatCapable = b;
          changed = true;
        }
      }
      // The two file transfer flags have no fallback key, and resetCapabilities leaves them
      // unchanged.
      msg = capInfo.optString("fileTransfer", null);
      if (msg != null) {
        boolean b = "true".equals(msg);
        if (this.fileTransferCapable != b) {
          this.fileTransferCapable = b;
          changed = true;
        }
      }
      msg = capInfo.optString("nwayFileTransfer", null);
      if (msg != null) {
        boolean b = "true".equals(msg);
        if (this.nwayFileTransferCapable != b) {
          this.nwayFileTransferCapable = b;
          changed = true;
        }
      }
    }
    // sutEnabled is only ever switched on here, when the "152" attribute key is present; once it
    // is set, attributes are not read again until resetCapabilities clears it.
    if (!sutEnabled) {
      JSONObject attributes = watchEntry.optJSONObject("attribute");
      if (attributes != null && attributes.has("152")) {
        AppLogger.fine("%s is SUT enabled (has 152 attribute)", id);
        this.sutEnabled = true;
        changed = true;
      }
    }
    if (changed) {
      AppLogger.fine("importFromWatchList: mVoiceChatEnabled=%b, mAudioVideoEnabled=%b, mSUTEnabled=%b",
          voiceChatCapable, audioVideoCapable, sutEnabled);
    }
    return changed;
  }

  /**
   * Returns true only when the stored code changes. Example: going from 5 to 0 returns true and
   * clears the capabilities; calling setPresence(0) again returns false and clears nothing.
   */
  public boolean setPresence(int status) {
    if (status < 0 || status > 10)
      throw new IllegalArgumentException("presence out of range: " + status);
    boolean changed = presence != status;
    if (changed) {
      presence = status;
      if (status == 0)
        // None of the capabilites are available when offline.
        resetCapabilities();
    }
    return changed;
  }

  /**
   * Clears audio/video, voice chat and SUT, but leaves both file transfer flags as they were.
   */
  public final void resetCapabilities() {
    audioVideoCapable = false;
    voiceChatCapable = false;
    sutEnabled = false;

  }

  /**
   * Adds the person to the given group; throws IllegalArgumentException if group is null; does
   * nothing if the person is already in the group.<BR>
   * Use removeGroup(Group) to remove a person from a group.
   * 
   * @param group
   *          the group to add to the group set
   */
  public void addGroup(Group group) {
    // Membership is tested by identity (==), not equals, so a different but equal Group object is
    // still appended. Example: with [A], adding B builds the new array [A, B].
    if (group == null)
      throw new IllegalArgumentException("group must not be null");
    synchronized (groupsLock) {
      if (this.groups == null) {
        this.groups = new Group[] { group };
        return;
      }
      for (Group sample : groups)
        if (sample == group)
          return;
      Group[] newArr = new Group[groups.length + 1];
      System.arraycopy(groups, 0, newArr, 0, groups.length);
      newArr[groups.length] = group;
      this.groups = newArr;
    }
  }

  @Override
  public int compareTo(Object another) {
    // Any object that is not a Person compares as smaller than this one.
    if (another instanceof Person)
      return compareByName((Person) another);
    return 1;
  }

  /**
   * Return whether user is in any group.
   */
  public boolean hasGroups() {
    synchronized (groupsLock) {
      return this.groups != null;
    }
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public String getName() {
    // Falls back to the manager's resolved display name without storing it; returns null when the
    // person is detached and has no name.
    if (name == null)
      return contactList != null ? contactList.resolveDisplayName(id) : name;
    return name;
  }

  public void clearPhoto() {
    photo.clear();
  }

  public void removeFromSession() {
    BuddyListManager buddyList = contactList;
    // Looks the contact up by id only, so whatever entry the manager holds under this id is
    // forgotten.
    if (buddyList != null && buddyList.getContact(id) != null)
      buddyList.forgetContact(id);
  }

  @Override
  public void finalize() throws Throwable {
    removeFromSession();
    super.finalize();
  }

  public void addToWatchList() {
    if (contactList != null)
      contactList.addToWatchList(id);
  }

  /**
   * Deregister with the session, perform other cleanup. A stored photo older than 30 days is
   * deleted if the person is neither in a group nor watched.
   */
  public void detach() {
    // The age check must run before contactList and groups are set to null, because isWatched and
    // hasGroups read them. 30L * 24 * 60 * 60 * 1000 = 2,592,000,000 ms; the long literal keeps
    // the product from overflowing int. A lastUpdated of 0 means there is no file, so nothing is
    // deleted.
    if (!hasGroups() && !isWatched()) {
      long lastUpdated = getPhotoLastModified();
      if (lastUpdated > 0 && lastUpdated < System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000)
        deletePhoto();
    }
    // Drops the in-memory bitmap and resets the loaded flag, so a later getPhoto would queue a new
    // load.
    this.photo.clear();
    this.contactList = null;
    this.groups = null;
  }

  /**
   * Delete the stored photo file of this person.
   */
  public final boolean deletePhoto() {
    return this.photo.deleteFile();
  }

  /*
   * Returns the resource id associated with the status, or -1 if there is none.
   */
  public int getStatusStringRes() {
    // Several codes share a string: 2, 4 and 7 give away, 3 and 8 give DND, 5 and 10 give meeting;
    // 1, 6 and 9 give -1.
    switch (getPresence()) {
      case 0:
        return R.string.MSG_IS_OFFLINE;
      case 10:
        return R.string.MSG_IS_MEETING;
      case 2:
        return R.string.MSG_IS_AWAY;
      case 3:
        return R.string.MSG_DND;
      case 4:
        return R.string.MSG_IS_AWAY;
      case 5:
        return R.string.MSG_IS_MEETING;
      case 7:
        return R.string.MSG_IS_AWAY;
      case 8:
        return R.string.MSG_DND;
      default:
        return -1;
    }
  }

  /**
   * Import the person's details (vCard fields and name).
   * 
   * @param info
   *          the details as a JSONObject; ignored if null
   */
  public final void importDetails(JSONObject info) {
    if (info != null) {
      // Only a placeholder without groups takes the vCard name as its name; other persons keep
      // their name and expose the vCard one through getName2.
      name2 = HtmlUtils.normalizeHtml(info.optString("Name", null));
      if (name2 != null && this.placeholder && !hasGroups())
        name = name2;
      // optString with a null fallback means a field missing from info overwrites an earlier value
      // with null.
      telephone = info.optString("Telephone", null);
      location = info.optString("Location", null);
      title = info.optString("Title", null);
      mailAddress = info.optString("MailAddress", null);
      company = info.optString("Company", null);
      photoUrl = info.optString("PhotoURL", null);
      AppLogger.fine("%s's photo url: %s", id, photoUrl);
    }
  }

  /**
   * Imports the details of each entry; stops at the first entry that is not a JSONObject.
   * Clears the update-in-progress flag in any case.
   * 
   * @param obj
   *          the detail entries
   */
  public void importPersons(JSONArray obj) {
    // An empty array only clears the flag. Otherwise each entry overwrites the same fields, so the
    // last imported entry wins; entries before a failing one stay applied.
    int size = obj.length();
    if (size == 0) {
      AppLogger.fine("info = %s", obj);
      updateInProgress = false;
    } else {
      try {
        for (int i = 0; i < size; i++) {
          importDetails(obj.getJSONObject(i));
        }
      } catch (JSONException ex) {
        AppLogger.fine(ex);
      } finally {
        // a JSON error must not leave the update flagged as running
        updateInProgress = false;
      }
    }
  }

  public String getCompany() {
    return company;
  }

  public boolean isAudioVideoOnline() {
    // Needs both the capability flag and isOnline, which excludes codes 0, 3 and 8.
    boolean online = isOnline();
    return audioVideoCapable && online;
  }

  public boolean isBusy() {
    int status = getPresence();
    // Busy covers exactly codes 3 and 8, the same codes that isOnline treats as not online.
    return status == 3 || status == 8;
  }

  public int getGroupCount() {
    synchronized (groupsLock) {
      return groups != null ? this.groups.length : 0;
    }
  }

  public List getGroups() {
    synchronized (groupsLock) {
      // Returns a new list built under the lock, so callers may change it without touching the
      // person's groups.
      List retList = new ArrayList();
      if (this.groups != null)
        Collections.addAll(retList, this.groups);
      return retList;
    }
  }

  public String getLocation() {
    return location;
  }

  public String getMailAddress() {
    return mailAddress;
  }

  public Bitmap getPhoto() {
    Bitmap bmp = this.photo.getBitmap();
    // A load is requested only when no bitmap is cached and either the disk copy has not been read
    // yet or a photo URL exists. The check is repeated under photoLock, and the request is only
    // queued, so this call still returns null; the bitmap appears on a later call.
    if (bmp == null && (!this.photo.isLoaded() || ! TextUtils.isEmpty(photoUrl))) {
      synchronized (photoLock) {
        bmp = this.photo.getBitmap();
        if (bmp == null && contactList != null) {
          PhotoLoader photoLoader = contactList.syncThread;
          if (photoLoader != null)
            photoLoader.requestPhoto(id);
        }
      }
    }
    return bmp;
  }

  public PersonPhoto getPhotoHolder() {
    return photo;
  }

  public long getPhotoLastModified() {
    return photo.getLastModified();
  }

  public String getPhotoLink() {
    return this.photoUrl;
  }

  public int getPresence() {
    // Whenever there is no current connected session, every person reads as presence 0, whatever
    // was stored.
    return hasSession() ? this.presence : 0;
  }

  public final boolean hasSession() {
    SametimeSession session2 = SametimeSession.getCurrent();
    return session2 != null && session2.isConnected();
  }

  /**
   * @return the status message set by the buddy
   */
  public String getStatusMessage() {
    return statusMessage;
  }

  public String getTelephone() {
    return telephone;
  }

  public String getPhone() {
    return telephone;
  }

  public String getTitle() {
    return title;
  }

  public String getName2() {
    // Falls back to getName, so it returns the vCard name if one was imported and the display name
    // otherwise.
    return name2 == null ? getName() : name2;
  }

  public boolean hasName2() {
    return name2 != null;
  }

  /**
   * @return whether any of the person's groups reports isPublic()
   */
  public boolean isInHiddenGroup() {
    synchronized (groupsLock) {
      if (groups != null)
        for (Group grp : groups)
          if (grp.isPublic())
            return true;
      return false;
    }
  }

  /**
   * @return the person's groups for which isPublic() is false
   */
  public List getVisibleGroups() {
    synchronized (groupsLock) {
      List retList = new ArrayList();
      if (groups != null)
        for (Group grp : groups)
          if (!grp.isPublic())
            retList.add(grp);
      return retList;
    }
  }

  public boolean isPlaceholder() {
    return placeholder;
  }

  public boolean isOnline() {
    int presence2 = getPresence();
    // Example: code 9 counts as online, while 3 and 8 do not, even though they are not 0.
    return presence2 != 0 && presence2 != 3
        && presence2 != 8;
  }

  public boolean isOffline() {
    return getPresence() == 0;
  }

  /**
   * @return {@code true} if a photo download for this person is in progress.
   */
  public boolean isPhotoDownloading() {
    return photoDownloadInProgress;
  }

  /**
   * Returns whether the person is a watched one in the session.
   */
  public boolean isWatched() {
    // Returns false once the person is detached, because contactList is then null.
    return contactList != null && contactList.isFavorite(this);
  }

  public boolean isExternal() {
    return external;
  }

  public boolean isSutEnabled() {
    return sutEnabled;
  }

  public boolean isVisible() {
    return visible;
  }

  public boolean isVoiceChatOnline() {
    return voiceChatCapable && isOnline();
  }

  public boolean onPhotoReceived(byte[] bytes) {
    // The download flag is cleared before storing, so PhotoLoader can request the photo again even
    // if the bytes cannot be decoded; returns false when decoding fails, the photo is unchanged or
    // the write fails.
    photoDownloadInProgress = false;
    AppLogger.fine("%s received %d bytes for photo", id, bytes.length);
    return photo.storeBytes(bytes);
  }

  /**
   * Asks the session for up-to-date information about this person, unless a request is already
   * in progress.
   */
  public void requestUpdate() {
    // The flag is set only when a request is actually sent; a detached person sends nothing and
    // the flag stays false.
    if (!updateInProgress) {
      if (contactList != null) {
        updateInProgress = true;
        contactList.requestUserInfo(this.id);
      }
    }
  }

  public void setDefaultDisplayName(String name2) {
    // Fills in a name only when none is set, and notifies the manager of the change;
    // setDisplayName overwrites without notifying.
    if (name == null && name2 != null) {
      name = name2;
      if (contactList != null)
        contactList.notifyContactChanged(this);
    }
  }

  public void setDisplayName(String name) {
    this.name = name;
  }

  public void setStatusMessage(String statusMessage) {
    this.statusMessage = statusMessage;
  }

  public void setExternal(boolean external2) {
    this.external = external2;
  }

  public void removeGroup(Group selectedGroup) {
    synchronized (groupsLock) {
      // Groups are matched by identity, and an unknown group leaves the array unchanged. Example:
      // removing B at i = 1 from [A, B, C] copies A into slot 0, then copies groups[2..2] into
      // slot 1 (length 2 - 1 = 1), giving [A, C].
      if (groups == null)
        return;
      int groupCount;
      if ((groupCount = groups.length) == 0)
        return;
      for (int i = 0; i < groupCount; i++) {
        if (groups[i] == selectedGroup) {
          if (groupCount == 1) {
            // Removing the last group sets the array to null rather than to an empty array.
            groups = null;
            return;
          }
          Group[] newArr = new Group[groupCount - 1];
          if (i > 0)
            System.arraycopy(groups, 0, newArr, 0, i);
          if (i < groupCount)
            System.arraycopy(groups, i + 1, newArr, i, newArr.length - i);
          this.groups = newArr;
          break;
        }
      }
    }
  }

  public void setKey(String key) {
    // Only a "::" after the first character marks the id as external; a key starting with "::"
    // does not. Example: "a::b" has index 1, so it is external. setKey never clears the flag.
    if (key.indexOf("::") > 0)
      setExternal(true);
    this.id = key;
  }

  /**
   * Identity short-cuts to 0, a null argument sorts first, and null names sort before non-null
   * ones; other names compare ignoring case, so "alice" comes before "Bob".
   */
  public int compareByName(Person that) {
    int result;
    if (that == this)
      result = 0;
    else if (that == null)
      result = 1;
    else {
      String thisName = getName();
      String thatName = that.getName();
      if (thisName == null)
        result = thatName == null ? 0 : -1;
      else if (thatName == null)
        result = 1;
      else
        result = thisName.compareToIgnoreCase(thatName);
    }
    return result;
  }

  public void setPhotoDownloadInProgress(boolean newVal) {
    // Logs only when the value actually changes.
    if (photoDownloadInProgress != newVal) {
      AppLogger.fine("Person %s setting PhotoDownloadInProgress = %b", id, newVal);
      photoDownloadInProgress = newVal;
    }
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  /** Set from the chat/open event ("imageTransfer", true unless the server says otherwise). */
  public boolean imageTransferSupported = true;

  public void setImageTransferSupported(boolean supported) {
    this.imageTransferSupported = supported;
  }

  public boolean canReceiveImages() {
    return imageTransferSupported;
  }

  /** True when this is the logged-in user of the current session. */
  public boolean isSelf() {
    app.session.SametimeSession current = app.session.SametimeSession.getCurrent();
    // Returns false without a session, without a session person or without an id; otherwise it
    // compares ids with the session's own person.
    Person self = current != null ? current.getState() : null;
    return self != null && id != null && id.equals(self.getId());
  }

  public void initPhoto() {
    // filePath in PersonPhoto is fixed when the holder is built, so a new holder is needed for the
    // photo path to follow a changed id; the old in-memory bitmap is dropped.
    photo = new PersonPhoto(this);
  }

  public Bitmap getStatusIcon() {
    int presence = getPresence();
    // For non-external persons, code 9 falls to the default and returns null, so no icon is drawn.
    if (isExternal() == false)
      switch (presence) {
        default:
          return null;
        case 1:
          return activeIcon;
        case 2:
          return awayIcon;
        case 3:
          return dndIcon;
        case 4:
          return awayIcon;
        case 6:
          return mobileActiveIcon;
        case 0:
          return offlineIcon;
        case 5:
          return meetingIcon;
        case 7:
          return mobileAwayIcon;
        case 8:
          return mobileDndIcon;
        case 10:
          return mobileMeetingIcon;
      }
    else {
      String mailAddress = getId();
      // External ids are expected to contain '@'; without one, lastIndexOf gives -1 and substring
      // throws.
      String idDomain = mailAddress.substring(mailAddress.lastIndexOf('@'));
      boolean idIsYahoo = idDomain.equalsIgnoreCase("");
      boolean idIsGoogle = idDomain.equalsIgnoreCase("@google.com");
      boolean idIsAol = idDomain.equalsIgnoreCase("");
      // A domain that matches one of the listed domains picks its paired icons: active only for
      // code 1, offline for every other code.
      boolean activeAsLastResponse = presence == 1;
      if (idIsYahoo) {
        return activeAsLastResponse ? yahooActiveIcon : yahooOfflineIcon;
      } else if (idIsGoogle) {
        return activeAsLastResponse ? googleActiveIcon : googleOfflineIcon;
      } else if (idIsAol) {
        return activeAsLastResponse ? aolActiveIcon : aolOfflineIcon;
      } else {
        // Other external persons use the external icons for codes 1 to 5 and the shared offline
        // icon for 0; codes 6 and above get null.
        switch (presence) {
          case 0:
            return offlineIcon;
          case 1:
            return externalActiveIcon;
          case 2:
            return externalAwayIcon;
          case 3:
            return externalDndIcon;
          case 4:
            return externalAwayIcon;
          case 5:
            return externalMeetingIcon;
          default:
            return null;
        }
      }
    }
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder(200);
    builder.append("Person ").append(id);
    if (audioVideoCapable)
      builder.append(" +AudioVideo");
    if (voiceChatCapable)
      builder.append(" +VoiceChat");
    if (sutEnabled)
      builder.append("");
    // Shows getPresence, so the value reads 0 while no session is connected.
    builder.append(" presence=").append(getPresence());
    builder.append(" status=").append(getStatusMessage());
    builder.append(" groups=");
    if (groups != null) {
      for (Group grp : groups)
        builder.append(grp.getName()).append(", ");
    }
    return builder.toString();
  }
}
