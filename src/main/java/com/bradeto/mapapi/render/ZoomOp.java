/*
 * Animates a zoom by zoomFactor around (cx, cy) over 3 seconds. Each step sets a dynamic zoom that
 * grows linearly from 1; at factor 3, 1500 ms in gives 1 + 2*1500/3000 = 2. When the end time is
 * reached the last partial step is applied and doTileSave is called. The following execute clears
 * the dynamic zoom, commits the real zoom and calls doTileCopy, so finishing takes two calls after
 * the end time.
 */
package com.bradeto.mapapi.render;

public class ZoomOp extends AnimationOp{

    private final static long DURATION_MSEC = 3000;
    private final static long MIN_STEP_MSEC = 1;
    private MapViewRegion viewRegion;
    private boolean isCompleted = false;
    private boolean almostCompleted = false;
    private long startTime;
    private long endTime;
    private long prevTime;
    private float zoomFactor;
    private float centerX;
    private float centerY;

    public ZoomOp( float dzoom, float cx, float cy, MapViewRegion region ) {
        zoomFactor = dzoom;
        centerX = cx;
        centerY = cy;
        this.viewRegion = region;
        startTime = System.currentTimeMillis();
        endTime = startTime + DURATION_MSEC;
        prevTime = startTime;
    }

    public int getStepTimeMsec() {
        return 10;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    public void execute(MapRenderer renderer) {
        if( almostCompleted ) {
            isCompleted = true;
            viewRegion.clearDynamicZoom();
            viewRegion.zoom( zoomFactor, centerX, centerY );
            doTileCopy();
        }
        else {
            long activeTime = System.currentTimeMillis();
            if (activeTime >= endTime) {
                activeTime = endTime;
                almostCompleted = true;
                doTileSave();
            }
            int accumulatedTime = (int) (activeTime - startTime);
            int deltaT = (int) (activeTime - prevTime);
            if (deltaT >= MIN_STEP_MSEC) {
                prevTime = activeTime;
                // accumulatedTime is clamped at the end time, so the last dynamic step is exactly
                // zoomFactor.
                float partialZoom = 1 + ((zoomFactor - 1) * accumulatedTime) / DURATION_MSEC;
                viewRegion.setDynamicZoom(partialZoom, centerX, centerY);
            }
        }
    }

}
