/*
 * Hosts the map on a SurfaceView and turns touch gestures into view-region changes. init must run
 * before the surface callbacks or any touch, because they use the manager, region and renderer it
 * stores. Surface creation starts the renderer and registers the view with the manager, and
 * destruction undoes both. A size change goes to the region and the renderer before a redraw.
 * onTouch keeps gesture state in fields across events: one or more fingers pan the region, two
 * fingers drive a live dynamic zoom that is committed when the pinch ends, and a short, tight
 * gesture is reported to the renderer as a click.
 */
package com.bradeto.mapapi.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.bradeto.mapapi.BradetoManager;

public class BradetoMapView extends SurfaceView  implements SurfaceHolder.Callback , View.OnTouchListener {

    private BradetoManager bradetoManager;
    private MapViewRegion viewRegion;
    private MapRenderer mapRenderer;


    /**
     * Static and overwritten by each constructed view with the display density; at density 2.0 the
     * click thresholds below become 10 px of movement and 14 px of finger separation.
     */
    public static float DENSITY_SCALE = 1;

    private static final float INVALID_SCALE = 0;
    private static final int MAX_MOVE_FOR_CLICK_160DPI = 5;
    /**
     * Holds the 160 dpi value until a view's constructor rescales it.
     */
    private static int MAX_MOVE_FOR_CLICK_PIX = MAX_MOVE_FOR_CLICK_160DPI;

    private static final int MAX_SEPERATION_FOR_CLICK_160DPI = 7;
    private static int MAX_SEPERATION_FOR_CLICK_PIX = MAX_SEPERATION_FOR_CLICK_160DPI;


    /**
     * Writes a static on MapRenderer, so it affects every renderer rather than just this view.
     */
    public static void setTileMultiplier(float multiplier) {
        MapRenderer.TILE_MULTIPLIER = multiplier;
    }
    public static void setColorFormat( Bitmap.Config format ) {
        MapTile.setColorFormat(format);
    }



    public BradetoMapView(Context context, AttributeSet attribs) {
        super(context,attribs);
        DENSITY_SCALE = context.getResources().getDisplayMetrics().density;
        // The cast truncates, so density 1.5 gives 7.5 and then 7 px.
        MAX_MOVE_FOR_CLICK_PIX = (int)(DENSITY_SCALE * MAX_MOVE_FOR_CLICK_160DPI);
        MAX_SEPERATION_FOR_CLICK_PIX = (int)(DENSITY_SCALE * MAX_SEPERATION_FOR_CLICK_160DPI);
    }


    /**
     * Fields are set before the touch listener and surface callback are registered, because those
     * handlers dereference them.
     */
    public void init(BradetoManager manager) {
        this.bradetoManager = manager;
        this.viewRegion = manager.getViewRegion();
        mapRenderer = new MapRenderer(manager,this);
				setOnTouchListener( this );
        getHolder().addCallback(this);
    }

    public void redrawMap() {
        mapRenderer.redrawMap();
    }

    public void setAnimationOp(AnimationOp op) {
        mapRenderer.setAnimationOp(op);
    }

    public void setMapClickedListener(MapClickedListener listener) {
        mapRenderer.setMapClickedListener(listener);
    }

    /**
     * Both the region and the renderer get the new size before the redraw, so that redraw uses it.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        viewRegion.viewSurfaceChanged(width, height);
        mapRenderer.viewSurfaceChanged(width, height);
        redrawMap();
    }

    public void surfaceCreated(SurfaceHolder holder) {
        mapRenderer.start();
        // The manager holds this view only while the surface exists, and the reference is cleared
        // before the renderer stops.
        bradetoManager.setMapView(this);
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        bradetoManager.setMapView(null);
        mapRenderer.stop();
    }


    // -----------------------------    Touch Controls

    float prevX = 0;
    float prevY = 0;
    float startX = 0;
    float startY = 0;
    /**
     * INVALID_SCALE (0) means no baseline finger distance is known yet, and for prevZoomFactor it
     * means no zoom frame has been applied.
     */
    float initialScale = INVALID_SCALE;
    boolean panActive = false;
    float prevZoomFactor = INVALID_SCALE;
    boolean zoomActive = false;
    boolean maybeClick = false;

    public boolean onTouch( View v, android.view.MotionEvent rawEvent ) {

        WrapMotionEvent event = WrapMotionEvent.wrap(rawEvent);

        int eventActionCode = event.getAction();

        // The low byte is the action and bits 8 to 15 are the pointer index, so 0x0106 decodes to
        // action 6 (ACTION_POINTER_UP) with pointer index 1.
        int action = eventActionCode & 0x00FF;
        int actionPointerIndex = ( eventActionCode & 0xFF00) >> 8;

        int pointerCount = event.getPointerCount();

        float averageX = 0;
        float averageY = 0;
        for( int i= 0; i < pointerCount; i++ ) {
            averageX += event.getX(i);
            averageY += event.getY(i);
        }
        // Every branch works on the centroid of all fingers, for example (100,200) and (300,400)
        // average to (200,300).
        averageX = averageX / pointerCount;
        averageY = averageY / pointerCount;
        
        float scale = INVALID_SCALE;
        // Finger distance is measured only with exactly two fingers; otherwise scale stays 0. Any
        // two-finger event with the fingers more than the separation threshold apart rules out a
        // click, while a 3 by 4 offset gives 5 and keeps it.
        if( pointerCount == 2 ) {
            scale = getScale( event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
            if( scale > MAX_SEPERATION_FOR_CLICK_PIX )
                maybeClick = false;
        }

        switch( action ) {
            case MotionEvent.ACTION_DOWN:
                panActive = true;
                maybeClick = true;
                prevX = averageX;
                prevY = averageY;
                startX = averageX;
                startY = averageY;
                break;

            // The count still includes the finger being lifted. With 2, one finger remains and the
            // zoom ends; with 3, two remain and a zoom starts with scale 0, so the next move
            // supplies the baseline distance.
            case MotionEvent.ACTION_POINTER_UP:
                if( pointerCount == 2 ) {
                    if( zoomActive ) {
                        stopZoom();
                    }
                }
                else if( pointerCount == 3 ) {
                    if( !zoomActive ) {
                        startZoom(0,averageX,averageY);
                    }
                }
                // drop the lifted pointer from the average
                if( pointerCount > 1 ) {
                    // Removes the lifted finger from the centroid so prevX/prevY track the
                    // remaining fingers and the next move does not jump; two fingers averaging
                    // x=200 with the lifted one at 300 give (400-300)/1 = 100.
                    averageX = (pointerCount * averageX - event.getX(actionPointerIndex)) / (pointerCount-1);
                    averageY = (pointerCount * averageY - event.getY(actionPointerIndex)) / (pointerCount-1);
                }
                break;

            case MotionEvent.ACTION_UP:
                if( zoomActive ) {
                    stopZoom();
                }
                panActive = false;
                // The click is reported at the centroid where the last finger lifted, and only if
                // no movement or spread cleared maybeClick.
                if( maybeClick ) {
                    mapRenderer.surfaceClicked(averageX,averageY);
                    maybeClick = false;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                if( zoomActive ) {
                    stopZoom();
                }
                panActive = false;
                maybeClick = false;
                break;

            case MotionEvent.ACTION_OUTSIDE:
                if( zoomActive ) {
                    stopZoom();
                }
                panActive = false;
                maybeClick = false;
                break;

            // The count includes the new finger. A second finger starts a zoom with the current
            // separation as baseline, and a third finger ends any zoom.
            case MotionEvent.ACTION_POINTER_DOWN:
                if( pointerCount == 2 ) {
                    startZoom( scale, averageX, averageY);
                }
                else if( zoomActive ) {
                    stopZoom();
                }
                prevX = averageX;
                prevY = averageY;
                break;

            case MotionEvent.ACTION_MOVE:
                if( panActive ) {
                    // Pans by the previous centroid minus the current one. The click is cancelled
                    // once the centroid drifts more than MAX_MOVE_FOR_CLICK_PIX from the start on
                    // either axis.
                    viewRegion.pan( prevX - averageX, prevY - averageY);
                    if( Math.abs( startX - averageX ) > MAX_MOVE_FOR_CLICK_PIX || Math.abs( startY - averageY ) > MAX_MOVE_FOR_CLICK_PIX )
                        maybeClick = false;
                }
                if( zoomActive ) {
                    doZoom(scale,averageX,averageY);
                }
                break;
        }

        // Runs after every action, including ones the switch ignores, so the next event's delta is
        // always measured from this one.
        prevX = averageX;
        prevY = averageY;
        // Returning true consumes the event, so the view keeps receiving the rest of the gesture.
        return true;
    }

    private float getScale( float x, float y ) {
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * prevZoomFactor is reset so a pinch that never moves commits no zoom in stopZoom.
     */
    private void startZoom( float scale, float x, float y ) {
        initialScale = scale;
        mapRenderer.doDynamicSave(true);
        zoomActive = true;
        prevZoomFactor = INVALID_SCALE;
    }

    /**
     * The first call after a baseline-less start only records the distance. Later calls apply
     * distance / baseline, so going from 150 px to 300 px gives a dynamic zoom of 2.
     */
    private void doZoom( float scale, float centerX, float centerY ) {
        if( zoomActive ) {
            if( initialScale == INVALID_SCALE )
                initialScale = scale;
            else {
                float zoomFactor = scale / initialScale;
                viewRegion.setDynamicZoom(zoomFactor, centerX, centerY);
                prevZoomFactor = zoomFactor;
            }
        }
    }

    /**
     * Ends dynamic saving, and if at least one zoom frame was shown, clears the live zoom, enables
     * the tile copy and commits the last factor around the previous centroid. A pinch that never
     * moved commits nothing.
     */
    private void stopZoom() {
        if( zoomActive ) {
            mapRenderer.doDynamicSave(false);
            if( prevZoomFactor != INVALID_SCALE ) {
                viewRegion.clearDynamicZoom();
                mapRenderer.doDynamicTileCopy(true);
                viewRegion.zoom(prevZoomFactor, prevX, prevY);
            }
            zoomActive = false;
        }
    }
}
