package com.garbero.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * This activity invokes the original entry point of the application
 * (an activity or service handling "com.garbero.android.LAUNCH")
 * and then finishes itself.
 */
public final class LauncherActivity extends Activity {
	
	private static final String TAG = LauncherActivity.class.getSimpleName();
	
	/**
	 * Starts the original entry point and finishes at once, so this activity leaves no screen
	 * behind. If no entry point is found, the RuntimeException propagates out of onCreate.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Invoke the correct entry point here...
        GarberoInstrumentation.invokeOriginalEntryPoint(this);
        
        // ...and then close ourselves.
        finish();
    }
	
	/**
	 * Output debug info about the intent that caused this activity to start.
	 */
	private void reportStartingIntent() {
		Intent intent = getIntent();
        android.util.Log.i(TAG, "Action: " + intent.getAction());
        for (String cat : intent.getCategories()) {
        		android.util.Log.i(TAG, "Category: " + cat);
        }
        android.util.Log.i(TAG, "Data: " + intent.getData());
        android.util.Log.i(TAG, "Component: " + intent.getComponent().flattenToShortString());
        if (intent.getExtras() != null) {
        		for(String key : intent.getExtras().keySet()) {
        			android.util.Log.i(TAG, "Extra: " + key + " -> " + intent.getExtras().getByte(key));
        		}
        }
	}
}
