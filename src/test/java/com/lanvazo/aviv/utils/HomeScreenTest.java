/*
 * Tests the home activity's side menu and header. One test opens each menu entry in turn and
 * checks that the expected fragment fills frame_container with one of its own views showing and
 * the back icon visible. It then taps back and checks that the tiles fragment returns with the
 * back icon hidden. The other test saves a first name and a red 50×50 picture through CommonUtils,
 * restarts the activity and checks that the header shows both. It then renames the user on the
 * profile screen and checks that the picture survives.
 */
package com.lanvazo.aviv.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvazo.aviv.AppTest;
import com.lanvazo.aviv.LoggedIn;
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

import org.junit.Test;

public class HomeScreenTest extends AppTest {
    private Fragment shown() {
        return phone.top().getFragmentManager().findFragmentById(R.id.frame_container);
    }

    @Test
    public void theNavigationReachesEveryScreenAndBackReturnsToTheTiles() throws Exception {
        LoggedIn.as(backend, "91", "9800000001", "Ravi", "Kumar");
        phone.start(new Intent().setComponent(new ComponentName(phone.app, HomeScreen.class)));
        assertTrue(shown() instanceof com.lanvazo.aviv.fragements.HomeScreen);

        // The two arrays run in parallel: entry i is the screen behind nav row i + 1 and a view id
        // that screen must show, so row 0 is never tapped and the arrays must keep the same length
        // and order.
        Class<?>[] screens = {Dialler.class, CallHistory.class, FavoriteList.class, UserProfile.class, CallSettings.class,
                AboutUs.class, PrivacyStatement.class, TermsandCondition.class, Support.class};
        String[] content = {"edt_dialedNumber", "lst_contacts", "info_to_set_fav", "username_edt", "call_setting_lay",
                "webViewload", "webViewload", "webViewload", "tv_support_joy"};
        for (int i = 0; i < screens.length; i++) {
            phone.tap("home_menu_icon");
            phone.tapRow("home_nav_list", i + 1, false);
            assertTrue(screens[i].getSimpleName(), screens[i].isInstance(shown()));
            assertTrue(content[i], phone.view(content[i]).isShown());
            assertTrue(phone.view("home_back_icon").isShown());

            phone.tap("home_back_icon");
            assertTrue(shown() instanceof com.lanvazo.aviv.fragements.HomeScreen);
            assertTrue(phone.view("home_contact").isShown());
            assertFalse(phone.view("home_back_icon").isShown());
        }
    }

    @Test
    public void theHeaderShowsTheSavedNameAndPicture() throws Exception {
        LoggedIn.as(backend, "91", "9800000001", "Ravi", "Kumar");
        phone.start(new Intent().setComponent(new ComponentName(phone.app, HomeScreen.class)));
        // No first name has been saved yet, so the header label starts empty.
        assertEquals("", ((TextView) phone.view("tv_profileName")).getText().toString());

        // What the profile screen saves: the first name, and the picture under the path it keeps.
        CommonUtils.saveFirstName("Venkataraghavan Iyer");
        Bitmap picture = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        CommonUtils.createDirAndSaveProfPic(picture, "joyprofilePic");
        // Finishing the activity and starting it again makes the header pick up the name and
        // picture saved above.
        phone.top().finish();
        phone.start(new Intent().setComponent(new ComponentName(phone.app, HomeScreen.class)));

        // A long first name is cut short and ends in "...": "Venkataraghavan Iyer" (20 characters)
        // shows as its first 15 characters, "Venkataraghavan", plus "...".
        assertEquals("Venkataraghavan...", ((TextView) phone.view("tv_profileName")).getText().toString());
        Bitmap shown = header();
        // Loose bounds on the centre pixel (25, 25) still accept a red that shifts slightly when
        // the picture is scaled.
        assertTrue(Color.red(shown.getPixel(25, 25)) > 240 && Color.green(shown.getPixel(25, 25)) < 16);

        phone.tap("home_my_profile"); // it shows the saved picture (cut to a circle) in the header too
        phone.type("username_edt", "Venkat");
        phone.tap("save_my_profile");
        assertEquals("Venkat", ((TextView) phone.view("tv_profileName")).getText().toString());
        // header() is null when no picture shows; the null check turns that case into a width of
        // 0, so the assertion fails against 50 instead of throwing.
        assertEquals(50, header() == null ? 0 : header().getWidth()); // saving the names keeps the picture
    }

    private Bitmap header() {
        // The cast assumes the header image holds a BitmapDrawable; a missing drawable gives a
        // null bitmap instead of an exception.
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) phone.view("imv_profileImage")).getDrawable();
        return shown == null ? null : shown.getBitmap();
    }
}
