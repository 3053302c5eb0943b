// Stand-in for the NGN SIP stack's NgnConfigurationEntry (org.fenvavia.ngn.utils): the configuration keys.
package org.fenvavia.ngn.utils;

public class NgnConfigurationEntry {

    public static final String IDENTITY_IMPI = "IDENTITY_IMPI";
    public static final String IDENTITY_IMPU = "IDENTITY_IMPU";
    public static final String IDENTITY_PASSWORD = "IDENTITY_PASSWORD";
    public static final String NETWORK_PCSCF_HOST = "NETWORK_PCSCF_HOST";
    public static final String NETWORK_PCSCF_PORT = "NETWORK_PCSCF_PORT";
    public static final String NETWORK_USE_3G = "NETWORK_USE_3G";
    public static final String NETWORK_TRANSPORT = "NETWORK_TRANSPORT";
    public static final String NETWORK_REALM = "NETWORK_REALM";
    public static final String NETWORK_REGISTRATION_TIMEOUT = "NETWORK_REGISTRATION_TIMEOUT";
    public static final String NATT_USE_ICE = "NATT_USE_ICE";
    public static final String NATT_USE_STUN_FOR_ICE = "NATT_USE_STUN_FOR_ICE";
    public static final String NATT_USE_STUN_FOR_SIP = "NATT_USE_STUN_FOR_SIP";
    public static final String NATT_USE_TURN_FOR_ICE = "NATT_USE_TURN_FOR_ICE";
    public static final String MEDIA_CODECS = "MEDIA_CODECS";
}
