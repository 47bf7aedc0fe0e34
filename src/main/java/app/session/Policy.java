package app.session;

import java.util.LinkedHashSet;
import java.util.Set;

import app.log.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Policy defines a server configuration policy excerpt. It is also used to define
// default policies that may be specific to a community.
// Each policy has a unique id, a type, and a value representing the policy data.
public class Policy {
    // policy identifier

    public String id;
    // value type
    public int type;

    // policy value. No type checking.
    public Object value;

    // Force boolean on a specific key.

    public Policy(String id, int type, Object value) {
        // ensure valid id
        if (id == null)
            throw new IllegalArgumentException("policy id must not be null");

        // displayContactsPhoto is always enabled
        if (id.equals("displayContactsPhoto"))
            value = true;

        this.id = id;
        this.type = type;
        this.value = value;
    }

    public Policy(String id, boolean bool) {
        this(id, 2, Boolean.valueOf(bool));
    }

    public Policy(String id, int value) {
        this(id, 3, Integer.valueOf(value));
    }

    // Used for string values. Type defaults to 1.
    public Policy(String id, String value) {
        this(id, 1, value);
    }

    // Used for set objects. Type defaults to 5 (string set).
    public Policy(String id, Set set) {
        this(id, 5, (set != null) ? new JSONArray(set) : null);
    }

    // Constructor for creating policy from the JSON object.
    public Policy(JSONObject json) throws JSONException {
        id = json.getString("id");
        type = json.optInt("type", 0);

        if (!json.isNull("value")) {
            switch (type) {
            case 2:
                value = json.optBoolean("value");
                break;

            case 3:
                value = json.optInt("value");
                break;

            case 0:
            case 1:
            case 4:
                value = json.optString("value");
                break;

            case 5:
                value = json.optJSONArray("value");
                break;

            default:
                AppLogger.fine("unhandled policy type %d", type);
            }
        }
    }

    // value as a boolean
    public boolean getBoolean() {
        // value may also be stored as a string or int (e.g. "1" or 1)
        if (value instanceof Boolean)
            return ((Boolean) value).booleanValue();

        return (value instanceof String) ? ("1".equals(value) || Boolean.parseBoolean((String) value))
                : (value instanceof Integer) && ((Integer) value).intValue() == 1;
    }

    // Return id

    public String getId() {
        return id;
    }

    public int getIntValue() {
        if (value == null)
            return 0;

        if (value instanceof Integer)
            return ((Integer) value).intValue();

        if (value instanceof String) {
            try {
                return Integer.parseInt((String) value);
            } catch (NumberFormatException ex) {
            }
        }

        throw new ClassCastException();
    }

    public String getJsonString() {
        return (value instanceof JSONArray) ? value.toString() : null;
    }

    // String representation of the value
    public String getString() {
        return (value != null) ? String.valueOf(value) : null;
    }

    // value as a set of strings
    public Set getSet() {
        if (value == null)
            return null;

        if (value instanceof JSONArray) {
            JSONArray json = (JSONArray) value;

            int length = json.length();
            LinkedHashSet set = new LinkedHashSet(length);

            for (int i = 0; i < length; i++)
                set.add(json.optString(i));

            return set;
        }

        throw new ClassCastException();
    }

    // Return type
    public int getType() {
        return type;
    }

    // Return a JSON representation of the policy

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("id", id).put("type", type)
                .put("value", (value != null) ? value : JSONObject.NULL);

    }

    public String toString() {
        // size includes some separators
        return new StringBuilder(100).append(id).append(" = ").append(value).toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o instanceof Policy) {
            Policy policy = (Policy) o;

            return id.equals(policy.id) && type == policy.type && (value == null ? policy.value == null : value.equals(policy.value));
        }

        return false;
    }

    @Override
    public int hashCode() {
        return id.hashCode() + type + ((value == null) ? 0 : value.hashCode());
    }
}
