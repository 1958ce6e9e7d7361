/*
 * Holds the engine settings as three mutable values: a tracking code, a privacy flag and a mode
 * string. The constants give the mode codes and the two privacy values, but the setters store any
 * value unchecked. A new instance has an empty tracking code, an empty mode that matches no mode
 * constant, and privacy set to tracking off.
 */
package com.fentazo.android.loc8rengine;

public class Loc8rSettings 
{
	/*********************************************************************************
	 * 
	 * 									DEFINES
	 * 
	 *********************************************************************************/	
	// Different modes that can be used in the positioning engine
	public static final String MODE_FUNCTIONAL 		= "f";
	public static final String MODE_TEST 			= "t";
	public static final String MODE_DEBUG            	= "d";

	// Possible values for the Privacy settings
	public static final int PRIVACY_TRACKING_ON 		= 1;
	public static final int PRIVACY_TRACKING_OFF		= 0;
	
	/*********************************************************************************
	 * 
	 * 									VARIABLES DECLARATION
	 * 
	 *********************************************************************************/
	private String	trackingCode 		= "";
	/**
	 * Defaults to 0, tracking off, until setPrivacy is called.
	 */
	private int 	privacy 			= PRIVACY_TRACKING_OFF;
	private String	mode 				= "";
	
	/*********************************************************************************
	 * 
	 * 									SETTERS & GETTERS
	 * 
	 *********************************************************************************/
	public void setTrackingCode(String tc)
	{
		this.trackingCode = tc;
	}
	
	public void setPrivacy(int privacy)
	{
		this.privacy = privacy;
	}
	
	public void setMode(String mode)
	{
		this.mode = mode;
	}
	
	public String getTrackingCode()
	{
		return this.trackingCode;
	}
	
	public int getPrivacy()
	{
		return this.privacy;
	}
	
	public String getMode()
	{
		return this.mode;
	}
}
