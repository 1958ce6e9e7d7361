/*
 * Lazily builds a single BradetoManager kept in a static field and sets its request key on first
 * access, so every caller of getBradetoManager gets the same instance.
 */
package com.lanvevel.tellenia.activities.map;

import com.bradeto.mapapi.BradetoManager;

public class BradetoMapHolder {
	private static BradetoManager bradetoManager = null;

	
	public static BradetoManager getBradetoManager() {
		if (bradetoManager == null) {
			bradetoManager = new BradetoManager();
			bradetoManager.setRequestKey("YOUR_BRADETO_REQUEST_KEY");
		}
		return bradetoManager;
	}
}
