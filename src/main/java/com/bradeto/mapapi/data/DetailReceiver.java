/*
 * Receives a detail object with the numeric type that says how to read it.
 */
package com.bradeto.mapapi.data;

public interface DetailReceiver {
	public void setDetail(int detailType, Object detailObject);
}
