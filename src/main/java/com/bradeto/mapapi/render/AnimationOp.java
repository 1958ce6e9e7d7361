/*
 * Base for stepwise animations that MapRenderer runs once per frame until they complete. The tile
 * helpers only set renderer flags and need setMapRenderer to have been called first.
 */
package com.bradeto.mapapi.render;

public abstract class AnimationOp {
	protected void doTileSave() {
		mapRenderer.doDynamicSave(true);
	}
	protected void doTileCopy() {
		mapRenderer.doDynamicTileCopy(true);
		mapRenderer.doDynamicSave(false);
	}
	
	public abstract boolean isCompleted();
	public abstract int getStepTimeMsec();
	public abstract void execute(MapRenderer mapRenderer);

	void setMapRenderer( MapRenderer mapRenderer ) {
		this.mapRenderer = mapRenderer;
	}
	private MapRenderer mapRenderer;
}
