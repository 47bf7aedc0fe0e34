/*
 * Defines content URIs under one provider base, along with the provider's column names. PERSON_URI
 * and PEOPLE_CACHE_READY are computed by static helper methods when the interface is initialized.
 */
package app.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public interface ChatContract extends BaseColumns, ChatColumns {

    /**
     * Every other URI here adds a path segment to this base.
     */
    public static final Uri BASE_URI = Uri.parse("content://com.ibm.android.sametime.integration.cp.sametimecontentprovider");

    public static final Uri SAMETIME_URI = Uri.withAppendedPath(BASE_URI, "SAMETIME");

    public static final Uri PERSON_URI = buildPersonUri();

    /**
     * initPeopleCache always returns true, so this flag is always true.
     */
    public static final boolean PEOPLE_CACHE_READY = initPeopleCache();

    static boolean initPeopleCache() {
        final Uri sethandleUri = Uri.withAppendedPath(BASE_URI, "PERSON/PERSONINFOCACHED");

        final Uri peopleUri = Uri.withAppendedPath(BASE_URI, "PEOPLE");
        final Uri updatedPeopleUri = Uri.withAppendedPath(BASE_URI, "UPDATEDPEOPLE");
        return true;
    }

    static Uri buildPersonUri() {
        final Uri sethandleUri = Uri.withAppendedPath(BASE_URI, "GETHANDLE");
        final Uri setcommunityinfoUri = Uri.withAppendedPath(BASE_URI, "GETSTINFO");

        final Uri getstcommunityinfoUri = Uri.withAppendedPath(BASE_URI, "GETSTCOMMUNITYINFO");

        final Uri setappIdUri = Uri.withAppendedPath(BASE_URI, "APPID");
        // The result is the base URI with "PERSON" appended as a path segment.
        return Uri.withAppendedPath(BASE_URI, "PERSON");
    }
}
