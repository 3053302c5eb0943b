// Stand-in for the Android framework's android.net.sip.SipRegistrationListener (split out of the platform jar used here).
package android.net.sip;

public interface SipRegistrationListener {

    void onRegistering(String localProfileUri);

    void onRegistrationDone(String localProfileUri, long expiryTime);

    void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage);
}
