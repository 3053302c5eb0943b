/*
 * Binds Callhistory records to the rows of the call history list, filling every text view on each
 * bind so recycled rows carry nothing over.
 */
package com.lanvazo.aviv.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvazo.aviv.R;
import com.lanvazo.aviv.dto.Callhistory;

import java.util.ArrayList;

/**
 * Call history rows (CallHistory): name (or number), call type, start time and duration. The list
 * is the fragment's own, refilled in place.
 */
public class CallHistoryAdpter extends BaseAdapter {

    private final Activity activity;
    private final ArrayList<Callhistory> history;

    public CallHistoryAdpter(Activity activity, ArrayList<Callhistory> history) {
        this.activity = activity;
        this.history = history;
    }

    @Override
    public int getCount() {
        return history.size();
    }

    @Override
    public Object getItem(int position) {
        return history.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = activity.getLayoutInflater().inflate(R.layout.row_call_history, parent, false);
        Callhistory call = history.get(position);
        // A null or empty caller name shows the remote number instead, so an unknown caller
        // appears by number.
        String name = call.getCaller_name();
        ((TextView) view.findViewById(R.id.tv_history_name))
                .setText(name == null || name.equals("") ? call.getRemotePartyNumber() : name);
        // Dialled is the fallback label: any call type that is neither missed nor received, null
        // included, is labelled as dialled. The constants sit on the left of equals so a null type
        // does not throw.
        int typeLabel = R.string.lb_call_dialled;
        if (Callhistory.MISSED_CALL.equals(call.getCalltype()))
            typeLabel = R.string.lb_call_missed;
        else if (Callhistory.RECEIVED_CALL.equals(call.getCalltype()))
            typeLabel = R.string.lb_call_received;
        ((TextView) view.findViewById(R.id.tv_history_type)).setText(typeLabel);
        ((TextView) view.findViewById(R.id.tv_history_time)).setText(call.getStarttime());
        ((TextView) view.findViewById(R.id.tv_history_duration)).setText(call.getDuration());
        return view;
    }
}
