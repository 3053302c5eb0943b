/*
 * Binds AllContacts entries to contact rows, reusing recycled row views. Every field is filled on
 * each bind, so no value from an earlier contact stays behind. The scroll listener methods do
 * nothing.
 */
package com.lanvazo.aviv.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvazo.aviv.R;
import com.lanvazo.aviv.dto.AllContacts;

import java.util.ArrayList;

/**
 * Contact rows (AllContacts, JoyContacts): picture, name, primary number and a Joy mark for
 * contacts who use the app. In the Joy list (isJoyList) every contact is one, so the mark is left
 * out. The adapter shows the list it is given, not a copy, so callers that change the list in
 * place only notify it.
 */
public class AllContactsAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

    private final ArrayList<AllContacts> contacts;
    private final LayoutInflater inflater;
    private final boolean isJoyList;

    public AllContactsAdapter(ArrayList<AllContacts> contacts, Context context, boolean isJoyList) {
        // A null list becomes an empty one. The caller then holds no reference to it, so items the
        // caller adds elsewhere never appear here.
        this.contacts = contacts == null ? new ArrayList<AllContacts>() : contacts;
        this.inflater = LayoutInflater.from(context);
        this.isJoyList = isJoyList;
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
            view = inflater.inflate(R.layout.row_all_contacts, parent, false);
        AllContacts contact = contacts.get(position);
        ((TextView) view.findViewById(R.id.tv_contact_name)).setText(contact.getContactName());
        ((TextView) view.findViewById(R.id.tv_contact_number)).setText(contact.getPrimaryNumber());
        ImageView photo = (ImageView) view.findViewById(R.id.imv_contact_photo);
        // The default picture is set first because rows are recycled. Without it, a contact with
        // no photo would show the previous contact's picture. The default also stays when
        // setImageURI fails.
        photo.setImageResource(R.drawable.default_profile_img);
        if (contact.getPhoto_url() != null) {
            try {
                photo.setImageURI(Uri.parse(contact.getPhoto_url()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Visibility is set on every bind, again because of recycling; GONE also frees the icon's
        // space in the row.
        view.findViewById(R.id.imv_joy_icon).setVisibility(!isJoyList && contact.isHaveJoy() ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
