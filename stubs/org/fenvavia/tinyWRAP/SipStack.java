// Stand-in for tinyWRAP's SipStack (org.fenvavia.tinyWRAP, the SIP stack's native wrapper): the codecs this device's stack has.
package org.fenvavia.tinyWRAP;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

public class SipStack {

    private static final EnumSet<tdav_codec_id_t> SUPPORTED = EnumSet.of(
            tdav_codec_id_t.tdav_codec_id_pcma, tdav_codec_id_t.tdav_codec_id_pcmu, tdav_codec_id_t.tdav_codec_id_opus);
    private static final Map<tdav_codec_id_t, Integer> sPriorities = new EnumMap<tdav_codec_id_t, Integer>(tdav_codec_id_t.class);
    private static long sCodecs;

    public static boolean isCodecSupported(tdav_codec_id_t codec) {
        // Support is a fixed three-codec set here; tinyWRAP asks the native stack what it was
        // built with.
        return codec != null && SUPPORTED.contains(codec);
    }

    public static synchronized boolean setCodecs_2(long codecs) {
        long supported = 0;
        for (tdav_codec_id_t codec : SUPPORTED) {
            supported |= codec.swigValue();
        }
        sCodecs = codecs & supported;
        return true;
    }

    public static synchronized boolean setCodecPriority(tdav_codec_id_t codec, int priority) {
        if (codec == null) {
            return false;
        }
        sPriorities.put(codec, priority);
        return true;
    }
}
