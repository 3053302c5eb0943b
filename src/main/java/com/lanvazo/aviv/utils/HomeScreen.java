/*
 * Builds the home screen around frame_container: it binds the header views into static fields the
 * fragments use, fills them from saved preferences, and wires a side list that the menu icon
 * toggles. Picking an entry maps its position to a fragment, which replaces the current one and is
 * pushed on the back stack, so the back icon and back key step back toward the home tiles. The
 * Home entry empties the back stack in one step instead.
 */
package com.lanvazo.aviv.utils;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvazo.aviv.R;
import com.lanvazo.aviv.fragements.AboutUs;
import com.lanvazo.aviv.fragements.CallHistory;
import com.lanvazo.aviv.fragements.CallSettings;
import com.lanvazo.aviv.fragements.Dialler;
import com.lanvazo.aviv.fragements.FavoriteList;
import com.lanvazo.aviv.fragements.PrivacyStatement;
import com.lanvazo.aviv.fragements.Support;
import com.lanvazo.aviv.fragements.TermsandCondition;
import com.lanvazo.aviv.fragements.UserProfile;

/**
 * The home activity: a header with the user's picture and name, a side list to reach every
 * fragment, and frame_container, which shows the home tiles (fragements.HomeScreen) first.
 */
public class HomeScreen extends Activity {

	/**
	 * Static, so fragments reach the header views through HomeScreen without a reference to the
	 * activity; they hold the views of the most recently created HomeScreen.
	 */
	public static ImageView imv_profileImage;
	public static TextView tv_profileName;
	public static View save_layout;
	public static View clear_log_btn;
	private static View back_icon;

	/**
	 * Side list of navigation entries; the menu icon hides and shows it, and every pick hides it
	 * again.
	 */
	private ListView navList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		// The fragments use these views from onCreateView, so they are set before any is added.
		imv_profileImage = (ImageView) findViewById(R.id.imv_profileImage);
		tv_profileName = (TextView) findViewById(R.id.tv_profileName);
		save_layout = findViewById(R.id.save_layout);
		clear_log_btn = findViewById(R.id.clear_log_btn);
		back_icon = findViewById(R.id.home_back_icon);
		navList = (ListView) findViewById(R.id.home_nav_list);

		// Runs before any fragment is added, so the header already shows the saved name and
		// picture.
		showProfile();

		back_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back icon does what the back key does, popping the last entry opened through
				// openEntry.
				onBackPressed();
			}
		});
		findViewById(R.id.home_menu_icon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap flips the list: VISIBLE becomes GONE and anything else becomes VISIBLE.
				navList.setVisibility(navList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		navList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.home_nav_items)));
		navList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Hidden first so the list does not cover the fragment that openEntry shows.
				navList.setVisibility(View.GONE);
				openEntry(position);
			}
		});

		// On recreation the FragmentManager restores the fragments it had, so adding the home
		// tiles again would put a second copy in frame_container.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.frame_container, new com.lanvazo.aviv.fragements.HomeScreen()).commit();
		}
	}

	/**
	 * Opens the fragment of a navigation entry, in the order of the home_nav_items array.
	 */
	private void openEntry(int position) {
		// The position picks the fragment, e.g. position 3 opens FavoriteList; position 0 and any
		// position above 9 take the default branch.
		Fragment fragment;
		switch (position) {
		case 1: fragment = new Dialler(); break;
		case 2: fragment = new CallHistory(); break;
		case 3: fragment = new FavoriteList(); break;
		case 4: fragment = new UserProfile(); break;
		case 5: fragment = new CallSettings(); break;
		case 6: fragment = new AboutUs(); break;
		case 7: fragment = new PrivacyStatement(); break;
		case 8: fragment = new TermsandCondition(); break;
		case 9: fragment = new Support(); break;
		default:
			// Home: back to the first home tiles.
			getFragmentManager().popBackStack(null, android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
			return;
		}
		// Only CallHistory shows the clear log button; it shows it again in its onCreateView.
		clear_log_btn.setVisibility(View.GONE);
		showBackIcon(true);
		// replace removes the current fragment and addToBackStack records the change, so the back
		// key restores the previous fragment; every entry shares the name "tag".
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.frame_container, fragment);
		ft.addToBackStack("tag");
		ft.commit();
	}

	/**
	 * Shows the saved first name and profile picture in the header.
	 */
	private void showProfile() {
		// The saved first name, empty when none is stored, is passed with a limit of 15 to
		// CommonUtils.showStringWithLimits.
		tv_profileName.setText(CommonUtils.showStringWithLimits(
				MySharedPreference.readString(this, "myfirstname", ""), 15));
		String picPath = MySharedPreference.readString(this, "joyprofilePic", null);
		// decodeFile returns null for a missing or undecodable file, so a stale saved path falls
		// back to the default picture just as a missing one does.
		Bitmap pic = picPath == null ? null : BitmapFactory.decodeFile(picPath);
		if (pic != null) {
			imv_profileImage.setImageBitmap(pic);
		} else {
			imv_profileImage.setImageResource(R.drawable.default_profile_img);
		}
	}

	/**
	 * back_icon is assigned only in onCreate, so the null check lets fragments call this before
	 * any HomeScreen has been created without failing.
	 */
	public static void showBackIcon(boolean show) {
		if (back_icon != null) {
			back_icon.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
}
