package com.bradeto.mapapi;

import android.app.Activity;

import com.bradeto.mapapi.data.Community;
import com.bradeto.mapapi.data.CommunityChangedListener;
import com.bradeto.mapapi.data.Drawing;
import com.bradeto.mapapi.data.DrawingLevel;
import com.bradeto.mapapi.data.MapTheme;
import com.bradeto.mapapi.data.MapThemeListener;
import com.bradeto.mapapi.data.Theme;

import java.util.ArrayList;
import java.util.List;

/**
 * The purpose of this class is to monitor community status updates and error messages from the data store and to show alerts when errors occur.
 */
public class ErrorMonitor implements CommunityChangedListener, MapThemeListener {
	
	/**
	 * Codes wait here in arrival order until an activity is available.
	 */
	private List<Integer> errorMsgQueue=new ArrayList<Integer>();
	private Activity activity=null;

	/**
	 * Set the current application/activity context
	 */
	public synchronized void setActivityContext(Activity _activity){
		activity=_activity;
		// Messages queued while no activity was set are shown as soon as one arrives.
		if(activity!=null && errorMsgQueue.size()>0){
			playMessages();
		}
	}
	
	/**
	 * Inform the monitor that an error or other community status message has been generated.
	 */
	public void addMessageToQueue(Integer errorCode){
		synchronized(this){
		    errorMsgQueue.add(errorCode);
			if(activity!=null){
				playMessages();
			}
		}
	}

	/**
	 * Callers must hold this monitor's lock. Drains the queue oldest first and posts each alert to
	 * the UI thread. The alert reads the activity field when it runs, so it goes to whichever
	 * activity is set at that time.
	 */
	private void playMessages(){
		while(errorMsgQueue.size()>0){
			final Integer errorCode=errorMsgQueue.remove(0);
			activity.runOnUiThread(new Runnable(){
		public void run(){
			  BradetoErrors.showAlert(activity,errorCode);			
			}});
		}
	}

	//CommunityChangedListener methods
	
	/**
	 * Part of implementation of CommunityChangedListener. This method does nothing
	 */
	public void onCommunityChanged(Community community, Drawing drawing, DrawingLevel level,int flags) {
	}
	
	/**
	 * Part of implementation of CommunityChangedListener. This method adds the error code to the error message queue.
	 */
	public void onCommunityError(int cid,int did,int lid,int errorCode,int flags) {
    	// Only the error code is queued; the ids and flags are dropped.
    	addMessageToQueue(errorCode);		
	}

	//Theme Listener methods
	
	/**
	 * Part of implementation of MapThemeListener. This method does nothing
	 */
	public void onThemeLoaded(Theme t) {
	}
	
	/**
	 * Part of implementation of MapThemeListener. This method adds the error code to the error message queue.
	 */
	public void onThemeError(int error) {
    	addMessageToQueue(error);		
	}

	/**
	 * Part of implementation of MapThemeListener. This method does nothing
	 */
	public void onMapThemeLoaded(MapTheme mapTheme) {
	}
}
