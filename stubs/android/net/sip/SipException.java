// Stand-in for the Android framework's android.net.sip.SipException (split out of the platform jar used here).
package android.net.sip;

public class SipException extends Exception {

    public SipException() {
    }

    public SipException(String message) {
        super(message);
    }

    public SipException(String message, Throwable cause) {
        super(message, cause);
    }
}
