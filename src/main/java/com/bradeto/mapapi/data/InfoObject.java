/*
 * Contract for objects that have a name and detail information. It also defines the detail type
 * codes and an enum of object kinds with numeric wire values.
 */
package com.bradeto.mapapi.data;

public interface InfoObject
{
	enum InfoObjectType
	{
		INVALID(0),
		COMMUNITY(1),
		GEOMETRY(4),
		ENTITY(5),
		MARKER(6);

		private int value;
		public int getValue()
		{
			return value;
		}

		/**
		 * Values without a match map to INVALID. Example: 4 gives GEOMETRY, while 2, 3 and 0 all
		 * give INVALID.
		 */
		public static InfoObjectType deserializeType(int value)
		{
			InfoObjectType type;
			
			if(value == InfoObjectType.ENTITY.getValue())
				type = InfoObjectType.ENTITY;
			else if(value == InfoObjectType.GEOMETRY.getValue())
				type = InfoObjectType.GEOMETRY;
			else if(value == InfoObjectType.COMMUNITY.getValue())
				type = InfoObjectType.COMMUNITY;
			else if(value == InfoObjectType.MARKER.getValue())
				type = InfoObjectType.MARKER;
			else
				type = InfoObjectType.INVALID;		
			
			return type;
		}

		InfoObjectType(int value)
		{
			this.value = value;
		}

	}

	/**
	 * Pairs an object kind with its id.
	 */
	class StandardDetailInfo
	{
		public StandardDetailInfo(InfoObjectType type, int id)
		{
			this.type = type;
			this.id = id;
		}
		public InfoObjectType type;
		public int id;
	}


	/**
	 * Implementers store these in their detail type. In GeometryInlay, DETAIL_VALUE_LIST goes with
	 * a List of DetailValue, and DETAIL_HTML and DETAIL_URL_HTML go with a String.
	 */
	static final int DETAIL_SUPPRESS = -1;
	static final int DETAIL_NONE = 0;
	static final int DETAIL_STANDARD = 1;
	static final int DETAIL_VALUE_LIST = 2;
	static final int DETAIL_HTML = 3;
	static final int DETAIL_URL_HTML = 4;
	static final int DETAIL_URL_VALUES = 5;

    static final int DETAIL_CUSTOM = 6;
	
	int getDetailType();
	Object getDetailObject();
	String getName();
}
