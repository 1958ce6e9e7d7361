/*
 * Labeled value attached to an entity, with a Type whose numeric code converts to and from
 * serialized data.
 */
package com.bradeto.mapapi.data;

public class DetailValue {
	
    public Entity entity =null;
	public String label =null;
	public String value =null;
	public Type type;

	public enum Type {
	    PHONE(0x01),
	    EMAIL(0x02), 
	    URL(0x03),
	    ADDRESS(0x04),
	    GENERAL(0x05),
	    INFO(-1);
	    
	    private int value;
	    public int getValue() {
	    	return value;
	    }
	    
	    /**
	     * Compares the code with each constant in turn; an unmatched code such as 9 falls back to
	     * GENERAL, while -1 gives INFO and 4 gives ADDRESS.
	     */
	    public static Type deserializeType(int value) {
	        Type type = GENERAL;
	        if (value == PHONE.getValue()) {
	            type = PHONE;
	        } else if (value == EMAIL.getValue()) {
	            type = EMAIL;
	        } else if (value == URL.getValue()) {
	            type = URL;
	        } else if (value == ADDRESS.getValue()) {
	            type = ADDRESS;
	        } else if (value == GENERAL.getValue()) {
	            type = GENERAL;
	        } else if (value == INFO.getValue()) {
	            type = INFO;
	        }
	        return type;
	    }
	    
	    private Type(int value) {
	    	this.value = value;
	    }
	}
}
