/*
 * Provides small string helpers for hashing to hex, random names, joining, case conversion,
 * unescaping and simple checks. underscoresToCamelCase builds on capitalize and join, and
 * randomString builds on md5Hex.
 */
package com.garbero.android.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Strings {

    private Strings() {}

    /**
     * BigInteger drops leading zero digits, so the hex text is left-padded to 32 characters. Any
     * exception, including one from a null input, gives null.
     */
    public static String md5Hex(String in) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("md5");
            byte[] digest = md5.digest(in.getBytes("UTF-8"));
            String ret = new BigInteger(1, digest).toString(16);
            while (ret.length() < 32) {
                ret = "0" + ret;
            }
            return ret;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Gives 32 lower-case hex digits whenever md5Hex succeeds, since it hashes the text of a
     * random UUID.
     */
    public static String randomString() {
        UUID uuid = UUID.randomUUID();
        return md5Hex(uuid.toString());
    }

    /**
     * Puts the delimiter only between items, so [a, b, c] with "," gives "a,b,c" and an empty
     * collection gives an empty string.
     */
    public static String join(Collection<?> items, String delimiter) {
        StringBuilder builder = new StringBuilder();
        Iterator<?> iter = items.iterator();
        while (iter.hasNext()) {
            builder.append(iter.next());
            if (!iter.hasNext()) {
                break;
            }
            builder.append(delimiter);
        }
        return builder.toString();
    }

    public static String join(String[] items, String delimiter) {
        Collection<String> col = new ArrayList<String>();
        for (String elem : items) {
            col.add(elem);
        }
        return join(col, delimiter);
    }

    /**
     * Upper-cases the first character and lower-cases the rest, so "hELLO" gives "Hello".
     */
    public static String capitalize(String s) {
        if (null == s) { return null; }
        if (s.length() == 0) { return ""; }
        String firstLetter = s.substring(0, 1).toUpperCase();
        String rest = s.substring(1).toLowerCase();
        return (firstLetter + rest);
    }

    public static String underscoresToCamelCase(String s) {
        if (null == s) { return null; }
        if (s.length() == 0) { return ""; }
        // Every part, including the first, is capitalized and the parts are joined without
        // separators, so "log_level" gives "LogLevel".
        String[] parts = s.split("_");
        for (int i = 0; i < parts.length; ++i) {
            parts[i] = capitalize(parts[i]);
        }
        return join(parts, "");
    }

    /**
     * True for null, an empty string or a string of only whitespace.
     */
    public static boolean isEmptyString(String s) {
        boolean result = true;
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                if (!Character.isWhitespace(s.charAt(i))) { return false; }
            }
        }
        return result;
    }

    public static String unescapeString(String str) {
        if (null == str) { return null; }
        if (str.length() == 0) {
            return "";
        }
        String res = str;
        res = res.replace("\\n", "\n");
        res = res.replace("\\t", "\t");
        res = res.replace("\\f", "\f");
        // After the \n, \t and \f escapes become control characters, any other backslash pair is
        // replaced by its second character, so a\:b gives a:b.
        Matcher m = Pattern.compile("\\\\(.)").matcher(res);
        Set<Character> chars = new HashSet<Character>();
        while (m.find()) {
            chars.add(m.group(1).charAt(0));
        }
        for (Character c : chars) {
            String ch = c.toString();
            res = res.replace("\\" + ch, ch);
        }
        return res;
    }

    public static int countBytes(String str) {
        if (str == null) { return -1; }
        // Returns the number of Unicode code points, so a surrogate pair counts once. Null gives
        // -1.
        return Character.codePointCount(str, 0, str.length());
    }

    public static String getNameFromEmail(String email) {
        // Returns the text before the first @, which is empty for "@host".
        if (email == null || email.length() == 0) { throw new IllegalArgumentException("Email must not be null or empty"); }
        int atPos = email.indexOf('@');
        if (atPos < 0) { throw new IllegalArgumentException("Invalid email address"); }
        return email.substring(0, atPos);
    }
}
