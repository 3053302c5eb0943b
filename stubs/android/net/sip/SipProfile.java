// Stand-in for the Android framework's android.net.sip.SipProfile (split out of the platform jar used here): a SIP account.
package android.net.sip;

import java.text.ParseException;

public class SipProfile {

    private final String mUserName;
    private final String mDomain;
    private final String mPassword;
    /**
     * The port, keep-alive and auto-registration settings are stored, but nothing here ever reads
     * them; Android uses them to reach the SIP server and to stay registered with it.
     */
    private final int mPort;
    private final boolean mSendKeepAlive;
    private final boolean mAutoRegistration;

    private SipProfile(Builder builder) {
        mUserName = builder.mUserName;
        mDomain = builder.mDomain;
        mPassword = builder.mPassword;
        mPort = builder.mPort;
        mSendKeepAlive = builder.mSendKeepAlive;
        mAutoRegistration = builder.mAutoRegistration;
    }

    /** "sip:user@domain". */
    public String getUriString() {
        return "sip:" + mUserName + "@" + mDomain;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getPassword() {
        return mPassword;
    }

    String getSipDomain() {
        return mDomain;
    }

    /** Parses "sip:user@domain" (or "user@domain"), or throws ParseException. */
    static SipProfile fromUri(String uri) throws ParseException {
        if (uri == null) {
            throw new ParseException("null SIP URI", 0);
        }
        String s = uri.trim();
        if (s.regionMatches(true, 0, "sip:", 0, 4)) { // the scheme is case-insensitive (RFC 3261)
            s = s.substring(4);
        }
        int at = s.indexOf('@');
        if (at < 0) {
            throw new ParseException("invalid SIP URI: " + uri, 0);
        }
        String domain = s.substring(at + 1);
        int semicolon = domain.indexOf(';');
        if (semicolon >= 0) {
            domain = domain.substring(0, semicolon);
        }
        return new Builder(s.substring(0, at), domain).build();
    }

    public static class Builder {

        private final String mUserName;
        private final String mDomain;
        private String mPassword;
        private int mPort = 5060;
        private boolean mSendKeepAlive;
        private boolean mAutoRegistration = true;

        public Builder(String userName, String serverDomain) throws ParseException {
            if (!isValidPart(userName) || !isValidPart(serverDomain) || userName.indexOf(':') >= 0) {
                throw new ParseException("invalid SIP URI: sip:" + userName + "@" + serverDomain, 0);
            }
            mUserName = userName;
            mDomain = serverDomain;
        }

        private static boolean isValidPart(String s) {
            return s != null && !s.isEmpty() && s.indexOf('@') < 0 && !s.matches(".*\\s.*");
        }

        public Builder setPassword(String password) {
            mPassword = password;
            return this;
        }

        public Builder setPort(int port) throws IllegalArgumentException {
            if (port < 1 || port > 65535) {
                throw new IllegalArgumentException("incorrect port number: " + port);
            }
            mPort = port;
            return this;
        }

        public Builder setSendKeepAlive(boolean flag) {
            mSendKeepAlive = flag;
            return this;
        }

        public Builder setAutoRegistration(boolean flag) {
            mAutoRegistration = flag;
            return this;
        }

        public SipProfile build() {
            return new SipProfile(this);
        }
    }
}
