/*
 * Binds AllContacts entries to the suggestion rows under the dial pad, reusing recycled views and
 * setting both texts on each bind.
 */
package com.lanvazo.aviv.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvazo.aviv.R;
import com.lanvazo.aviv.dto.AllContacts;

import java.util.ArrayList;

/**
 * Contact suggestions under the dial pad (Dialler): name and primary number. The list is the
 * Dialler's own, filtered in place.
 */
public class DiallerAdaptor extends BaseAdapter {

    private final ArrayList<AllContacts> contacts;
    private final Activity activity;

    /**
     * The boolean argument is ignored. The list is kept by reference, so the rows change only
     * after the Dialler filters it and calls notifyDataSetChanged.
     */
    public DiallerAdaptor(ArrayList<AllContacts> contacts, Activity activity, boolean unused) {
        this.contacts = contacts;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = activity.getLayoutInflater().inflate(R.layout.row_dialler, parent, false);
        AllContacts contact = contacts.get(position);
        ((TextView) view.findViewById(R.id.tv_dial_name)).setText(contact.getContactName());
        ((TextView) view.findViewById(R.id.tv_dial_number)).setText(contact.getPrimaryNumber());
        return view;
    }
}
