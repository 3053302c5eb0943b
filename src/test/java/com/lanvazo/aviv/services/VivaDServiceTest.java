package com.lanvazo.aviv.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanvazo.aviv.CallTest;

import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.junit.Test;

public class VivaDServiceTest extends CallTest {
    @Test
    public void homeTilesRegisterWithTheSavedSipSettings() {
        assertFalse(VivaDService.mSipService.isRegistered());
        home();
        assertEquals("sip:" + ME + "@127.0.0.1", VivaDService.mEngine.getConfigurationService()
                .getString(NgnConfigurationEntry.IDENTITY_IMPU, null));
    }
}
