/*
 * Builds two tabs, and each runs its activity inside this one. The back icon and the logo both
 * close the screen. The chats tab's label carries the unread count, refreshed on every resume and
 * by other code through mChatTabs.
 */
package com.lanvazo.aviv.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanvazo.aviv.R;
import com.lanvazo.aviv.utils.DatabaseHandler;

/**
 * The chat home, laid out as Contacts is: tab 0 lists the chats (ScreenChat) with the number of
 * people whose messages are unread, tab 1 the Joy contacts to start a chat with (JoyContacts).
 */
public class ChatTabs extends TabActivity {

    /**
     * The latest instance, so other classes can update its count; it is null after that instance
     * is destroyed.
     */
    public static ChatTabs mChatTabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_host);
        mChatTabs = this;
        // The menu is hidden because this screen has none.
        findViewById(R.id.contact_overflow_menu).setVisibility(View.GONE);
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        findViewById(R.id.contact_back_icon).setOnClickListener(close);
        findViewById(R.id.contact_logo).setOnClickListener(close);
        // The first tab added becomes index 0, which showUnreadPeopleCount relabels.
        setTab(getString(R.string.lb_chats), android.R.drawable.sym_action_chat, ScreenChat.class);
        setTab(getString(R.string.lb_contacts), R.drawable.icon_joy_act, JoyContacts.class);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showUnreadPeopleCount();
    }

    @Override
    protected void onDestroy() {
        // Cleared only if still this instance, so an older screen's destroy does not erase a newer
        // one.
        if (mChatTabs == this)
            mChatTabs = null;
        super.onDestroy();
    }

    private void setTab(String label, int drawableId, Class<?> c) {
        TabHost tabHost = getTabHost();
        // Inflated against the tab widget for its layout params but not attached; addTab attaches
        // it.
        View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, getTabWidget(), false);
        ((TextView) tabIndicator.findViewById(R.id.title)).setText(label);
        ((ImageView) tabIndicator.findViewById(R.id.icon)).setImageResource(drawableId);
        // The label also serves as the tab's tag.
        tabHost.addTab(tabHost.newTabSpec(label).setIndicator(tabIndicator).setContent(new Intent(this, c)));
    }

    /**
     * Shows on the chats tab how many people have unread messages. Called from the chat listener
     * thread too, so the view is changed on the main thread.
     */
    public void showUnreadPeopleCount() {
        // The database is read on the calling thread; only the view change is posted.
        final int count = new DatabaseHandler(this).getTotalUnreadPeopleCount();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    TextView title = (TextView) getTabWidget().getChildTabViewAt(0).findViewById(R.id.title);
                    String chats = getString(R.string.lb_chats);
                    // With 3 people unread the label becomes the chats label followed by " (3)".
                    // With zero it returns to the plain label.
                    title.setText(count > 0 ? chats + " (" + count + ")" : chats);
                } catch (Exception e) {
                    // A failure, such as a missing tab 0, only logs and leaves the label
                    // unchanged.
                    e.printStackTrace();
                }
            }
        });
    }
}
