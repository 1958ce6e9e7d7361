/*
 * Animates a pan of (dx, dy) over 150 ms. A per-millisecond velocity is fixed at construction, and
 * each execute pans by velocity times the time since the last applied step. The final step is
 * clamped to the end time, so the steps add up to the whole offset; for dx = 300, vx is 2 px/ms
 * and a 16 ms step pans 32 px.
 */
package com.bradeto.mapapi.render;

public class PanOp extends AnimationOp{

    private final static long DURATION_MSEC = 150;
    private final static long MIN_STEP_MSEC = 1;
    MapViewRegion viewRegion;
    private boolean isCompleted = false;
    private long endTime;
    private long prevTime;
    private float vx;
    private float vy;

    public PanOp(float dx, float dy, MapViewRegion region ) {
        vx = dx / DURATION_MSEC;
        vy = dy / DURATION_MSEC;
        this.viewRegion = region;
        prevTime = System.currentTimeMillis();
        endTime = prevTime + DURATION_MSEC;
    }

    public int getStepTimeMsec() {
        return 0;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    public void execute(MapRenderer renderer) {
        long activeTime = System.currentTimeMillis();
        if( activeTime >= endTime ) {
            activeTime = endTime;
            isCompleted = true;
        }
        int deltaT = (int) (activeTime - prevTime);
        // Steps shorter than 1 ms are skipped without advancing prevTime, so their time is folded
        // into the next step.
        if( deltaT >= MIN_STEP_MSEC ) {
            prevTime = activeTime;
            float dx = vx * deltaT;
            float dy = vy * deltaT;
            viewRegion.pan(dx,dy);
        }
    }

}
