package com.bradeto.mapapi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Simple utility class for showing Android notifications.
 */

public class Notifier {

	/**
	 * Shows a notification to the user 
	 * @param contentTitle the title
	 * @param contentText the main message of the notification
	 * @param notice the ticker-text that appears in the Status Bar
	 * @param noticeId the cancelable ID of the notification
	 */
	public static void notify(String contentTitle, String contentText, String notice, int noticeId) {
		// Null until BradetoManager.setApplicationContext has been called. In this overload that
		// failure is caught and logged.
		Context context = BradetoManager.getApplicationContext();
    	String ns = Context.NOTIFICATION_SERVICE;
		try {
	        NotificationManager mNotificationManager =	(NotificationManager) context.getSystemService(ns);
	 
	        int icon= R.drawable.m_help; // set the icon
	        long when = System.currentTimeMillis();
	        Notification notification=new Notification(icon, notice, when);
	        // An empty intent, so the notification opens nothing specific.
	        Intent notificationIntent = new Intent();
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
	        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
	        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
	        
	        // Reposting with the same noticeId replaces the existing notification.
	        mNotificationManager.notify(noticeId, notification);
	    } catch (Exception e) {
	    	Log.d("Notifier::notify", "error");
	    }
	}

	/**
	 * Shows a notification to the user
	 * @param titleCode resource code for the notification title 
	 * @param contentCode resource code for the main message of the notification 
	 * @param noticeCode resource code for the ticker text 
	 * @param noticeId cancelable ID of to the notification
	 */
	public static void notify(int titleCode, int contentCode, int noticeCode, int noticeId) {
		Context context = BradetoManager.getApplicationContext();
    	String ns = Context.NOTIFICATION_SERVICE;
		// These resource lookups happen before the try. An invalid code or a missing context
		// therefore throws to the caller.
		CharSequence title = context.getResources().getText(titleCode);
		CharSequence content = context.getResources().getText(contentCode);
		CharSequence notice = context.getResources().getText(noticeCode);
		try {
	        NotificationManager mNotificationManager =	(NotificationManager) context.getSystemService(ns);
	 
	        int icon= R.drawable.m_help; // set the icon
	        long when = System.currentTimeMillis();
	        Notification notification=new Notification(icon, notice, when);
	        Intent notificationIntent = new Intent();
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
	        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
	        notification.setLatestEventInfo(context, title, content, contentIntent);
	        
	        mNotificationManager.notify(noticeId, notification);
	    } catch (Exception e) {
	    	Log.d("Notifier::notify", "error");
	    }
	}
}
