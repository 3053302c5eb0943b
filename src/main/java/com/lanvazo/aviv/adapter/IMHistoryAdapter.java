/*
 * Binds one row per chat from the static imAllChatEvents list. For each row, getView strips the
 * number, looks up a saved name in the database and counts that party's unread messages, so every
 * bind queries the database. Because the list is static, setData on any instance changes what
 * every instance and ScreenChat see.
 */
package com.lanvazo.aviv.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvazo.aviv.R;
import com.lanvazo.aviv.utils.IMEvent;
import com.lanvazo.aviv.utils.IMUtils;

import java.util.ArrayList;

/**
 * One row per chat (ScreenChat): the other party's name or number, the last message, its time and
 * the number of unread messages. The rows are the static imAllChatEvents, which ScreenChat also
 * indexes on a tap.
 */
public class IMHistoryAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

    public static ArrayList<IMEvent> imAllChatEvents = new ArrayList<IMEvent>();
    private final Activity activity;

    public IMHistoryAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Replaces the shared static list; null becomes empty, so getCount returns 0 instead of
     * throwing.
     */
    public void setData(ArrayList<IMEvent> events) {
        imAllChatEvents = events == null ? new ArrayList<IMEvent>() : events;
    }

    @Override
    public int getCount() {
        return imAllChatEvents.size();
    }

    @Override
    public Object getItem(int position) {
        return imAllChatEvents.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = activity.getLayoutInflater().inflate(R.layout.row_im_history, parent, false);
        IMEvent event = imAllChatEvents.get(position);
        String number = IMUtils.getNumberOnly(event.getRemotePartyNumber());
        String name = number;
        try {
            // Same lookup as ComposeChat: the saved name of the number without its country code.
            DatabaseHandler db = new DatabaseHandler(activity);
            // The first two characters are dropped before the lookup. A number shorter than two
            // characters throws here; the exception is caught and the row keeps the bare number.
            String found = db.getNameFromJoyDb(number.substring(2));
            db.close();
            // A result equal to the stripped number counts as no saved name, so the row then shows
            // the full number.
            if (!found.equals(number.substring(2)))
                name = found;
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((TextView) view.findViewById(R.id.tv_im_name)).setText(name);
        ((TextView) view.findViewById(R.id.tv_im_last_message)).setText(event.getChatContent());
        ((TextView) view.findViewById(R.id.tv_im_time)).setText(IMUtils.getDateTime(event.getDateTime()));
        int unread = new com.lanvazo.aviv.utils.DatabaseHandler(activity).getUnreadMessageCount(event.getRemotePartyNumber());
        TextView tvUnread = (TextView) view.findViewById(R.id.tv_im_unread);
        tvUnread.setText(String.valueOf(unread));
        // The badge is hidden at zero unread messages and shown for any positive count.
        tvUnread.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
