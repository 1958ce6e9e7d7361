/*
 * Loads a one-community JSON document through Community.load and checks both the parsed structure
 * and the affine map transform. The helper always builds the same two drawings and splices in only
 * the main drawing's six-number transform, so each test varies just that matrix.
 */
package com.bradeto.mapapi.data;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommunityTest {

	private static Community community(String transform) throws Exception {
		return Community.load(new JSONObject("{id:7,v:3,l:'en',nm:'Mall',d:["
				+ "{id:70,nm:'Annex',t:[1,0,0,1,0,0],ar:0,w:10,h:10,mt:[['General',1]]},"
				+ "{id:71,nm:'Main',r:true,t:" + transform + ",ar:0.5,w:1000,h:600,mt:[['General',2]],"
				+ "lvl:[{id:1001,z:0,nm:'Ground'},{id:1002,z:1,nm:'Upper',r:true}]}]}"));
	}

	@Test
	public void loadsDrawingsLevelsAndConvertsLatLonToMapXY() throws Exception {
		// With this matrix, map point (500,300) gives longitude 1e-5*500 - 3.2 = -3.195 and
		// latitude 55.96 - 1e-5*300 = 55.957, and latLonToMapXY must map those back to (500,300).
		Community c = community("[1e-5,0,0,-1e-5,-3.2,55.96]");
		assertEquals("Mall", c.getName());
		assertEquals(3, c.getVersion());
		Drawing main = c.getMainDrawing();
		assertEquals(71, main.getDrawingId());
		assertEquals(2, main.getLevels().size());
		assertEquals(1002, main.getMainLevel().getLevelId());
		assertEquals("Ground", main.getLevels().get(0).getName());
		assertEquals(2, main.getMapTypes().get(0).version);

		double[] lonLat = new double[2];
		main.mapXYtoLatLon(lonLat, new float[] {500, 300});
		assertEquals(-3.195, lonLat[0], 1e-7);
		assertEquals(55.957, lonLat[1], 1e-7);
		float[] xy = new float[2];
		main.latLonToMapXY(xy, new double[] {-3.195, 55.957});
		assertEquals(500, xy[0], 0.05);
		assertEquals(300, xy[1], 0.05);
	}

	@Test
	public void transformWithoutInverseIsRejected() {
		// The matrix part [1,2,2,4] has determinant 1*4 - 2*2 = 0, so no inverse exists and
		// loading must fail.
		Exception e = assertThrows(Exception.class, () -> community("[1,2,2,4,0,0]"));
		// An exact class check, so a subclass thrown by the JSON parser would not pass.
		assertEquals(Exception.class, e.getClass());
		assertEquals("Error inverting transformation", e.getMessage());
	}
}
