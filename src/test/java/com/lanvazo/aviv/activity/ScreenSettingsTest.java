/*
 * Reaches ScreenSettings through open(5) and the call settings row, and checks what the screen
 * keeps. The reject SMS text and the remind-later choice survive leaving and reopening, and saving
 * an empty reject text keeps the old one. Unticking a codec changes the SIP engine's codec mask,
 * and reopening the list shows it unticked. The codec screen opens only while the sipstackselect
 * preference names the vendor stack; writing 0 there shows the refusal.
 */
package com.lanvazo.aviv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.Spinner;

import com.lanvazo.aviv.CallTest;
import com.lanvazo.aviv.services.VivaDService;
import com.lanvazo.aviv.utils.MySharedPreference;

import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.tinyWRAP.tdav_codec_id_t;
import org.junit.Test;

public class ScreenSettingsTest extends CallTest {
    private void callSettings() {
        home();
        open(5);
        phone.tap("call_setting_lay");
        assertTrue(phone.top() instanceof ScreenSettings);
    }

    @Test
    public void rejectMessageAndRemindLaterAreKept() {
        callSettings();
        // The default reject message is shown before anything has been saved.
        assertEquals("Sorry, I can't talk right now. I will call you back later.", phone.text("edt_reject_sms"));
        phone.type("edt_reject_sms", "In a meeting");
        phone.tap("bt_save_settings");
        assertEquals("Saved successfully", phone.toast());
        phone.tapRow("sp_remaind_later", 2, false);
        phone.tap("contact_back_icon");

        phone.tap("call_setting_lay");
        assertEquals("In a meeting", phone.text("edt_reject_sms"));
        assertEquals(2, ((Spinner) phone.view("sp_remaind_later")).getSelectedItemPosition());
        // Saving an empty message leaves the previous one in place, as the check after reopening
        // shows.
        phone.type("edt_reject_sms", "");
        phone.tap("bt_save_settings");
        phone.tap("contact_back_icon");
        phone.tap("call_setting_lay");
        assertEquals("In a meeting", phone.text("edt_reject_sms"));
    }

    @Test
    public void codecChoicesChangeTheStacksCodecs() {
        callSettings();
        phone.tap("tv_codecSettings");
        ListView codecs = (ListView) phone.view("lv_codecs");
        assertEquals("Opus", codecs.getItemAtPosition(1));
        // All three codecs start checked; unticking row 1, Opus, leaves only PCMA and PCMU.
        assertTrue(codecs.isItemChecked(0) && codecs.isItemChecked(1) && codecs.isItemChecked(2));
        phone.tapRow("lv_codecs", 1, false);
        // Read from the engine's configuration service with 0 as default, so a mask that was never
        // saved fails the check.
        int mask = VivaDService.mEngine.getConfigurationService().getInt(NgnConfigurationEntry.MEDIA_CODECS, 0);
        // The expected mask is the bitwise OR of the two remaining codec ids.
        assertEquals(tdav_codec_id_t.tdav_codec_id_pcma.swigValue() | tdav_codec_id_t.tdav_codec_id_pcmu.swigValue(), mask);
        phone.tap("codecs_back_icon");
        phone.tap("tv_codecSettings");
        assertFalse(((ListView) phone.view("lv_codecs")).isItemChecked(1));

        phone.tap("codecs_back_icon");
        MySharedPreference.writeInteger(phone.app, "sipstackselect", 0); // the other stack, chosen in SipStackSettings
        phone.tap("tv_codecSettings");
        assertEquals("Only available for vendor sip", phone.toast());
        // After the refusal the settings screen stays on top.
        assertTrue(phone.top() instanceof ScreenSettings);
    }
}
