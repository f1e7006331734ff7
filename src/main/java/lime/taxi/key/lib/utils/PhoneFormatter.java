/*
 * Formats, checks and normalizes phone numbers with libphonenumber, always under the unknown
 * region "ZZ". A number therefore parses only when it starts with '+' and a country code.
 */
package lime.taxi.key.lib.utils;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Phone numbers in international form ("+7 912 345-67-89"), on libphonenumber. The input carries
 * its dial code, so no default region is needed.
 */
public class PhoneFormatter {

    private static final PhoneNumberUtil util = PhoneNumberUtil.getInstance();

    /** Formats a whole or partly typed number; characters other than digits and '+' are dropped. */
    public static String format(String phone) {
        if (phone == null) {
            return "";
        }
        // A new formatter is made on each call, because AsYouTypeFormatter keeps the digits typed
        // so far.
        AsYouTypeFormatter formatter = util.getAsYouTypeFormatter("ZZ");
        String result = "";
        for (char c : phone.toCharArray()) {
            if (Character.isDigit(c) || c == '+') {
                // Digits and '+' are fed in order and only the latest formatted text is kept;
                // empty input, or input with no digits, returns "".
                result = formatter.inputDigit(c);
            }
        }
        return result;
    }

    public static boolean isValid(String phone) {
        try {
            // A parse failure, such as a number without a leading '+', counts as invalid rather
            // than being thrown.
            return util.isValidNumber(util.parse(phone, "ZZ"));
        } catch (NumberParseException e) {
            return false;
        }
    }

    /** The number as the server takes it: E.164, e.g. "+79123456789". */
    public static String normalize(String phone) throws NumberParseException {
        // Unlike isValid, a parse failure is thrown to the caller, and a number that parses but is
        // not valid is still formatted.
        return util.format(util.parse(phone, "ZZ"), PhoneNumberUtil.PhoneNumberFormat.E164);
    }
}
