package app.buffer.headers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * The header block of one HTTP message, in arrival order. Names match case-insensitively and a
 * name may repeat.
 */
public class HeaderCollection {

    /**
     * Sent by a web view to pick one of several gateways for a host, by identifier.
     */
    public static final String GATEWAY_NAME = "MEG-GW-IDENTIFIER";
    /**
     * Sent by a web view; 1 means gateway auth failures are not reported to the listener.
     */
    public static final String AUTH_FAILURE_MODE = "MEG-AUTH-FAILURE-MODE";

    public final List<String> names = new ArrayList<>();
    public final List<String> values = new ArrayList<>();

    public void add(String name, Object value) {
        names.add(name);
        values.add(value == null ? "" : value.toString());
    }

    /**
     * Replaces every value of the name with this one.
     */
    public void set(String name, Object value) {
        remove(name);
        add(name, value);
    }

    /**
     * The first value of the name, or null.
     */
    public String get(String name) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) {
                return values.get(i);
            }
        }
        return null;
    }

    public String getValue(String name) {
        return get(name);
    }

    public List<String> getAll(String name) {
        List<String> all = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) {
                all.add(values.get(i));
            }
        }
        return all;
    }

    public boolean contains(String name) {
        return get(name) != null;
    }

    public void remove(String name) {
        String trimmed = name.trim();
        for (int i = names.size() - 1; i >= 0; i--) {
            if (names.get(i).equalsIgnoreCase(trimmed)) {
                names.remove(i);
                values.remove(i);
            }
        }
    }

    /**
     * A copy, so callers may remove headers while they iterate it.
     */
    public Set<String> names() {
        return new LinkedHashSet<>(names);
    }

    /**
     * trimValues strips the whitespace around every value; mergeDuplicates joins the values of a
     * repeated name into one comma-separated value (not for Set-Cookie-like headers).
     */
    public void normalize(boolean trimValues, boolean mergeDuplicates) {
        if (trimValues) {
            for (int i = 0; i < values.size(); i++) {
                values.set(i, values.get(i).trim());
            }
        }
        if (mergeDuplicates) {
            for (String name : names()) {
                List<String> all = getAll(name);
                if (all.size() > 1) {
                    set(name, String.join(", ", all));
                }
            }
        }
    }

    /**
     * Content-Length, or the default when it is missing or not a number.
     */
    public long getContentLength(long defaultValue) {
        String value = get("Content-Length");
        try {
            return value == null ? defaultValue : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean isChunked() {
        for (String value : getAll("Transfer-Encoding")) {
            if (value.toLowerCase(Locale.US).contains("chunked")) {
                return true;
            }
        }
        return false;
    }

    public String getHost() {
        return get("Host");
    }

    public void setHost(CharSequence host) {
        set("Host", host);
    }

    public void setDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        set("Date", format.format(date));
    }

    public String getGatewayName() {
        return get(GATEWAY_NAME);
    }

    public String getAuthFailureMode() {
        return get(AUTH_FAILURE_MODE);
    }

    /**
     * Appends "Name: value\r\n" for each header; the blank line that ends the block is the
     * caller's.
     */
    public static void writeTo(HeaderCollection headers, Appendable out) {
        try {
            for (int i = 0; i < headers.names.size(); i++) {
                out.append(headers.names.get(i)).append(": ").append(headers.values.get(i)).append("\r\n");
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
