// Stand-in for the NGN SIP stack's configuration service (org.fenvavia.ngn.services.impl), kept in memory.
package org.fenvavia.ngn.services.impl;

import java.util.HashMap;
import java.util.Map;

import org.fenvavia.ngn.services.INgnConfigurationService;

public class NgnConfigurationService implements INgnConfigurationService {

    /**
     * Values live only in memory and are lost with the process; the real service keeps them in
     * shared preferences.
     */
    private final Map<String, Object> mPending = new HashMap<String, Object>();
    private final Map<String, Object> mCommitted = new HashMap<String, Object>();

    @Override
    public synchronized boolean putString(String entry, String value) {
        mPending.put(entry, value);
        return true;
    }

    @Override
    public synchronized boolean putInt(String entry, int value) {
        mPending.put(entry, value);
        return true;
    }

    @Override
    public synchronized boolean putBoolean(String entry, boolean value) {
        mPending.put(entry, value);
        return true;
    }

    @Override
    public synchronized boolean commit() {
        mCommitted.putAll(mPending);
        mPending.clear();
        return true;
    }

    @Override
    public synchronized String getString(String entry, String defaultValue) {
        Object value = mCommitted.get(entry);
        return value instanceof String ? (String) value : defaultValue;
    }

    @Override
    public synchronized int getInt(String entry, int defaultValue) {
        Object value = mCommitted.get(entry);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    @Override
    public synchronized boolean getBoolean(String entry, boolean defaultValue) {
        Object value = mCommitted.get(entry);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }
}
