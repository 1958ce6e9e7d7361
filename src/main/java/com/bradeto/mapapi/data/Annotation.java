/*
 * Contract for an item shown on the map within a named group, with id, z-index and detail.
 */
package com.bradeto.mapapi.data;

public interface Annotation extends DetailReceiver {	
	public int getId();
	public void setAnnotationName(String annotationName);
	public void setZindex(int zIndex);
	public int getZIndex();	
	public String getAnnotationName();
	public void doNotSetId(int id);
	public void copyData();
}
