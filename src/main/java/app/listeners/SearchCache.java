/*
 * Caches quick-find search results per search string, with separate maps for persons and groups,
 * and hands them to SearchCallback objects. Each map entry holds either a callback still waiting
 * for an answer or a finished ContentValues result. search stores the callback and starts a query
 * on the current session's chat service; storeResults later swaps in the result and notifies that
 * callback. handleResults parses a JSON reply into both maps, and handleError stores an empty one.
 */
package app.listeners;

import android.content.ContentValues;
import android.text.TextUtils;

import app.session.SametimeSession;
import app.log.AppLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchCache {
  public static final SearchCache instance = new SearchCache();
  /**
   * Guards both maps; every read and write of them in this class happens inside synchronized
   * (lock).
   */
  public final Object lock = new Object();
  public final Map groupResults = new HashMap();
  public final Map personResults = new HashMap();
  
  public static SearchCache getInstance() {
    return instance;
  }
  

  public SearchCache() {}
  

  /**
   * The callback's boolean return decides caching: true removes the stored result so the next
   * identical search queries again, while false keeps it for reuse.
   */
  public void search(String search, boolean isUser, SearchCallback callback)
  {
    AppLogger.fine("search request for %s, isUser=%b, callback=%s", new Object[] { search, Boolean.valueOf(isUser), callback });
    Map resultsMap = isUser ? personResults : groupResults;
    SametimeSession sess = SametimeSession.getCurrent();
    synchronized (lock) {
      Object value = resultsMap.get(search);
      if (value != null) {
        if ((value instanceof ContentValues)) {
          AppLogger.fine("return previous search result for %s, isUser=%b, callback=%s", new Object[] { search, Boolean.valueOf(isUser), callback });
          
          if (callback.onSearchResult(search, isUser, (ContentValues)value)) {
            AppLogger.fine("removing search result for %s, isUser=%b", new Object[] { search, Boolean.valueOf(isUser) });
            resultsMap.remove(search);
          }
          return;
        }
        // Only the very same callback object is ignored; a different callback falls through, and
        // its put replaces the waiting one, which is then never notified.
        if (value == callback) {
          AppLogger.fine("ignoring repeated search request for %s, isUser=%b, callback=%s", new Object[] { search, Boolean.valueOf(isUser), callback });
          return;
        }
      }
      
      // Without a session no search can run, so answer with an empty result
      if (sess == null) {
        // Drops any cached result or waiting callback for this string before answering with an
        // empty result.
        resultsMap.remove(search);
        callback.onSearchResult(search, isUser, new ContentValues());
        return;
      }
      
      // The pending callback is kept until the result arrives
      resultsMap.put(search, callback);
    }
    
    AppLogger.fine("searching for %s, isUser=%b", new Object[] { search, Boolean.valueOf(isUser) });
    // Runs outside the lock; the stored callback is called only when handleResults or handleError
    // later stores a result for the same string.
    sess.getChatService().quickFind(search, isUser);
  }
  

  public ContentValues parsePersons(JSONArray persons)
  {
    return parseItems(persons, "contactId", "username");
  }
  
  /**
   * Also drops waiting callbacks, so a reply that arrives after clearing is stored but notifies
   * nobody.
   */
  public void clear() {
    synchronized (lock) {
      groupResults.clear();
      personResults.clear();
    }
  }
  
  public void handleResults(JSONObject json) {
    AppLogger.fine("search result received: %s", new Object[] { json });
    
    ContentValues groups = new ContentValues();
    ContentValues persons = new ContentValues();
    String search = null;
    try {
      search = json.optString("searchString");
      
      // A reply without a result object throws here, leaving groups and persons as the empty
      // values set above.
      JSONObject resObj = json.getJSONObject("result");
      groups = parseGroups(resObj.optJSONArray("Groups"));
      persons = parsePersons(resObj.optJSONArray("Persons"));
      
      if ((groups.size() == 0) && (persons.size() == 0)) {
        AppLogger.fine("JSON contained NO result", new Object[0]);
      }
    } catch (JSONException jsone) {
      AppLogger.error(jsone, "handleQuickFindResults(%s)", new Object[] { json });
    } finally {
      // Runs even after a JSONException, so callbacks waiting on this search string still get an
      // answer, possibly empty; persons go to the user map and groups to the group map.
      storeResults(search, true, persons);
      storeResults(search, false, groups);
    }
  }
  
  public void handleError(String search, boolean isUser) {
    AppLogger.fine("search error received for %s, isUser=%b", new Object[] { search, Boolean.valueOf(isUser) });
    storeResults(search, isUser, new ContentValues());
  }
  
  /**
   * Replaces whatever the entry held; if that was a waiting callback, it is notified while the
   * lock is still held. An exception from the callback is logged and the result stays cached.
   */
  public final void storeResults(String search, boolean isUser, ContentValues results) {
    Map resultsMap = isUser ? personResults : groupResults;
    synchronized (lock) {
      Object previous = resultsMap.put(search, results);
      AppLogger.fine("updated search result for %s, isUser=%b, results=%s", new Object[] { search, Boolean.valueOf(isUser), results });
      if ((previous instanceof SearchCallback)) {
        try {
          AppLogger.fine("notifying callback, search result for %s, isUser=%b, results=%s", new Object[] { search, Boolean.valueOf(isUser), results });
          if (((SearchCallback)previous).onSearchResult(search, isUser, results)) {
            AppLogger.fine("removing search result for %s, isUser=%b", new Object[] { search, Boolean.valueOf(isUser) });
            resultsMap.remove(search);
          }
        } catch (Exception e) {
          AppLogger.error(e, "notifyCallback(%s)", new Object[] { previous });
        }
      }
    }
  }
  

  public ContentValues parseGroups(JSONArray groups)
  {
    return parseItems(groups, "id", "displayName");
  }
  
  /**
   * Builds an id-to-name map from a JSON array, and a null array gives an empty result. Items
   * whose id is missing or unreadable are logged and skipped, empty ids are skipped, and a
   * repeated id keeps the later name.
   */
  public final ContentValues parseItems(JSONArray items, String idTag, String nameTag) {
    AppLogger.fine("items = %s", new Object[] { items });
    
    if (items == null) {
      return new ContentValues();
    }
    
    int size = items.length();
    ContentValues groups = new ContentValues(size);
    

    for (int i = 0; i < size; i++) {
      try {
        JSONObject obj = items.getJSONObject(i);
        String id = obj.getString(idTag);
        if (TextUtils.isEmpty(id)) {
          AppLogger.fine("received search result item without key: %s", new Object[] { obj });
        }
        else {
          // Falls back to the id when the name is absent, so {"id":"g1"} with nameTag displayName
          // yields g1 mapped to g1.
          String name = obj.optString(nameTag, id);
          groups.put(id, name);
        }
      } catch (Exception jsone) {
        AppLogger.error(jsone, "parseQuickFindItems at index = " + i, new Object[0]);
      }
    }
    
    AppLogger.fine("found %d search results", new Object[] { Integer.valueOf(groups.size()) });
    return groups;
  }
  
  public abstract interface SearchCallback {
    public abstract boolean onSearchResult(String paramString, boolean paramBoolean, ContentValues paramContentValues);
  }
}
