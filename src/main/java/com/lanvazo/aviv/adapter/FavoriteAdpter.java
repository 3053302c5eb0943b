/*
 * Binds the favourite contacts to rows. The list can be swapped through setData, which the
 * constructor also uses, so a null list never reaches getCount.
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
 * Favourite contact rows (FavoriteList): name and primary number with the favourite mark.
 */
public class FavoriteAdpter extends BaseAdapter {

    private ArrayList<AllContacts> favourites;
    private final Activity activity;

    public FavoriteAdpter(ArrayList<AllContacts> favourites, Activity activity, boolean unused) {
        this.activity = activity;
        setData(favourites);
    }

    /**
     * Only swaps the reference, so the list view shows the new data after notifyDataSetChanged. A
     * null argument becomes an empty list, so getCount returns 0.
     */
    public void setData(ArrayList<AllContacts> favourites) {
        this.favourites = favourites == null ? new ArrayList<AllContacts>() : favourites;
    }

    @Override
    public int getCount() {
        return favourites.size();
    }

    @Override
    public Object getItem(int position) {
        return favourites.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = activity.getLayoutInflater().inflate(R.layout.row_favorite, parent, false);
        AllContacts contact = favourites.get(position);
        ((TextView) view.findViewById(R.id.tv_fav_name)).setText(contact.getContactName());
        ((TextView) view.findViewById(R.id.tv_fav_number)).setText(contact.getPrimaryNumber());
        return view;
    }
}
