/*
 * Turns the library's numeric error and request codes into string resource ids and shows them to
 * the user as an alert dialog or a status-bar notification. Each code is an index into ERROR_NAMES
 * or STRING_NAMES. The name found there is resolved by reflection on the nested R$string class.
 * Notifications use the application context that BradetoManager holds statically, so it must be
 * set before showNotification is called.
 */
package com.bradeto.mapapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.util.Log;

public class BradetoErrors {
		/**
		 * Each value is a position in STRING_NAMES, so THEME_REQUEST_STRING 8 selects
		 * "theme_request".
		 */
		public static final int ANNOTATION_REQUEST_STRING        = 0;
		public static final int COMMUNITY_MAP_REQUEST_STRING     = 1;
		public static final int DETAIL_REQUEST_STRING            = 2;
		public static final int DRAWING_DIR_REQUEST_STRING       = 3;
		public static final int DRAWING_ENTITY_REQUEST_STRING    = 4;
		public static final int IMAGE_REQUEST_STRING             = 5;
		public static final int INTRA_COMMUNITY_SEARCH_REQUEST_STRING = 6;
		public static final int LEVEL_GEOMETRY_REQUEST_STRING    = 7;
		public static final int THEME_REQUEST_STRING             = 8;
		public static final int BRADETO_ERROR_STRING             = 9;
		
		/**
		 * Each value is a position in ERROR_NAMES, so NOT_AUTHORIZED 4 selects "not_authorized".
		 * SESSION_EXPIRED is -1 and has no entry, so looking it up throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public static       int UNKNOWN_ERROR                    = 0;
		public static       int SESSION_ERROR                    = 1;
		public static       int INVALID_SESSION_KEY_ERROR        = 2;
		public static       int FAILED_REQUEST                   = 3;
		public static       int SESSION_EXPIRED                  = -1;
		public static       int NOT_AUTHORIZED                   = 4;
		public static       int COMMUNITY_MAP_PARSING_ERROR      = 5;
		public static       int DRAWING_LEVEL_PARSING_ERROR      = 6;
		public static       int LEVEL_GEOM_PARSING_ERROR         = 7;
		public static       int DRAWING_ENTITY_PARSING_ERROR     = 8;
		public static       int DRAWING_DIR_PARSING_ERROR        = 9;
		public static       int DETAIL_PARSING_ERROR             = 10;
		public static       int THEME_PARSING_ERROR              = 11;
		public static       int REPEAT_FAILED_REQUEST            = 12;
		public static       int INVALID_URL                      = 13;
		public static       int RESPONSE_FORMAT_ERROR            = 14;
		
		/**
		 * Returned by getStringCode when no resource field with the requested name is found.
		 */
		private static final int INVALID_VALUE                   = Integer.MIN_VALUE;
		
		public static final String[] ERROR_NAMES = {
				"unknown_error", "session_error", "invalid_session_key_error",
				"failed_request","not_authorized", "community_map_parsing_error",
				"drawing_level_parsing_error", "level_geometry_parsing_error","drawing_entity_parsing_error",
				"drawing_directory_parsing_error", "detail_parsing_error",
				"theme_parsing_error", "repeat_failed_request", "invalid_url", "response_format_error"};
		
		public static final String[] STRING_NAMES = {
				"annotation_request", "community_map_request", "detail_request",
				"drawing_directory_request", "drawing_entity_request", "image_request", "intra_community_search_request",
				"level_geometry_request", "theme_request", "bradeto_error"};

		public static void showAlert(Context context, int errorCode) {
			try {
				// An out-of-range code throws here. That exception, like any other in this block,
				// is caught below, so no alert is shown.
				int appErrorCode = getAppErrorCode(errorCode);
		    	new AlertDialog.Builder(context).
		    	setTitle(getStringCode("mic_lib_name")).
		    	setMessage(appErrorCode).
		    	setCancelable(true).
		    	show();
			} catch (Exception e) {
				// The exception is logged only when it carries a message; otherwise it is dropped
				// without a trace.
				String msg = e.getMessage();
				if(msg != null) {
					Log.d("AlertFailed", msg);
				}
			}

		}
		public static void showFatalAlert(final Activity activity){
	    	new AlertDialog.Builder(activity).
	    	setTitle(getStringCode("mic_lib_name")).
	    	setMessage(getStringCode("fatal_error_msg")).
	    	setCancelable(true).
	    	setOnCancelListener(new OnCancelListener(){
				// Cancelling the dialog finishes the activity passed in.
				public void onCancel(DialogInterface dialog) {
					activity.finish();
				}
			}).create()
	    	.show();
		}
		private static int getAppErrorCode(int bradetoErrorCode) {
			// Two-step lookup: code to name by array position, then name to resource id.
			String stringName = ERROR_NAMES[bradetoErrorCode];
			return getStringCode(stringName);
		}
		
		public static void showNotification(int titleCode, int errorCode, int noticeCode, int noticeId) {
			// This stays null until BradetoManager.setApplicationContext has been called.
			Context context = BradetoManager.getApplicationContext();
        	String ns = Context.NOTIFICATION_SERVICE;
    		// These three lookups sit outside the try, so a bad index or an unresolvable resource
    		// id throws to the caller instead of being logged.
    		CharSequence title = context.getResources().getText(getAppStringCode(titleCode));
    		CharSequence content = context.getResources().getText(getAppErrorCode(errorCode));
    		CharSequence notice = context.getResources().getText(getAppStringCode(noticeCode));
    		try {
		        NotificationManager mNotificationManager =	(NotificationManager) context.getSystemService(ns);
		 
		        int icon= R.drawable.m_help; // set the icon
		        long when = System.currentTimeMillis();
		        Notification notification=new Notification(icon, notice, when);
		        Intent notificationIntent = new Intent();
		        // With this flag the notification is removed once the user taps it.
		        notification.flags |= Notification.FLAG_AUTO_CANCEL;
		        // The intent is empty and request code 0 is used, so tapping the notification
		        // opens no particular screen.
		        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		        notification.setLatestEventInfo(context, title, content, contentIntent);
		        
		        // Posting again with the same noticeId replaces the earlier notification instead
		        // of adding a second one.
		        mNotificationManager.notify(noticeId, notification);
    	    } catch (Exception e) {
    	    	Log.d("Notifier::notify", "error");
    	    }
		}
		private static int getAppStringCode(int bradetoStringCode){
			String stringName = STRING_NAMES[bradetoStringCode];
			return getStringCode(stringName);
		}
		
		// Looks up the string resource id by name through reflection on R$string
		private static int getStringCode(String stringName) {
			try {
				// Scans the classes nested in R for R$string and reads the static int field of
				// that name. An unknown name raises NoSuchFieldException, which is printed, and
				// the method then returns INVALID_VALUE.
				Class rClass = Class.forName("com.bradeto.mapapi.R");
				Class[] classes = rClass.getClasses();
				for(Class c : classes) {
					if(c.getName().equals("com.bradeto.mapapi.R$string")) {
						return c.getField(stringName).getInt(null);
					}
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			return INVALID_VALUE;
		}


}
