// Stand-in for the NGN SIP stack's INgnConfigurationService (org.fenvavia.ngn.services): values put are kept once committed.
package org.fenvavia.ngn.services;

public interface INgnConfigurationService {

    boolean putString(String entry, String value);

    boolean putInt(String entry, int value);

    boolean putBoolean(String entry, boolean value);

    /** Makes the values put so far the ones the stack reads. */
    boolean commit();

    String getString(String entry, String defaultValue);

    int getInt(String entry, int defaultValue);

    boolean getBoolean(String entry, boolean defaultValue);
}
