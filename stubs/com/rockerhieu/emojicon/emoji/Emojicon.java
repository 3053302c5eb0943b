// Stand-in for the Emojicon library's Emojicon (com.rockerhieu.emojicon.emoji): one emoji character string.
package com.rockerhieu.emojicon.emoji;

public class Emojicon {

    private final String mEmoji;

    public Emojicon(String emoji) {
        mEmoji = emoji;
    }

    public String getEmoji() {
        return mEmoji;
    }
}
