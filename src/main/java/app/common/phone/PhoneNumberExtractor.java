package app.common.phone;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.pelrara.android.common.ui.R;

import app.log.AppLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Hints and delimiters come from string resources at construction, and the regexes are built once
 * from them. collectedPasscodes is only ever added to, so codes found in one call appear in the
 * results of every later call.
 */
public class PhoneNumberExtractor {

    /**
     * Example: in "call 555-1234 " this matches "555-1234". Because of \1, after the first
     * delimiter in the last group only that same delimiter may repeat between digits.
     */
    public static String phonePattern =
            // lookBehind: starting phone number would have "\\s" or "(" before it as a separator,
            // or be at the start of the line or string (^)
            "(?<=^|\\(|\\s)"
                    // optional + sign followed by digits with optional delimiters
                    + "(?:\\+?\\d+[\\- \\.]*)?"
                    // optional digits in parentheses, optionally followed by delimiters
                    + "(?:\\(\\d+\\)[\\- \\.]*)?"
                    // at least 2 digits, optionally broken up by delimiters
                    + "(?:\\d+([\\- \\.])?(\\d|\\1)*\\d)";

    /**
     * A number found right after this text in the source is treated as a URL parameter and
     * dropped.
     */
    public static String idParamPrefix = "?id=";

    // long: an optional delimiter, optional spaces, then 3 to 16 digits, spaces or dashes,
    // optional trailing ".", "," or "#" and at least one space
    public static String longNumberSuffix        = "]?\\s*[0-9 -]{3,16}[.,#]*\\s+";

    // short: an optional delimiter, optional spaces, then 3 to 13 digits or spaces,
    // optional trailing ".", "," or "#" and at least one space
    public static String shortNumberSuffix       = "]?\\s*[0-9 ]{3,13}[.,#]*\\s+";

    public String passcodeRegex;
    public String hostRegex;
    public String passcodeStrictRegex;
    public String hostStrictRegex;
    public String[] delimiters;
    public Resources resources;
    public String[] passcodeHints;
    public String[] hostHints;

    /**
     * Grows across calls to extractPhoneNumbers and is never cleared here.
     */
    public Set collectedPasscodes;

    public PhoneNumberExtractor(Context context) {
        resources = context.getResources();
        // Delimiters and hints must be loaded before the builders below, which read them.
        delimiters = loadDelimiters();
        passcodeHints = loadPasscodeHints();
        hostHints = loadHostHints();
        passcodeRegex = buildPasscodeRegex(passcodeHints, false);
        hostRegex = buildDelimiterRegex(hostHints, false);
        passcodeStrictRegex = buildPasscodeRegex(passcodeHints, true);
        hostStrictRegex = buildDelimiterRegex(hostHints, true);

        collectedPasscodes = new LinkedHashSet();
    }

    /**
     * Finds phone numbers, passcodes and host codes in the given lines.
     *
     * @param lines the text lines to search
     * @return PhoneNumberResult
     */
    public synchronized PhoneNumberResult extractPhoneNumbers(ArrayList lines) {
        Set allPhoneNumbers = new LinkedHashSet();
        Set allPasscodes = new LinkedHashSet();
        Set allHostcodes = new LinkedHashSet();

        // Every element must be a String. Null and empty lines are skipped.
        for (String i : (ArrayList<String>) lines) {
            if (!TextUtils.isEmpty(i)) {
                // "\\r\\n" here is the literal text backslash-r-backslash-n, not a line break.
                // Double quotes also become spaces.
                i = i.replace("\\r\\n", " ").replace("\"", " ");

                // tack a space on the end to ensure that phone numbers at the end of the line
                // are found by the regex matcher
                i += " ";

                // pass 1: use the strict passcode and host code expressions to find
                // the possible codes
                Set possiblePasscodes = matchPasscodes(null, i, true);
                // The strict forms require a hint word before the digits and allow 3 to 16 digits,
                // spaces or dashes.
                Set possibleHostCodes = matchHostCodes(null, i, true);

                // collect them so they can be left out of the phone number matches
                Set allPossibles = new LinkedHashSet();
                // Pass 2 excludes by exact string, so only phone matches identical to a found code
                // are left out.
                allPossibles.addAll(possiblePasscodes);
                allPossibles.addAll(possibleHostCodes);

                // pass 2: find the phone numbers, skipping the codes found above
                Set phoneNumbers = filterPhoneNumbers(allPossibles, i);

                // pass 3: pull out digits that follow those phone numbers as possible passcodes
                possiblePasscodes.addAll(findNumbersFromSet(phoneNumbers, i));

                // This also adds codes collected from earlier lines and earlier calls, not just
                // this line.
                possiblePasscodes.addAll(getCollectedPasscodes());

                allPhoneNumbers.addAll(phoneNumbers);
                allPasscodes.addAll(possiblePasscodes);
                allHostcodes.addAll(possibleHostCodes);
            }
        }

        // The passcode and host code sets are passed in, but PhoneNumberResult keeps only the
        // phone numbers.
        return new PhoneNumberResult(allPhoneNumbers, allPasscodes, allHostcodes);
    }

    /**
     * Used by {@link #extractPhoneNumbers(ArrayList)} to find valid phone numbers.
     *
     * @param possibles matches to leave out
     * @param source the text to search
     * @return the phone numbers found
     */
    public final synchronized Set filterPhoneNumbers(Set possibles, String source) {
        // filter the possible codes to see what needs to go in the phone numbers field
        Set possiblePhones = findRegexMatches(phonePattern, possibles, source);
        Set phonesToAdd = new LinkedHashSet();
        Pattern digits = Pattern.compile("\\d+");

        for (Iterator phoneIterator = possiblePhones.iterator(); phoneIterator.hasNext();) {
            String phone = (String) phoneIterator.next();

            // skip numbers that only appear as an id parameter
            if (source.contains(idParamPrefix + phone)) {
                continue;
            } else {
                boolean hasDelimiter = false;

                // A match containing any resource delimiter is kept whole. Only delimiter-free
                // matches with spaces are split below.
                for (String delimiter : delimiters) {
                    if (phone.contains(delimiter)) {
                        hasDelimiter = true;
                    }
                }

                // Example: "555 1234567 246" gives the prefix "555 1234567" with 10 digits, which
                // is added, and "246" is collected as a passcode. The whole match, at 13 digits,
                // is still added below.
                if (!hasDelimiter && phone.contains(" ")) {
                    int lastSpaceIndex = phone.lastIndexOf(" ");
                    String possibleMisMatchedPasscode = phone.substring(lastSpaceIndex + 1);
                    String phonePrefix = phone.substring(0, lastSpaceIndex);
                    StringBuilder possibleNumber = new StringBuilder();
                    Matcher digitsMatcher;
                    digitsMatcher = digits.matcher(phonePrefix);
                    while (digitsMatcher.find()) {
                        possibleNumber.append(digitsMatcher.group());
                    }
                    String numberString = possibleNumber.toString();
                    int numberLength = numberString.length();

                    if (numberLength >= 7) {
                        // the part before the last space is a phone number on its own,
                        // and the part after it may be a passcode
                        phonesToAdd.add(phonePrefix);

                        // Only tails longer than two characters are collected.
                        if (possibleMisMatchedPasscode.length() > 2) {
                            collectedPasscodes.add(possibleMisMatchedPasscode);
                        }
                    }
                }

                // keep numbers with 7 to 15 digits to leave out some odd numeric strings.
                StringBuilder possibleNumber = new StringBuilder();
                Matcher digitsMatcher;
                digitsMatcher = digits.matcher(phone);
                while (digitsMatcher.find()) {
                    possibleNumber.append(digitsMatcher.group());
                }
                String numberString = possibleNumber.toString();
                int numberLength = numberString.length();
                // Only digits count: "+1 (555) 123-4567" has 11 and is kept, while "123-456" has 6
                // and is dropped.
                if (numberLength >= 7 && numberLength <= 15) {
                    phonesToAdd.add(phone);
                }
            }
        }

        return phonesToAdd;
    }

    /**
     * Returns the field itself, not a copy.
     */
    public Set getCollectedPasscodes() {
        return collectedPasscodes;
    }

    /**
     * Used by {@link #extractPhoneNumbers(ArrayList)} to find valid 3 or more length strings of digits to become passcodes.
     *
     * @param source The source of the text we're searching.
     * @return A set of digits that may be passcodes.
     */
    public final Set matchPasscodes(Set possiblePhones, String source, boolean strict) {
        String patternToUse;
        Set matches;

        if (strict) {
            patternToUse = passcodeStrictRegex;
        } else {
            patternToUse = passcodeRegex;
        }

        matches = findRegexMatches(patternToUse, possiblePhones, source);
        return extractDigits(matches, strict, source);
    }

    /**
     * The order matters: the regex builders treat the last hint and the audioPCHintCode hint
     * specially.
     */
    public final String[] loadPasscodeHints() {
        return loadStrings(new int[] {
                R.string.audioPCHintPc,
                R.string.audioPCHintPasscode,
                R.string.audioPCHintPassword,
                R.string.audioPCHintPass,
                R.string.audioPCHintParticipantCode,
                R.string.audioPCHintParticipantCodeSpace,
                R.string.audioPCHintCode,
                R.string.audioPCHintX,
                R.string.audioPCHintParticipantId,
                R.string.audioPCHintParticipant,
                R.string.audioPCHintConfirmation,
                R.string.audioPCHintPin,
                R.string.audioPCHintConfCall,
                R.string.audioPCHintConfCode,
                R.string.audioPCHintParticipantNumber,
                R.string.audioPCHintHash,
                R.string.audioPCHintPw,
                R.string.audioPCHintP,
                R.string.audioPCHintComma,
                R.string.audioPCHintMeetingId });
    }

    /**
     * Looks for phone numbers and passcodes in text, then removes passcodes from the text.
     *
     * @param text the text to search
     * @return a set containing phone numbers and passcodes found in the text, after the found
     *         passcodes are removed
     */
    public synchronized Set extractNumbersAndPasscodes(String text) {
        // text must not be null. This also runs extractPhoneNumbers, so it adds to
        // collectedPasscodes.
        String strToExtract = text;
        ArrayList list = new ArrayList();
        list.add(strToExtract.toString());
        PhoneNumberResult phoneNumberResult = extractPhoneNumbers(list);
        Set allPhoneNumbers = phoneNumberResult.getPhoneNumbers();
        Set phonNumbersAndPasscodes = new LinkedHashSet();

        // get all phone numbers and passcodes to the valid responses
        if (allPhoneNumbers.size() > 0) {
            // Searches the original text again for each phone number followed by passcode-like
            // text.
            phonNumbersAndPasscodes = findRegexMatches(buildAlternationRegex(phoneNumberResult.getPhoneNumbers()), null, strToExtract);
        }

        // extract passcodes and try to clean them up.
        Set cleanedUpPasscodes = new LinkedHashSet();
        Iterator phonIter = phonNumbersAndPasscodes.iterator();

        while (phonIter.hasNext()) {
            String currPhone = (String) phonIter.next();
            // String.split drops trailing empty strings, so for "5551234 246." the last element is
            // ".". An all-digit match splits into an empty array.
            String[] digitSplitArr = currPhone.split("[0-9]");

            String lastStrAfterSplit = null;
            try {
                // An empty array throws here. The entry is logged and left in the set unchanged.
                lastStrAfterSplit = digitSplitArr[digitSplitArr.length - 1];
            } catch (ArrayIndexOutOfBoundsException e) {
                AppLogger.fine("malformed number and passcode: \"" + currPhone
                        + "\" found in: " + strToExtract);
                continue;
            }

            // Entries ending in non-digit text move to the cleaned set. Only that trailing text is
            // removed, not other occurrences of it. Text starting with "#" is cut to
            // a single "#", e.g. "246#." becomes "246#".
            if (currPhone.endsWith(lastStrAfterSplit)) {
                phonIter.remove();

                if (lastStrAfterSplit.indexOf("#") == 0) {
                    cleanedUpPasscodes.add(currPhone.substring(0, currPhone.length() - lastStrAfterSplit.length()) + "#");
                } else {
                    cleanedUpPasscodes.add(currPhone.substring(0, currPhone.length() - lastStrAfterSplit.length()));
                }
            }
        }

        // merge all three sets (phone numbers, suffix phones, and cleaned passcodes) into one set
        Set allPhones = new LinkedHashSet();
        // LinkedHashSet keeps first-seen order and drops duplicates across the three sets.
        allPhones.addAll(allPhoneNumbers);
        allPhones.addAll(phonNumbersAndPasscodes);
        allPhones.addAll(cleanedUpPasscodes);

        return allPhones;
    }

    /**
     * Builds the passcode regex used to find matches in a string.
     *
     * @param hints the passcode hints
     * @param strict whether a hint is required and the long number suffix is used
     * @return the regex
     */
    public final synchronized String buildPasscodeRegex(String[] hints, boolean strict) {
        // Strict example result: "(h1|h2|...)\\s*[delimiters]?\\s*[0-9 -]{3,16}[.,#]*\\s+".
        StringBuilder partialRegex = new StringBuilder();
        partialRegex.append("(");

        // The code hint does not count right after the host hint, where it names a host code.
        for (int i = 0; i < hints.length; i++) {
            String hint = hints[i];

            if (i == hints.length - 1) {
                if (hint.equalsIgnoreCase(getString(R.string.audioPCHintCode))) {
                    partialRegex.append("((?<!").append(getString(R.string.audioHCHintHost)).append("\\s{1,2})").append(hint).append(")");
                } else {
                    partialRegex.append(hint);
                }
            } else if (hint.equalsIgnoreCase(getString(R.string.audioPCHintCode))) {
                partialRegex.append("((?<!").append(getString(R.string.audioHCHintHost)).append("\\s{1,2})").append(hint).append(")");
                partialRegex.append("|");
            } else {
                partialRegex.append(hint);
                partialRegex.append("|");
            }
        }

        // Strict mode requires one hint; ")*" makes the hint group optional.
        if (strict) {
            partialRegex.append(")\\s*[");
        } else {
            partialRegex.append(")*\\s*[");
        }

        // Delimiters go into a character class without escaping, so each must be valid there.
        for (String delimiter : delimiters) {
            partialRegex.append(delimiter);
        }

        if (strict) {
            // The suffix starts with "]", which closes the class opened above. The suffixes only
            // work when appended after "[" and the delimiters.
            partialRegex.append(longNumberSuffix);
        } else {
            partialRegex.append(shortNumberSuffix);
        }
        return partialRegex.toString();
    }

    /**
     * Used by {@link #extractPhoneNumbers(ArrayList)} to find valid 3 or more length strings of digits to become host pins and passwords.
     *
     * @param source The source of the text we're searching.
     * @return A set of digits that may be host pins or passwords.
     */
    public final Set matchHostCodes(Set possiblePhones, String source, boolean strict) {
        String patternToUse;
        Set matches;

        if (strict) {
            patternToUse = hostStrictRegex;
        } else {
            patternToUse = hostRegex;
        }

        matches = findRegexMatches(patternToUse, possiblePhones, source);
        return extractDigits(matches, strict, source);
    }

    /**
     * Used by {@link #extractPhoneNumbers(ArrayList)} to find codes that follow the given phone numbers.
     *
     * @param possibles the phone numbers
     * @param source the text to search
     * @return the codes found
     */
    public final Set findNumbersFromSet(Set possibles, String source) {
        Set phonNumbersAndPasscodes = new LinkedHashSet();

        // get all phone numbers and passcodes to the valid responses
        if (possibles != null && possibles.size() > 0) {
            // The phone numbers themselves become the regex alternatives.
            String regex = buildAlternationRegex(possibles);
            phonNumbersAndPasscodes = findRegexMatches(regex.toString(), null, source);
            // Non-strict, so only the last run of digits after each phone number is kept.
            return extractDigits(phonNumbersAndPasscodes, false, source);
        }

        return phonNumbersAndPasscodes;
    }

    /**
     * Used by {@link #extractPhoneNumbers(ArrayList)} to build a regex that combines phone numbers and passcodes to be used
     * later against the string to filter out possible numbers.
     *
     * @param values a collection of phone numbers to use to construct the pattern
     * @return The regex pattern that can be used to filter out phone numbers and passcodes from a string.
     */
    public final synchronized String buildAlternationRegex(Set values) {
        if (values == null || values.isEmpty()) {
            return "";
        }

        Iterator i = values.iterator();
        StringBuilder result = new StringBuilder();

        while (i.hasNext()) {
            String value = (String) i.next();

            if (value != null && value.length() != 0 && value.trim().length() != 0) {
                // Regex characters are quoted, e.g. "(555) 123" matches only the text
                // "(555) 123". Values that don't compile are skipped.
                value = Pattern.quote(value);  // quote the value so it is matched literally
                try {
                    Pattern.compile(value);
                } catch (PatternSyntaxException e) {
                    // if we can't create a regex on the value, we won't be able to use the result anyway
                    continue;
                }

                result.append(value).append("|");
            }
        }

        if (result.length() == 0) {
            return "";
        }

        // Drops the trailing "|".
        result.setLength(result.length() - 1);
        // Example: {"555-1234"} gives "(555-1234)\\s*" followed by the non-strict passcode regex.
        return "(" + result + ")\\s*" + passcodeRegex;
    }

    public final String[] loadHostHints() {
        return loadStrings(new int[] {
                R.string.audioHCHintHc,
                R.string.audioHCHintHpc,
                R.string.audioHCHintHost,
                R.string.audioHCHintHostCode,
                R.string.audioHCHintHostCodeSpace,
                R.string.audioHCHintHostPasscode,
                R.string.audioHCHintHostPassword,
                R.string.audioHCHintModerator,
                R.string.audioHCHintModeratorCode,
                R.string.audioHCHintModeratorPasscode,
                R.string.audioHCHintLeadercode,
                R.string.audioHCHintLeaderPasscode,
                R.string.audioHCHintMpc,
                R.string.audioHCHintLpc,
                R.string.audioHCHintHostId,
                R.string.audioHCHintLeaderId,
                R.string.audioHCHintModeratorId,
                R.string.audioHCHintLeaderPin,
                R.string.audioHCHintHostPin,
                R.string.audioHCHintModeratorPin,
                R.string.audioHCHintHostNumber,
                R.string.audioHCHintModeratorNumber,
                R.string.audioHCHintLeaderNumber,
                R.string.audioHCHintHostPc,
                R.string.audioHCHintHpw,
                R.string.audioHCHintMpw,
                R.string.audioHCHintMod
        });
    }

    /**
     * Lowercases the text, removes hint words with an optional delimiter, handles "#" separately,
     * then removes all whitespace.
     */
    public synchronized String stripPasscodeHints(String meetingsDetails, String replacementValue) {
        String[] passcodeHints = loadPasscodeHints();
        StringBuilder result = new StringBuilder();
        result.append("(");

        for (int i = 0; i < passcodeHints.length; i++) {
            String pcHint = passcodeHints[i];

            if (i == passcodeHints.length - 1) {
                if (pcHint.equalsIgnoreCase(getString(R.string.audioPCHintCode))) {
                    result.append("(").append(pcHint).append("^").append(getString(R.string.audioHCHintHostCodeSpace)).append(")");
                } else if (pcHint.equals(getString(R.string.audioPCHintHash))) {
                    // we can't strip this out yet.  we need to see if it is last or not to decide what to do.
                } else {
                    result.append(pcHint);
                }
            } else if (pcHint.equalsIgnoreCase(getString(R.string.audioPCHintCode))) {
                result.append("(").append(pcHint).append("^").append(getString(R.string.audioHCHintHostCodeSpace)).append(")");
                result.append("|");
            } else if (pcHint.equals(getString(R.string.audioPCHintHash))) {
                // we can't strip this out yet.  we need to see if it is last or not to decide what to do.
            } else {
                result.append(pcHint);
                result.append("|");
            }
        }

        // ")+" requires at least one hint here.
        result.append(")+\\s*[");

        for (String delimiter : delimiters) {
            result.append(delimiter);
        }

        result.append("]?");

        // Matching is case-sensitive on the lowercased text, so only lowercase hints can match.
        String tmp = meetingsDetails.toLowerCase();
        meetingsDetails = tmp.replaceAll(result.toString(), replacementValue);

        // handle hash characters specially.  if the text ends with one, that last one is kept
        // and the others are replaced; otherwise all of them are replaced.
        if (meetingsDetails.contains(getString(R.string.audioPCHintHash))) {
            if (meetingsDetails.endsWith(getString(R.string.audioPCHintHash))) {
                // Replaces every "#" that has another "#" after it, e.g. "1#2#3#" with "" becomes
                // "123#".
                meetingsDetails = meetingsDetails.replaceAll("\\#(?=[^#]*\\#)", replacementValue);
            } else {
                meetingsDetails = meetingsDetails.replaceAll("#", replacementValue);
            }
        }

        // finally take out extra spaces.
        return meetingsDetails.replaceAll("\\s*", "");
    }

    // Matches case-insensitively; matches contained in invalid are left out.
    public final Set findRegexMatches(String patternString, Set invalid, String source) {
        Pattern pattern;

        Set valid = new LinkedHashSet();

        // A null source, or a pattern that doesn't compile, gives an empty set.
        if (source == null) {
            return valid;
        }

        try {
            pattern = Pattern.compile(patternString, Pattern.CASE_INSENSITIVE);
        } catch (PatternSyntaxException e) {
            return valid;
        }

        // Pad the end of the test string with a space so we can match look aheads at the end.
        source = source.toLowerCase().trim() + " ";
        // Matches come out lowercase and trimmed, so invalid only excludes lowercase, trimmed
        // strings.
        Matcher m = pattern.matcher(source);
        boolean matchFound = true;

        if (invalid == null) {
            while (matchFound) {
                if (m.find()) {
                    String match = m.group().trim();
                    valid.add(match);
                } else {
                    matchFound = false;
                }
            }
        } else {
            while (matchFound) {
                if (m.find()) {
                    String match = m.group().trim();
                    if (!invalid.contains(match)) {
                        valid.add(match);
                    }
                } else {
                    matchFound = false;
                }
            }
        }

        return valid;
    }

    /**
     * Pulls the digits out of each match: all of them in strict mode, otherwise only the last
     * run of digits.  Keeps those longer than two digits that don't appear as an id parameter
     * in the source.
     *
     * @param matches the regex matches
     * @param strict whether to keep all digits of a match
     * @param source the text that was searched
     * @return the digit strings found
     */
    public final synchronized Set extractDigits(Set matches, boolean strict, String source) {
        Set valid = new LinkedHashSet();
        String possibleNums = "";

        for (Iterator i = matches.iterator(); i.hasNext();) {
            String currString = (String) i.next();

            // in strict mode, we are matching what should already be the exact passcode, so we just need to
            // strip out any non-digit characters.
            if (strict) {
                // Example: "pin: 123 456 " gives "123456".
                possibleNums = currString.replaceAll("[^0-9]+", "");
            } else {
                // Example: "5551234 pin 246 " splits to ..., "246". The text from the last "246"
                // to the end, stripped of non-digits, gives "246".
                String[] digitSplitArr = currString.split("[^0-9]+");

                if (digitSplitArr.length > 0) {
                    String group = digitSplitArr[digitSplitArr.length - 1];
                    int start = currString.lastIndexOf(group);
                    if (start < 0) {
                        start = 0;
                    }

                    int end = currString.length();
                    possibleNums = currString.substring(start, end);
                    possibleNums = possibleNums.replaceAll("[^0-9]+", "");
                }
            }

            // Needs three or more digits: "12" is dropped and "123" is kept.
            if (possibleNums.length() > 2 && !source.contains(idParamPrefix + possibleNums)) {
                valid.add(possibleNums);
            }
        }

        return valid;
    }

    /**
     * This builds the delimiter regex to be used for find matches in a string.
     *
     * @param hints the hints to alternate between
     * @param includeLookAhead whether a hint is required and the long number suffix is used
     * @return the regex
     */
    public final synchronized String buildDelimiterRegex(String[] hints, boolean includeLookAhead) {
        // Unlike buildPasscodeRegex, hints are joined with no special case. When includeLookAhead
        // is true, one hint is required and the long suffix is used. Otherwise the hint is
        // optional and the short suffix is used.
        StringBuilder partialRegex = new StringBuilder();
        partialRegex.append("(");

        for (int i = 0; i < hints.length; i++) {
            if (i == hints.length - 1) {
                partialRegex.append(hints[i]);
            } else {
                partialRegex.append(hints[i]).append("|");
            }
        }

        if (includeLookAhead) {
            partialRegex.append(")\\s*[");
        } else {
            partialRegex.append(")?\\s*[");
        }

        for (String delimiter : delimiters) {
            partialRegex.append(delimiter);
        }

        if (includeLookAhead) {
            partialRegex.append(longNumberSuffix);
        } else {
            partialRegex.append(shortNumberSuffix);
        }
        return partialRegex.toString();
    }

    public final String[] loadDelimiters() {
        return loadStrings(new int[] {
                R.string.audioDelimDash,
                R.string.audioDelimDot,
                R.string.audioDelimColon,
                R.string.audioDelimX
        });
    }

    public final synchronized String[] loadStrings(int[] ids) {
        String[] result = new String[ids.length];
        // With no resources, the entries stay null.
        if (resources != null) {
            for (int i = 0; i < ids.length; ++i) {
                result[i] = resources.getString(ids[i]);
            }
        }
        return result;
    }

    public final String getString(int id) {
        // Returns an empty string when there are no resources.
        return resources != null ? resources.getString(id) : "";
    }
}
