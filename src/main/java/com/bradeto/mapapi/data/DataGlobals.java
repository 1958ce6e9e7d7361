/*
 * Shared type constants, a generator of negative local ids, and a helper that strips the
 * annotations of one group name from a list.
 */
package com.bradeto.mapapi.data;

import java.util.List;

public class DataGlobals {
	public static final int INVALID_ID = 0;
	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_COMMUNITY = 1;
	public static final int TYPE_DRAWING = 2;
	public static final int TYPE_LEVEL = 3;
	public static final int TYPE_GEOMETRY = 4;
	public static final int TYPE_ENTITY = 5;
	public static final int TYPE_MARKER_OVERLAY = 6;
	public static final int TYPE_GEOMETRY_INLAY = 7;
	public static final int TYPE_GEOMETRY_OVERLAY = 8;

	/**
	 * Counts down from -1, so ids from createId never equal INVALID_ID; resetNextId restarts the
	 * count at -1.
	 */
	private static int nextId = -1;

	static int createId() {
		return nextId--;
	}

	static void resetNextId() {
		DataGlobals.nextId = -1;
	}
	
	static boolean removeFromAnnotationList(List<? extends Annotation> list, String name, List<Annotation> removedObjects) {
		int count = list.size();
		int removeIndex = 0;
		boolean removed = false;
		// removeIndex advances only past kept items; for [A:x, B:y, C:x] and name x, A is removed
		// at 0, B is kept, then C is removed at 1.
		for (int i = 0; i < count; i++) {
			Annotation a = list.get(removeIndex);
			if (name.equals(a.getAnnotationName())) {
				list.remove(removeIndex);
				removed = true;
				if (removedObjects != null) {
					removedObjects.add(a);
				}
			} else {
				removeIndex++;
			}
		}
		
		return removed;
	}
}
