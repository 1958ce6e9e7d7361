/*
 * Lets an implementer react separately to each failure kind, one method per source.
 */
package com.fentazo.android.loc8rengine;

public interface ErrorHandlingCallback 
{
	public void handleWifiError();
	public void handleBluetoothError();
	public void handleConnectionError();
	public void handleAuthenticationError();
	public void handleDataError();
	public void handleGpsError();
}
