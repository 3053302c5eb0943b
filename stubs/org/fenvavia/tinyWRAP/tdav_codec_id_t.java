// Stand-in for the tinyWRAP codec ids (org.fenvavia.tinyWRAP, the SIP stack's native wrapper): one bit per codec.
package org.fenvavia.tinyWRAP;

/**
 * The wrapper's enum lists many more codecs than these four.
 */
public enum tdav_codec_id_t {
    tdav_codec_id_pcma(1 << 0),
    tdav_codec_id_pcmu(1 << 1),
    tdav_codec_id_ilbc(1 << 2),
    tdav_codec_id_opus(1 << 3);

    private final int mSwigValue;

    tdav_codec_id_t(int swigValue) {
        mSwigValue = swigValue;
    }

    public final int swigValue() {
        return mSwigValue;
    }
}
