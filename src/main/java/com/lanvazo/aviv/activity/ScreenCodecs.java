/*
 * Lists the codecs the SIP stack supports as a multiple-choice list and keeps each row's check in
 * step with one bit of a saved codec mask. onCreate builds both the list and the mask. Every tap
 * flips one bit, saves the mask to the configuration and hands it to the stack at once, so the
 * change applies without a restart.
 */
package com.lanvazo.aviv.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanvazo.aviv.R;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.tinyWRAP.SipStack;
import org.fenvavia.tinyWRAP.tdav_codec_id_t;

import java.util.ArrayList;

/**
 * Codec settings of the vendor SIP stack: the codecs that VivaDService.initialize_Codec_Settings
 * enables, each switched on or off in the MEDIA_CODECS mask of the stack's configuration.
 */
public class ScreenCodecs extends Activity {

    /**
     * Parallel to CODECS: the name at an index labels the codec at the same index.
     */
    private static final String[] NAMES = { "PCMA", "Opus", "PCMU", "iLBC" };
    private static final tdav_codec_id_t[] CODECS = { tdav_codec_id_t.tdav_codec_id_pcma,
            tdav_codec_id_t.tdav_codec_id_opus, tdav_codec_id_t.tdav_codec_id_pcmu, tdav_codec_id_t.tdav_codec_id_ilbc };

    private final INgnConfigurationService config = NgnEngine.getInstance().getConfigurationService();
    /**
     * Holds the supported codecs in list order, so a row position indexes this list and not
     * CODECS.
     */
    private final ArrayList<tdav_codec_id_t> shown = new ArrayList<tdav_codec_id_t>();
    private int mask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_codecs);
        findViewById(R.id.codecs_back_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ArrayList<String> names = new ArrayList<String>();
        // OR of the bits of every supported codec; with only PCMA and PCMU supported, it holds
        // just those two bits.
        int supported = 0;
        for (int i = 0; i < CODECS.length; i++) {
            if (SipStack.isCodecSupported(CODECS[i])) {
                shown.add(CODECS[i]);
                names.add(NAMES[i]);
                supported |= CODECS[i].swigValue();
            }
        }
        // Until a mask is saved, every supported codec is on, as initialize_Codec_Settings sets it.
        mask = config.getInt(NgnConfigurationEntry.MEDIA_CODECS, supported);

        final ListView lvCodecs = (ListView) findViewById(R.id.lv_codecs);
        lvCodecs.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lvCodecs.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
        for (int i = 0; i < shown.size(); i++) {
            // A row is checked when its codec's bit is set in the mask, whether that mask was
            // saved or is the supported default.
            lvCodecs.setItemChecked(i, (mask & shown.get(i).swigValue()) != 0);
        }
        lvCodecs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int bit = shown.get(position).swigValue();
                // In multiple-choice mode the list flips the row's check before this listener
                // runs, so isItemChecked already gives the new state. Only this codec's bit
                // changes; saved bits of codecs that are not shown stay as they were.
                mask = lvCodecs.isItemChecked(position) ? (mask | bit) : (mask & ~bit);
                config.putInt(NgnConfigurationEntry.MEDIA_CODECS, mask);
                config.commit();
                SipStack.setCodecs_2(mask);
            }
        });
    }
}
