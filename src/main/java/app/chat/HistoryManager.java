/*
 * Turns a history query (id, offset, time bounds and group flag) into a HistoryRequest through its
 * Builder and passes it to the current session's ChatService via setCallback. The request renders
 * itself as HTTP name/value pairs in toParams, naming the id parameter by whether it is a group.
 * isStale answers true only when the server version is at least 5 and the item is older than the
 * fixed DAY period. One shared instance is created on the first getInstance call and returned
 * after that.
 */
package app.chat;

import android.text.TextUtils;

import app.session.ChatService;
import app.session.SametimeSession;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Builds chat history requests and decides when a history item is stale.
 */
public class HistoryManager {

    public static HistoryManager instance = null;

    /**
     * Creates the instance lazily with no locking, so the first call decides when it exists.
     */
    public static HistoryManager getInstance() {
        if (instance == null) {
            instance = new HistoryManager();
        }
        return instance;
    }


    /**
     * Requests history for a user or a group from the chat service.
     *
     * @param isGroup true if the id is a group id
     */
    public void requestHistory(
            String id, String offset,
            String timeFrom, String timeTo, boolean isGroup ) throws NoSuchFieldException {
        HistoryRequest.Builder requestBuilder = HistoryRequest.Builder.create();

        requestBuilder.setId(id);
        requestBuilder.setOffset(offset);
        requestBuilder.setTimeFrom(timeFrom);
        requestBuilder.setTimeTo(timeTo);
        requestBuilder.setGroup(isGroup);

        // Throws NoSuchFieldException when id is null or empty, before anything reaches the
        // service.
        HistoryRequest request = requestBuilder.build();

        getProfile().setCallback(request);
    }

    /**
     * Requires a current session, because getCurrent's result is used without a null check.
     */
    public ChatService getProfile() {
        SametimeSession session = SametimeSession.getCurrent();
        return session.getChatService();
    }

    /**
     * True when the chat service has reached connection state 5 or higher.
     */
    public boolean isPremium() {
        SametimeSession session = SametimeSession.getCurrent();
        if (session != null) {
            ChatService profile = session.getChatService();
            // Returns false when there is no session, no chat service, or a server version below
            // 5.
            if (profile != null && profile.getServerVersion() >= 5) {
                return true;
            }
        }
        return false;
    }

    public final Period getPeriod() {
        // Always DAY, so isStale's threshold is fixed at DAY's length.
        return Period.DAY;
    }

    public boolean isStale(HistoryItem item) {

        // Without a qualifying server, no item is ever stale.
        if (!isPremium())
            return false;

        // The age in whole hours, truncated. A time in the future gives a negative value, which is
        // never stale.
        long diff = System.currentTimeMillis() - item.getTime().toMillis(false);
        long hours = TimeUnit.MILLISECONDS.toHours(diff);

        Period period = getPeriod();
        switch (period) {

            case DAY:
                // Threshold is 3 × 24 = 72 hours: an item 80 hours old is stale, and one 50 hours
                // old is not.
                if (hours >= Period.DAY.length * 24)
                    return true;

            default:
                break;
        }

        return false;
    }

    /**
     * An immutable-by-convention snapshot of the Builder's values, made only through build().
     */
    public static class HistoryRequest {

        public static String USER_ID_PARAM = "userId";

        public static String GROUP_ID_PARAM = "plcId";

        public String id;
        public String timeTo;
        public String timeFrom;
        public String offset;
        /**
         * Boxed, but filled from the Builder's primitive, so it is never null when built that way;
         * getIdParam would fail on unboxing otherwise.
         */
        public Boolean group;


        /**
         * Depending upon the group or user currently we have fixed parameter for the id.
         */
        public String getIdParam() {
            // A false or unset group in the Builder selects the user id parameter.
            return group ? GROUP_ID_PARAM : USER_ID_PARAM;
        }

        public String getOffset() {
            return timeTo;
        }

        public String getTimeFrom() {
            return offset;
        }

        public String getTimeTo() {
            return timeFrom;
        }

        public String getId() {
            return id;
        }

        public HistoryRequest(Builder builder) {
            this.id = Builder.getId(builder);
            this.offset = Builder.getOffset(builder);
            this.timeFrom = Builder.getTimeFrom(builder);
            this.timeTo = Builder.getTimeTo(builder);
            this.group = Builder.isGroup(builder);
        }

        /**
         * The id pair always comes first, followed by timeFrom, timeTo and offset in that order.
         */
        public NameValuePair[] toParams() {
            List<NameValuePair> params = new ArrayList<NameValuePair>();

            NameValuePair pair = new BasicNameValuePair(getIdParam(), getId());
            params.add(pair);

            // Each optional pair is left out when its getter returns null or an empty string.
            if (!TextUtils.isEmpty(getTimeFrom())) {
                NameValuePair timeFrom = new BasicNameValuePair("timeFrom", getTimeFrom());
                params.add(timeFrom);
            }
            if (!TextUtils.isEmpty(getTimeTo())) {
                NameValuePair timeTo = new BasicNameValuePair("timeTo", getTimeTo());
                params.add(timeTo);
            }

            if (!TextUtils.isEmpty(getOffset())) {
                NameValuePair offset = new BasicNameValuePair("offset", getOffset());
                params.add(offset);
            }

            // The array length equals the pairs added, from one up to four.
            return params.toArray(new BasicNameValuePair[params.size()]);
        }

        /**
         * Holds values through chained setters; any left unset stay null, and group stays false.
         */
        public static class Builder {
            public static String getId(Builder builder) {
                return builder.id;
            }

            public static String getTimeFrom(Builder builder) {
                return builder.timeFrom;
            }

            public static String getTimeTo(Builder builder) {
                return builder.timeTo;
            }

            public static String getOffset(Builder builder) {
                return builder.offset;
            }

            public static boolean isGroup(Builder builder) {
                return builder.group;
            }

            public static Builder create() {
                return new Builder();
            }

            public String id;
            public String timeTo;
            public String timeFrom;
            public String offset;
            public boolean group;

            public Builder setGroup(boolean group) {
                this.group = group;
                return this;
            }

            public Builder setTimeFrom(String timeFrom) {
                this.timeFrom = timeFrom;
                return this;
            }

            public Builder setId(String id) {
                this.id = id;
                return this;
            }

            public Builder setTimeTo(String timeTo) {
                this.timeTo = timeTo;
                return this;
            }

            public Builder setOffset(String offset) {
                this.offset = offset;
                return this;
            }

            public HistoryRequest build() throws NoSuchFieldException {
                // Rejects a null or empty id, so every built request has an id to send.
                if (TextUtils.isEmpty(this.id)) {
                    throw new NoSuchFieldException("either userId or groupId should be mentioned");
                }
                return new HistoryRequest(this);
            }

        }
    }

    /**
     * Each length counts units of its period; isStale multiplies DAY's length by 24 to get hours.
     */
    public enum Period {

        DAY(3),
        MONTH(1),
        YEAR(1);

        public int length;

        Period(int length) {
            this.length = length;
        }
    }
}
