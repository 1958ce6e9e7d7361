/*
 * Checks MathUtil.pathHit on a path made of MPath instructions, each a float array with the opcode
 * first and its coordinates after it.
 */
package com.bradeto.mapapi.shape;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

public class MathUtilTest {

	private static float[] i(float... instruction) {
		return instruction;
	}

	@Test
	public void pathWithTwoSubPathsHitsOnlyInsideThem() {
		// two squares: (0,0)-(10,10) closed, (20,-5)-(30,5) left open
		List<float[]> path = List.of(i(MPath.MOVE_TO, 0, 0), i(MPath.LINE_TO, 10, 0), i(MPath.LINE_TO, 10, 10),
				i(MPath.LINE_TO, 0, 10), i(MPath.CLOSE),
				i(MPath.MOVE_TO, 20, -5), i(MPath.LINE_TO, 30, -5), i(MPath.LINE_TO, 30, 5), i(MPath.LINE_TO, 20, 5));
		assertTrue(MathUtil.pathHit(path, 5, 5));
		// (25,0) counts as inside even though the second square has no CLOSE.
		assertTrue(MathUtil.pathHit(path, 25, 0));
		// Both misses lie in the gap between the squares, x from 10 to 20, inside neither subpath.
		assertFalse(MathUtil.pathHit(path, 15, -4.5f));
		assertFalse(MathUtil.pathHit(path, 15, 5));
	}
}
