/*
 * Holds one position fix as a mutable value object. It carries coordinates, a geotag, altitude,
 * floor level, accuracy, speed, a one-letter provider code, the request id, its time and a
 * satellite count. Every field starts at zero or a placeholder, so an unset fix reads as latitude
 * 0, longitude 0 with provider "null". Only isConfirmedByServer is public; the rest go through
 * plain setters and getters that do no checking.
 */
package com.fentazo.android.loc8rengine;

public class Loc8rLocation 
{
	/*********************************************************************************
	 * 
	 * 									VARIABLES DECLARATION
	 * 
	 *********************************************************************************/
	// Possible providers 
	public static final String PROVIDER_GPS 					= "G";
	/**
	 * Provider codes are single letters for setProvider; setProvider accepts any string, so
	 * nothing limits a provider to these codes.
	 */
	public static final String PROVIDER_LAST_KNOWN_LOCATION 	= "L";
	public static final String PROVIDER_GOOGLE 					= "N";
	public static final String PROVIDER_FENTAZO_WIFI 			= "W";
	public static final String PROVIDER_FENTAZO_BLUETOOTH 		= "B";
	public static final String PROVIDER_FENTAZO_INS 				= "S";
		
	private double 	latitude 	= 0.0;				// Location's latitude 
    private double 	longitude 	= 0.0;				// Location's longitude 
    private String	geotag		= "";               // Location's geotag
	private double 	altitude 	= 0.0;				// Location's altitude 
	private int 	level 		= 0;				// Location's level 
	private float 	accuracy 	= 0.0f;				// Location's accuracy 
	private float 	speed 		= 0.0f;				// Location's speed
	/**
	 * This is the literal text "null", not a null reference, so getProvider returns null only
	 * after setProvider(null).
	 */
	private String 	provider 	= "null";			// Location's provider
	/**
	 * Stays 0 until setPositionRequestId is called.
	 */
	private long	posReqId	= 0;				// Associated position request id
	private long	time		= 0;				// Time of this location fix
	/**
	 * Starts false and is written directly, with no setter.
	 */
	public boolean	isConfirmedByServer = false;	// Whether the server confirmed this location
	
	private int 	satNumber	= 0;				// Number of satellites
	
	/*********************************************************************************
	 * 
	 * 									GETTERS & SETTERS
	 * 
	 *********************************************************************************/
	public void setLatitude(double lat)
	{
		this.latitude = lat;
	}
	
	public void setLongitude(double lng)
	{
		this.longitude = lng;
	}
	
	public void setGeotag(String geotag)
	{
		this.geotag	= geotag;
	}
	
	public void setAltitude(double alt)
	{
		this.altitude = alt;
	}
	
	public void setLevel(int lev)
	{
		this.level = lev;
	}
	
	public void setAccuracy(float acc)
	{
		this.accuracy = acc;
	}
	
	public void setSpeed(float spd)
	{
		this.speed = spd;
	}
	
	public void setProvider(String pro)
	{
		this.provider = pro;
	}
	
	public void setPositionRequestId(long posReqId)
	{
		this.posReqId = posReqId;
	}
	
	public void setTime(long time)
	{
		this.time = time;
	}
	
	public void setSatNumber(int number)
	{
		this.satNumber = number;
	}
	
	public double getLatitude()
	{
		return this.latitude;
	}
	
	public double getLongitude()
	{
		return this.longitude;
	}
	
	public String getGeotag()
	{
		return this.geotag;
	}
	
	public double getAltitude()
	{
		return this.altitude;
	}
	
	public int getLevel()
	{
		return this.level;
	}

	public float getAccuracy()
	{
		return this.accuracy;
	}
	
	public float getSpeed()
	{
		return this.speed;
	}
	
	public String getProvider()
	{
		return this.provider;
	}
	
	public long getPositionRequestId()
	{
		return this.posReqId;
	}
	
	public long getTime()
	{
		return this.time;
	}
	
	public int getSatNumber()
	{
		return this.satNumber;
	}
}
