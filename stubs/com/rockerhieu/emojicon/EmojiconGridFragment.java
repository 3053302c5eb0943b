// Stand-in for the Emojicon library's EmojiconGridFragment (com.rockerhieu.emojicon): holds its click listener; the grid itself is in EmojiconsFragment.
package com.rockerhieu.emojicon;

import com.rockerhieu.emojicon.emoji.Emojicon;

public class EmojiconGridFragment {

    /**
     * Cannot be made, unlike the library's class, which is a Fragment showing a grid.
     */
    private EmojiconGridFragment() {
    }

    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }
}
