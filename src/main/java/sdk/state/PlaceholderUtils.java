package sdk.state;

import com.zalrenex.maas360.android.ipc.model.v1.MaaS360UserCustomAttribute;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Internal class used to find and replace custom attribute placeholders.
 */
public class PlaceholderUtils {

    // A placeholder pattern starts and ends with special character "%".
    public static final String PLACE_HOLDER_PATTERN_IN_POLICY = "(%.*?%)";

    public static final String CUSTOM_ATTRIBUTE_PATTERN = "(?=" + PLACE_HOLDER_PATTERN_IN_POLICY + ")";

    /**
     * Returns a set of placeholders in the policy based on the pattern "%<placeholder>%"
     */
    public static Set findPlaceholders(String value) {

        Set<String> placeHolders = null;

        if ((value != null) && !value.isEmpty()) {

            placeHolders = new HashSet<String>();

            Pattern pattern = Pattern.compile(CUSTOM_ATTRIBUTE_PATTERN,
                    Pattern.CASE_INSENSITIVE);

            Matcher matcher = pattern.matcher(value);
            while (matcher.find()) {
                placeHolders.add(matcher.group(1));
            }
        }
        return placeHolders;
    }

    /**
     * Replace all the placeholders in the value with the custom attributes from the given map.
     */
    public static String replacePlaceholders(String value, Map<String, MaaS360UserCustomAttribute> customAttributeMap) {

        String aValue = value;

        if ((customAttributeMap != null) && !customAttributeMap.isEmpty()) {
            Set<String> placeHolders = findPlaceholders(value);

            if ((placeHolders != null) && !placeHolders.isEmpty()) {
                for(String placeHolder : placeHolders) {
                    String field = placeHolder.toLowerCase().substring(1, placeHolder.length()-1);
                    if(customAttributeMap.containsKey(field)) {
                        aValue = aValue.replace(placeHolder, customAttributeMap.get(field).getValue());
                    }
                }
            }
        }

        return aValue;
    }

    /**
     * Returns true if a place holder is found for the field in the value.
     */
    public static boolean hasPlaceholderFor(String value, Map<String, MaaS360UserCustomAttribute> customAttributeMap) {

        Set<String> placeHolders = findPlaceholders(value);

        if ((placeHolders != null) && !placeHolders.isEmpty()) {

            if ((customAttributeMap != null) && !customAttributeMap.isEmpty()) {

                for(String placeHolder : placeHolders) {
                    String field = placeHolder.toLowerCase().substring(1, placeHolder.length()-1);
                    if(customAttributeMap.containsKey(field)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
