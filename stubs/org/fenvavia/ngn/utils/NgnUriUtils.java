// Stand-in for the NGN SIP stack's NgnUriUtils (org.fenvavia.ngn.utils).
package org.fenvavia.ngn.utils;

import java.util.regex.Pattern;

public class NgnUriUtils {

    private static final Pattern SIP_URI = Pattern.compile("^sips?:[^@\\s:;]+@[^@\\s:;]+(:\\d+)?(;\\S*)?$");

    /** The URI when it is a valid "sip:user@host", else null. */
    public static String makeValidSipUri(String uri) {
        if (uri == null) {
            return null;
        }
        uri = uri.trim();
        // Anything that is not already a full sip: or sips: URI gives null here; the NGN stack's
        // version builds one from a bare number and the configured realm.
        return SIP_URI.matcher(uri).matches() ? uri : null;
    }
}
