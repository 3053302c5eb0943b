// Stand-in for tinyWRAP's MediaSessionMgr (org.fenvavia.tinyWRAP, the SIP stack's native wrapper): process-wide media defaults.
package org.fenvavia.tinyWRAP;

public class MediaSessionMgr {

    private static boolean sIceEnabled;
    private static boolean sIceStunEnabled;
    private static boolean sStunEnabled;
    private static boolean sIceTurnEnabled;

    /**
     * Setters only store unread flags, always returning true; tinyWRAP's go to native code.
     */
    public static boolean defaultsSetIceEnabled(boolean enabled) {
        sIceEnabled = enabled;
        return true;
    }

    public static boolean defaultsSetIceStunEnabled(boolean enabled) {
        sIceStunEnabled = enabled;
        return true;
    }

    public static boolean defaultsSetStunEnabled(boolean enabled) {
        sStunEnabled = enabled;
        return true;
    }

    public static boolean defaultsSetIceTurnEnabled(boolean enabled) {
        sIceTurnEnabled = enabled;
        return true;
    }
}
