/*
 * Turns the named references in the table, and decimal numeric references, back into characters.
 * Unknown or malformed references are left as text. unescapeHTML scans from each & to the next ;
 * and tries match, then the decimal form. When neither fits, it keeps the & and resumes one
 * character later.
 */
package com.htc.htctwitter.misc;

import java.util.HashMap;
import java.util.Map;

/**
 * HTML character references in the texts the service sends.
 */
public class StringUtils {
    private static final Map<String, String> ENTITIES = new HashMap<String, String>();
    static {
        ENTITIES.put("&amp;", "&");
        ENTITIES.put("&quot;", "\"");
        ENTITIES.put("&lt;", "<");
        ENTITIES.put("&gt;", ">");
        ENTITIES.put("&apos;", "'");
        ENTITIES.put("&nbsp;", "\u00a0");
    }

    /** The character of a named reference such as "&amp;", or null when it is unknown. */
    public static String match(String entity) {
        return ENTITIES.get(entity);
    }

    /**
     * Replaces the named and numeric references from start on; null stays null.
     */
    public static String unescapeHTML(String s, int start) {
        if (s == null) {
            return null;
        }
        // Text before start is copied unchanged, so references there stay escaped; start must lie
        // within the string.
        StringBuilder sb = new StringBuilder(s.substring(0, start));
        int i = start;
        while (i < s.length()) {
            int amp = s.indexOf('&', i);
            int semi = amp < 0 ? -1 : s.indexOf(';', amp);
            // With no further &, or no ; after it, the rest is copied and the scan stops.
            if (semi < 0) {
                sb.append(s, i, s.length());
                break;
            }
            sb.append(s, i, amp);
            String entity = s.substring(amp, semi + 1);
            String c = match(entity);
            // Only decimal references are decoded: "&#65;" gives "A", while hex forms stay as
            // text.
            if (c == null && entity.matches("&#[0-9]+;")) {
                c = new String(Character.toChars(Integer.parseInt(entity.substring(2, entity.length() - 1))));
            }
            if (c == null) {
                sb.append('&');
                // Resuming right after the & lets a reference inside the rejected span still be
                // found: "&x &amp;" gives "&x &".
                i = amp + 1;
            } else {
                sb.append(c);
                i = semi + 1;
            }
        }
        return sb.toString();
    }
}
