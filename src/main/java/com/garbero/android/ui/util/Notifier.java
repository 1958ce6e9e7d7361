/*
 * Manages one ongoing status-bar notification whose tap and swipe actions come back as broadcasts
 * to this object, and also posts one-off update notifications. addStatusBarNotification registers
 * three receivers, posts the notification and stores its id. setText and setAction then repost it
 * under that id. removeStatusBarNotification cancels it and unregisters the receivers. Action
 * intents carry a random token, and every receiver ignores broadcasts without it. The receivers
 * cancel the login and open the login screen, report a problem, or restore a swiped notification
 * while it is still in use.
 */
package com.garbero.android.ui.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garbero.android.common.AppInfo;
import com.garbero.android.common.Version;
import com.garbero.android.logic.Client;
import com.garbero.android.ui.LoginActivity;
import com.garbero.android.ui.resources.ResourceManager;
import com.garbero.android.util.Common;
import com.garbero.android.util.LibLog;
import com.garbero.android.util.Network;
import com.garbero.android.util.Screenshots;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Panel in the status bar displayed when the library is active.
 */
public final class Notifier
{
	private static final String TAG = Notifier.class.getSimpleName();
	
	private static final String CLEAR_ACTION   = "com.garbero.android.NOTIFICATION_CLEARED";
	private static final String LOGIN_ACTION   = "com.garbero.android.INTERRUPT_LOGIN";
	private static final String PROBLEM_ACTION = "com.garbero.android.PROBLEM_FROM_STATUSBAR";
	
	private static final String EXTRA_TOKEN = "com.garbero.android.NOTIFICATION_TOKEN";
	/**
	 * Generated once when the class loads, so all instances in the process share it. Only intents
	 * built by composeActionIntent carry it, so hasToken accepts only those.
	 */
	private static final String TOKEN = Long.toHexString(new SecureRandom().nextLong());
	
	private Client client;
	private Context context;
	ResourceManager resourceManager;
	AppInfo appInfo;
	private NotificationManager notificationManager;
	private Notification notification;
	/**
	 * The value -1 means no ongoing notification. Any non-negative value is the id currently
	 * posted, which isUsed, setText, setAction and removeStatusBarNotification all test.
	 */
	private int notificationId = -1;
	
	public Notifier(Client client, Context context, AppInfo appInfo)
	{
		this.client = client;
		this.context = context;
		this.appInfo = appInfo;
		this.notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		this.resourceManager = new ResourceManager(context);
		this.resourceManager.loadValues("ui");
	}
	
	public boolean isUsed()
	{
		return notificationId >= 0;
	}
	
	public Notification createUpdateNotification(Version updateTarget, String url)
	{
		// notification prepare an action
		Intent intent = new Intent(Intent.ACTION_VIEW, Network.getUri(url));
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
		
		// notification compose
		String updateTitle = this.resourceManager.getString("notification_update_title", this.appInfo.getName());
		String updateText = this.resourceManager.getString("notification_update_text", updateTarget.getNumber(), updateTarget.getName());
	
		// notification create
		Notification updateNotification = createNotificationObject();
		
		// notification set params
		updateNotification.tickerText = this.resourceManager.getString("notification_update_ticker");
		// Auto-cancel removes this notification when it is tapped. Its id is not stored, so the
		// other methods never touch it once posted.
		updateNotification.flags = Notification.FLAG_AUTO_CANCEL;
		updateNotification.setLatestEventInfo(context, updateTitle, updateText, pi);
		
		// notification show
		int updateNotificationId = generateNotificationId();
		this.notificationManager.notify(updateNotificationId, updateNotification);

		return updateNotification;
	}

	public void addStatusBarNotification()
	{
		// Calling this again while the notification is shown does nothing, so the receivers are
		// registered only once per add/remove cycle.
		if (this.notificationId < 0)
		{
			LibLog.i(TAG, "Adding status bar notification");
			
			this.notification = createNotificationObject();
			this.notification.deleteIntent = getOnClearAction();
			
			// register broadcast receivers responsible for handling the clicks/clears
			String appPackage = this.client.getContext().getPackageName();
			registerReceiver(this.notificationClearedReceiver, CLEAR_ACTION, appPackage);
			registerReceiver(this.statusBarLoginReceiver, LOGIN_ACTION, appPackage);
			registerReceiver(this.statusBarProblemReceiver, PROBLEM_ACTION, appPackage);
			
			// Tapping the notification sends LOGIN_ACTION; swiping it away sends CLEAR_ACTION
			// through deleteIntent. The text stays empty until setText is called.
			this.notification.setLatestEventInfo(context, this.appInfo.getName(), "", getInterruptLoginAction());
			this.notificationId = generateNotificationId();
			this.notificationManager.notify(this.notificationId, this.notification);
		}
	}

	private Notification createNotificationObject()
	{
		int appIconId = com.garbero.android.util.System.getApplicationIconId(context, context.getPackageName());
		return new Notification(appIconId, this.appInfo.getName(), java.lang.System.currentTimeMillis());
	}
	
	private int generateNotificationId()
	{
		// nextInt(Integer.MAX_VALUE - 1) returns a value from 0 to MAX_VALUE - 2. The id is
		// therefore never negative and cannot equal the -1 "not shown" marker.
		return Math.abs((new Random().nextInt(Integer.MAX_VALUE - 1)));
	}

	public void removeStatusBarNotification()
	{
		if (this.notificationId >= 0)
		{
			LibLog.i(TAG, "Removing status bar notification");
			this.notificationManager.cancel(this.notificationId);
			this.notificationId = -1;
			
			// unregister the receivers that were responsible for handling the clicks/clears
			com.garbero.android.util.System.unregisterReceiverSafely(context, this.notificationClearedReceiver);
			com.garbero.android.util.System.unregisterReceiverSafely(context, this.statusBarLoginReceiver);
			com.garbero.android.util.System.unregisterReceiverSafely(context, this.statusBarProblemReceiver);
		}
	}

	public void setText(CharSequence text)
	{
		if (this.notificationId >= 0)
		{
			if (this.notification == null) throw new IllegalStateException("Notification not created");
			
			// The title becomes the full app name, and the current contentIntent is passed back so
			// the tap action is kept.
			this.notification.setLatestEventInfo(context, this.appInfo.getFullName(), text, this.notification.contentIntent);
			this.notificationManager.notify(this.notificationId, this.notification);
		}
	}

	public void setAction(PendingIntent intent)
	{
		if (this.notificationId >= 0)
		{
			if (this.notification == null) throw new IllegalStateException("Notification not created");
			if (intent == null) throw new IllegalArgumentException("Intent must not be null");
	
			// Reposting under the same id updates the visible notification in place with the new
			// tap action.
			this.notification.contentIntent = intent;
			this.notificationManager.notify(this.notificationId, this.notification);
		}
	}

	private void registerReceiver(BroadcastReceiver br, String action, String category) {
		IntentFilter ifilter = new IntentFilter(action);
		// The category is the client context's package name, the same one composeActionIntent
		// adds. The filter therefore matches only intents built there.
		ifilter.addCategory(category);
		this.context.registerReceiver(br, ifilter);
	}

	private Intent composeActionIntent(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(this.client.getContext().getPackageName());
		// The target package limits delivery to this context's app.
		intent.setPackage(this.context.getPackageName());
		intent.putExtra(EXTRA_TOKEN, TOKEN);
		return intent;
	}

	private static boolean hasToken(Intent intent) {
		return intent != null && TOKEN.equals(intent.getStringExtra(EXTRA_TOKEN));
	}

	public PendingIntent getOnClearAction() {
		Intent clearIntent = composeActionIntent(CLEAR_ACTION);
		// Every action uses request code 0, but the actions differ, so each gets its own
		// PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
		return PendingIntent.getBroadcast(context, 0, clearIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public PendingIntent getInterruptLoginAction() {
		Intent loginIntent = composeActionIntent(LOGIN_ACTION);
		return PendingIntent.getBroadcast(context, 0, loginIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public PendingIntent getNullAction() {
		Intent nullIntent = new Intent();
		return PendingIntent.getBroadcast(context, 0, nullIntent, 0);
	}

	public PendingIntent getReportProblemAction() {
		Intent problemIntent = composeActionIntent(PROBLEM_ACTION);
		return PendingIntent.getBroadcast(context, 0, problemIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	/**
	 * Action to be executed if user interrupted login process.
	 */
	private final BroadcastReceiver statusBarLoginReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (!hasToken(intent)) return;
			
			// cancel login process
			Notifier.this.client.cancelLogin();
			
			// unregister the receiver
			com.garbero.android.util.System.unregisterReceiverSafely(context, this);
		
			// The cached credentials default to empty strings and are used to prefill the login
			// screen that is started next.
			String cachedEmail = Notifier.this.client.uncacheValue("email", "");
			String cachedPassword = Notifier.this.client.uncacheValue("password", "");
			context.startActivity(LoginActivity.compose(context, cachedEmail, cachedPassword, appInfo.getApiKey(), appInfo.getVersion()));
		}
	};

	/**
	 * Action to be executed if user reported the error from the status bar.
	 */
	private final BroadcastReceiver statusBarProblemReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (!hasToken(intent)) return;
			
			// The timestamp is taken before the optional 350 ms wait, so the report carries the
			// moment the broadcast arrived.
			double timestamp = Common.getCurrentTimestamp();
			if (Screenshots.isNativeScreenshotServiceRunning(context))
			{
				try { Thread.sleep(350); }
				catch (InterruptedException e) {}
			}
			Notifier.this.client.reportProblem(timestamp, null);
		}
	};

	/**
	 * Action to be executed when user swiped the notification.
	 */
	private final BroadcastReceiver notificationClearedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// once the notification has been cleared restore it if it is still needed
			if (hasToken(intent) && isUsed())
			{
				// This reposts the same object under the same id, so swiping has no lasting effect
				// while isUsed is true. After removeStatusBarNotification, the notification stays
				// gone.
				Notifier.this.notificationManager.notify(Notifier.this.notificationId, Notifier.this.notification);
			}
		}
	};
}
