/*
 * Wraps an Android MotionEvent so callers read its action, pointer count and per-pointer
 * coordinates through one type. Each getter forwards directly to the event stored by wrap.
 */
package com.bradeto.mapapi.render;

import android.view.MotionEvent;

/**
 * Passes each call on to the wrapped MotionEvent.
 */
public class WrapMotionEvent {

    protected MotionEvent event;

    /**
     * Protected, so instances come only from wrap or from a subclass.
     */
    protected WrapMotionEvent(MotionEvent event) {
        this.event = event;
    }

    public static WrapMotionEvent wrap(MotionEvent event) {
        return new WrapMotionEvent(event);
    }

    public int getAction() {
        return event.getAction();
    }

    public int getPointerCount() {
        return event.getPointerCount();
    }

    public float getX(int pointerIndex) {
        return event.getX(pointerIndex);
    }

    public float getY(int pointerIndex) {
        return event.getY(pointerIndex);
    }
}
