/*
 * Opens the system picker once, decodes the returned picture, and cuts the largest centred square
 * before scaling it. The result goes to static fields, as a Bitmap and as Base64 JPEG, on
 * RegisterScreen or UserProfile depending on RegisterScreen.activityname. The screen always closes
 * after the result, whether or not a picture came back.
 */
package com.lanvazo.aviv.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;

import com.lanvazo.aviv.R;
import com.lanvazo.aviv.fragements.UserProfile;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Picks a picture, crops its centre square, scales it to 250x250 and hands it to the screen named
 * in RegisterScreen.activityname ("Registration" or "ProfilePage"), then closes.
 */
public class CropImage extends Activity {

    private static final int PICK_IMAGE = 1;
    private static final int SIZE = 250;

    /**
     * The last result, kept whatever the target screen.
     */
    public static Bitmap cropped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);
        // Runs only on first creation, so a recreated screen does not open a second picker.
        if (savedInstanceState == null) {
            try {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("image/*");
                startActivityForResult(pick, PICK_IMAGE);
            } catch (Exception e) {
                e.printStackTrace();
                // If the picker cannot start, the screen closes at once.
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or one without a URI changes nothing.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                InputStream in = getContentResolver().openInputStream(data.getData());
                Bitmap picked = BitmapFactory.decodeStream(in);
                in.close();
                if (picked != null) {
                    setPicture(crop(picked));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Closes on every result, even after a failure.
        finish();
    }

    private Bitmap crop(Bitmap picked) {
        // A 400x300 picture gives side 300 and offsets 50 and 0. The cut is 300x300, then scaled
        // to 250x250.
        int side = Math.min(picked.getWidth(), picked.getHeight());
        Bitmap square = Bitmap.createBitmap(picked, (picked.getWidth() - side) / 2,
                (picked.getHeight() - side) / 2, side, side);
        return Bitmap.createScaledBitmap(square, SIZE, SIZE, true);
    }

    private void setPicture(Bitmap picture) {
        cropped = picture;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        // Base64.DEFAULT inserts line breaks into the encoded text.
        String encoded = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
        // Any other activityname leaves only cropped set.
        if ("Registration".equals(RegisterScreen.activityname)) {
            RegisterScreen.uploadImage = encoded;
            if (RegisterScreen.editProfilePicImg != null)
                RegisterScreen.editProfilePicImg.setImageBitmap(picture);
        } else if ("ProfilePage".equals(RegisterScreen.activityname)) {
            UserProfile.encodedImage = encoded;
            UserProfile.image_data = picture;
            UserProfile.profileimage = true;
            if (UserProfile.profilepic != null)
                UserProfile.profilepic.setImageBitmap(picture);
        }
    }
}
