package app.common.phone;

import java.util.Set;

/**
 * Holds the phone numbers found by the PhoneNumberExtractor.
 */
public class PhoneNumberResult {

    public Set phoneNumbers; // String

    /**
     * Only the phone numbers are kept; the passcode and host code sets are dropped.
     */
    public PhoneNumberResult(Set phoneNumbers, Set passcodes, Set hostcodes) {
        this.phoneNumbers = phoneNumbers;
    }

    public Set getPhoneNumbers() {
        return phoneNumbers;
    }
}
