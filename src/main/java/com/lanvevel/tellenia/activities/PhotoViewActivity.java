/*
 * Shows the full-size photo of one check-in, whose id comes from the "checkinid" extra that
 * LocationActivity sets. The image loads in the background into the photo view; without an id the
 * view stays empty.
 */
package com.lanvevel.tellenia.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.tellenia.android.snapp.R;
import com.lanvevel.tellenia.lib.DrawableManager;
import com.lanvevel.tellenia.lib.ServerRequest;

public class PhotoViewActivity extends BaseActivity {
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo);
        
        String checkinid = getIntent().getStringExtra("checkinid");

        if (checkinid != null) {
    		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        	DrawableManager checkin_photo_manager = new DrawableManager();
			// Asks for size=full where the list rows ask for size=thumbnail, passing the stored
			// apiToken.
			checkin_photo_manager.fetchDrawableOnThread(ServerRequest.base_url() + "checkin/" + checkinid + "/photo.json?size=full&token=" + preferences.getString("apiToken", null), (ImageView) findViewById(R.id.photo));
        }
    }
}
