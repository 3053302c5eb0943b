/*
 * Shows the favourite contacts, loaded from DatabaseHandler by a background task, and opens a
 * details popup with a button that marks or unmarks the contact as a favourite. The static favList
 * holds the current favourites: the load replaces it and every toggle re-queries it, and item taps
 * index into it. isFav carries the favourite state of the open popup from showContactPopup to
 * setFavOrUnFav. The hint that invites the user to add favourites is updated after loading, on
 * resume and after each toggle.
 */
package com.lanvazo.aviv.fragements;

import android.app.Dialog;
import android.app.Fragment;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvazo.aviv.R;
import com.lanvazo.aviv.adapter.DatabaseHandler;
import com.lanvazo.aviv.adapter.FavoriteAdpter;
import com.lanvazo.aviv.adapter.ViewContactsAdapter;
import com.lanvazo.aviv.dto.AllContacts;
import com.lanvazo.aviv.dto.SubContact;
import com.lanvazo.aviv.utils.AppController;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;

/*
*This fragment class shows favourite contacts and lets them be
*marked or unmarked as favourite
 */
public class FavoriteList extends Fragment {
    /**
     * Also the screen name passed to the analytics tracker.
     */
    private static final String TAG = FavoriteList.class.getCanonicalName();

    /**
     * Replaced wholesale by the background load and by each toggle; item click positions index
     * into it.
     */
    public static ArrayList<AllContacts> favList = new ArrayList<AllContacts>();
    private ListView list;
    private Button logClear;
    /**
     * Copy of favList filled in onPostExecute and handed to the first adapter.
     */
    protected static ArrayList<AllContacts> selectfavcontacts = new ArrayList<AllContacts>();

    /**
     * Built in onPostExecute; setFavOrUnFav later gives it the re-queried favList through setData.
     */
    public static FavoriteAdpter contactAdapter;
    private TextView tv_infoToAddFav;
    /**
     * Only one field, so a newer popup overwrites the state of an older one.
     */
    private boolean isFav = false;  // whether the contact in the open popup is a favourite

    /*
    inflates the favourites screen and starts loading the list
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.favorites_fragment,
                container, false);
        com.lanvazo.aviv.utils.HomeScreen.save_layout.setVisibility(View.GONE);
        com.lanvazo.aviv.utils.HomeScreen.clear_log_btn.setVisibility(View.GONE);
        logClear = (Button) rootView.findViewById(R.id.log_clear);
        // The log-clear button is not used on this screen.
        logClear.setVisibility(View.GONE);

        list = (ListView) rootView.findViewById(R.id.lst_contacts);
        tv_infoToAddFav = (TextView) rootView.findViewById(R.id.info_to_set_fav);

        // Registers this screen with the tracker under TAG.
        AppController.getInstance().setGoogleTracker(TAG);   // google analytics for fav list

        try {
            LoadFavorites loadFav = new LoadFavorites();
            // From API 11 on, executeOnExecutor with the thread pool lets the load run in parallel
            // instead of waiting behind other AsyncTasks on the serial default executor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                loadFav.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                loadFav.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }





        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {   // opens contact details on tap
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                try {

                    // position indexes favList, which matches the adapter's order after a load and
                    // after setData.
                    showContactPopup(favList.get(position).getContactId(), favList.get(position).getContactName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });



        return rootView;
    }

    /*
    reports screen start to google analytics
     */

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(AppController.getInstance()).reportActivityStart(getActivity());
    }

    /*
    reports screen stop to google analytics
     */
    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(AppController.getInstance()).reportActivityStop(getActivity());
    }

    @Override
    public void onResume() {
        // Refreshes the hint from whatever favList holds now.
        super.onResume();
        Log.i(TAG, "On resume called in fav : ");
        showAddFavInfo();
    }

    private void showAddFavInfo() { // shows the hint when there are no favourites
        try {
            // Set visible first so the hint stays on when favList is null; it is hidden only for a
            // non-empty list, so size 0 shows it and size 3 hides it.
            tv_infoToAddFav.setVisibility(View.VISIBLE);
            if (favList != null) {
                if (favList.size() <= 0) {
                    tv_infoToAddFav.setVisibility(View.VISIBLE);
                } else {
                    tv_infoToAddFav.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    /*
    loads the favourites from the database in the background
     */
    private class LoadFavorites extends AsyncTask<Void, Void, Void> {

        /**
         * Created when the task is constructed in onCreateView, on the UI thread, from the
         * activity current at that time.
         */
        Dialog dialog_Loading = new Dialog(getActivity());

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                dialog_Loading.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog_Loading.getWindow().setBackgroundDrawable(new ColorDrawable(
                        android.graphics.Color.TRANSPARENT));
                dialog_Loading.setContentView(R.layout.dialog);
                dialog_Loading.setCancelable(true);
                // Cancelable; closing it early does not stop the background load.
                dialog_Loading.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Built on the application context, read once and closed.
                DatabaseHandler db = new DatabaseHandler(AppController.getInstance());
                // Replaces the static list on the worker thread; onPostExecute reads it back on
                // the UI thread. If the query throws, favList keeps its earlier contents.
                favList = db.getFavContactsOnly();  // favourite contacts only
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                // Closes the loading dialog before the list is filled.
                if (dialog_Loading != null) {
                    dialog_Loading.dismiss();
                }
                // A null result leaves the list and the hint as they were.
                if (favList != null) {
                    selectfavcontacts.clear();
                    selectfavcontacts.addAll(favList);

                    // A new adapter on every load, built over the freshly filled copy.
                    contactAdapter = new FavoriteAdpter(selectfavcontacts, getActivity(),false);
                    list.setAdapter(contactAdapter);

                    if (favList.size() <= 0) {
                        tv_infoToAddFav.setVisibility(View.VISIBLE);   // no favourites: show the hint
                    } else {
                        tv_infoToAddFav.setVisibility(View.GONE);   // favourites present: hide the hint
                    }


                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /*
    shows contact details with a favourite toggle
     */
    private void showContactPopup(final String contactId, String contactName) {
        try {
            // A new popup per tap; it is not kept in a field.
            Dialog contactPopup = new Dialog(getActivity());
            contactPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
            contactPopup.setContentView(R.layout.view_contact_popup);
            contactPopup.setCancelable(true);
            DatabaseHandler db = new DatabaseHandler(getActivity());
            final ArrayList<SubContact> contactDetails = db.getContactDetails(contactId);
            final Button favorite_btn = (Button)contactPopup.findViewById(R.id.favorite);
            TextView name = (TextView)contactPopup.findViewById(R.id.textView23);
            ListView lv_contactList = (ListView)contactPopup.findViewById(R.id.lv_number_list);

            name.setText(contactName);
            // With no details the number list gets no adapter and stays empty.
            if(contactDetails.size() > 0){
                ViewContactsAdapter contAdapter = new ViewContactsAdapter(getActivity(),contactDetails);
                lv_contactList.setAdapter(contAdapter);
            }
            DatabaseHandler da = new DatabaseHandler(getActivity());
            // A second handler reads the favourite state into isFav; non-favourites keep the
            // layout's default button background.
            isFav = da.isFavContact(contactId);
            if (isFav) { // already a favourite: show the filled icon
                favorite_btn.setBackgroundResource(R.drawable.favorite);
            }

            favorite_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the final contactId and button captured for this popup.
                    setFavOrUnFav(contactId, favorite_btn);
                }
            });
            contactPopup.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flips the state read into isFav. For a favourite, it shows the unfavourite icon, writes the
     * change, sets isFav false, re-queries the favourites without this contact and gives them to
     * the adapter; the other branch does the same the other way round. The hint is updated at the
     * end, so removing the last favourite brings it back.
     */
    private void setFavOrUnFav(String contactId, Button favoriteButton) {
        try {
            if (isFav) {   // toggle the favourite state and refresh the list
                favoriteButton.setBackgroundResource(R.drawable.unfavorite);
                DatabaseHandler db = new DatabaseHandler(getActivity());
                db.setContactAsUnFav(contactId);
                isFav = false;
                favList = db.getFavContactsOnly();
                // Hands the re-queried list to the adapter, so the rows and favList stay in step
                // for item taps.
                contactAdapter.setData(favList);
                contactAdapter.notifyDataSetChanged();
                // Forces the visible rows to redraw.
                list.invalidateViews();
            } else {
                favoriteButton.setBackgroundResource(R.drawable.favorite);
                DatabaseHandler db = new DatabaseHandler(getActivity());
                db.setContactAsFav(contactId);
                isFav = true;
                favList = db.getFavContactsOnly();
                contactAdapter.setData(favList);
                contactAdapter.notifyDataSetChanged();
                list.invalidateViews();
            }
            showAddFavInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
