package com.garbero.android.instrumentations;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;

import com.garbero.android.util.Common;
import com.garbero.android.util.Files;
import com.garbero.android.util.LibLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An instrumentation class that is able to take screenshots.
 * 
 */
public class ScreenshotInstrumentation extends BaseInstrumentation {

    private static final String TAG = ScreenshotInstrumentation.class.getSimpleName();

    private static final String SCREENSHOT_FILENAME_PREFIX = "garbero_screen_";
    private static final String SCREENSHOT_FILENAME_EXTENSION = ".png";

    private WindowManager windowManager;
    private boolean screenshotCacheEnabled = false;
    private Bitmap screenshotCache = null;
    private Map<GLSurfaceView, GLSurfaceViewWrapper> glWrappers = new HashMap<GLSurfaceView, GLSurfaceViewWrapper>();

    private Paint borderPaint = new Paint();
    private Paint watermarkPaint;

    public ScreenshotInstrumentation() {
        // A half-transparent black, 1 px outline around the placeholder.
        borderPaint.setARGB(0x80, 0x00, 0x00, 0x00);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1);

        watermarkPaint = new Paint();
        watermarkPaint.setTextAlign(Paint.Align.CENTER);
        watermarkPaint.setLinearText(true);
        // Half-transparent dark grey text, 24 px, centred on the x coordinate given to drawText.
        watermarkPaint.setARGB(0x80, 0x40, 0x40, 0x40);
        watermarkPaint.setTypeface(Typeface.MONOSPACE);
        watermarkPaint.setTextSize(24);
    }

    /**
     * Prepares the screenshot cache using the default display's height and
     * width. If this method fails, the current implementation will simply
     * return false.
     * 
     * @return Whether the screenshot cache could be allocated.
     */
    private boolean allocateScreenshotCache() {
        LibLog.v(TAG, "Preparing cache for screenshots");
        try {
            Display disp = windowManager.getDefaultDisplay();
            // Note: bitmap in 16 bit format, which takes up less memory
            screenshotCache = Bitmap.createBitmap(disp.getWidth(), disp.getHeight(), Config.RGB_565);
            LibLog.d(TAG, "Prepared cache for screenshots (width=" + disp.getWidth() + " height=" + disp.getHeight()
                    + ")");
            return true;
        } catch (OutOfMemoryError e) {
            LibLog.w(TAG, "Failed to allocate screenshot cache -- out of memory");
            return false;
        }
    }

    @Override
    public void onCreate(Bundle arguments) {
        super.onCreate(arguments);
        // Must be set before any screenshot or cache allocation, since both read the display from
        // it.
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Enables or disables the screenshot cache feature.
     * 
     * A screenshot cache is a bitmap kept in memory for taking screenshots.
     * If the cache cannot be allocated, the feature stays disabled.
     */
    public void setScreenshotCacheEnabled(boolean enabled) {
        if (enabled != screenshotCacheEnabled) {
            if (enabled) {
                // The flag is replaced by the allocation result. A failed allocation leaves the
                // feature disabled, and the wrappers are told false.
                enabled = allocateScreenshotCache();
            } else {
                // Releases the bitmap memory at once. takeScreenshot still allocates a new cache
                // on demand when it finds none.
                screenshotCache.recycle();
                screenshotCache = null;
            }
            // Every current wrapper gets the final state, including a disable caused by a failed
            // allocation.
            for (GLSurfaceViewWrapper glWrapper : glWrappers.values()) {
                glWrapper.setScreenshotCacheEnabled(enabled);
            }
        }
        screenshotCacheEnabled = enabled;
    }

    /**
     * @return Whether a screenshot cache is enabled.
     * @see #setScreenshotCacheEnabled(boolean)
     */
    public boolean isScreenshotCacheEnabled() {
        return screenshotCacheEnabled;
    }

    @Override
    public void callActivityOnResume(Activity activity) {
        super.callActivityOnResume(activity);
        // Runs after super, which records the current activity that getScreenView reads. When a
        // library activity resumes, the wrappers are built for the remembered application
        // activity.
        prepareGLWrappers();
    }

    /**
     * Scans all GLSurfaceViews within the current activity and sets them up
     * accordingly.
     * 
     * @see #prepareGLSurfaceViewWrapper(GLSurfaceView)
     */
    private void prepareGLWrappers() {
        // Wrappers of the previous activity are dropped before the new hierarchy is scanned.
        glWrappers.clear();

        List<View> glSurfaceViews = com.garbero.android.util.System.findViewsByClass(getScreenView(),
                GLSurfaceView.class);
        for (View view : glSurfaceViews) {
            GLSurfaceView glSurfaceView = (GLSurfaceView) view;
            prepareGLSurfaceViewWrapper(glSurfaceView);
        }
    }

    /**
     * Sets up the given GLSurfaceView for further screenshot support.
     * 
     * The wrapper is installed on the next layout pass. If no layout pass has
     * been requested yet, this method requests one.
     * 
     * @param glSurfaceView
     *            GLSurfaceView to set up.
     */
    private void prepareGLSurfaceViewWrapper(final GLSurfaceView glSurfaceView) {
        ViewTreeObserver vto = glSurfaceView.getViewTreeObserver();
        // The wrapper can only be installed once a layout pass has happened, so the work is
        // deferred to the listener.
        vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                LibLog.v(TAG, "Layout pass -- preparing cache for OpenGL screenshots (GLSurfaceView id="
                        + glSurfaceView.getId() + ")");
                GLSurfaceViewWrapper wrapper = new GLSurfaceViewWrapper(glSurfaceView);
                glSurfaceView.setGLWrapper(wrapper);
                glWrappers.put(glSurfaceView, wrapper);
                // Removes the listener after its first call, so each preparation installs exactly
                // one wrapper per view.
                glSurfaceView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        // Ensures a layout pass is coming, or the listener might never fire and the view would get
        // only placeholders.
        if (!glSurfaceView.isLayoutRequested()) {
            glSurfaceView.requestLayout();
        }
        LibLog.v(TAG, "Waiting for layout pass to prepare cache for OpenGL screenshots...");
    }

    @Override
    public void callActivityOnPause(Activity activity) {
        // Done before the activity's own onPause, so the views stop using the wrappers and the map
        // no longer holds views of a paused activity.
        removeGLWrappers();
        super.callActivityOnPause(activity);
    }

    private void removeGLWrappers() {
        for (GLSurfaceView view : glWrappers.keySet()) {
            view.setGLWrapper(null);
        }
        glWrappers.clear();
    }

    /**
     * Gets the top-most view of the current screen.
     * 
     * The view is obtained as the root view of the current activity's window
     * decor view.
     * 
     * @return Root view for the current activity's window, or null, if the root
     *         view could not be found.
     */
    private View getScreenView() {
        Activity currActivity = currentActivity.get();
        if (currActivity == null) {
            LibLog.d(TAG, "No activity found when trying to obtain current screen view");
            return null;
        }
        View view = currActivity.getWindow().getDecorView();
        if (view == null) {
            LibLog.i(TAG, "Current activity has no content view");
            return null;
        }
        // The canvas is filled from this view at the origin, which is why screen coordinates are
        // used as canvas coordinates later.
        return view.getRootView();
    }

    private File saveBitmap(Bitmap bmp, String filename) {
        if (bmp == null) {
            throw new IllegalArgumentException("Bitmap must not be null");
        }
        if (filename == null || filename.length() == 0) {
            throw new IllegalArgumentException("Filename must not be null or empty");
        }

        // Matches the file openFileOutput writes to: the target application's files directory.
        File file = new File(getTargetContext().getFilesDir(), filename);
        try {
            // MODE_PRIVATE replaces any existing file of the same name.
            FileOutputStream fos = getTargetContext().openFileOutput(filename, Context.MODE_PRIVATE);
            // PNG is lossless, so the quality value 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            // Any write failure is reported as a null file, which takeScreenshot turns into a null
            // path.
            file = null;
        } catch (IOException e) {
            file = null;
        }
        return file;
    }

    /**
     * Takes a screenshot of the current display.
     * 
     * The root view of the current screen is drawn into a bitmap, and the
     * content of all visible GLSurfaceViews is overlaid at their positions (or
     * a placeholder, if the OpenGL content could not be read). The result is
     * saved as a PNG file.
     * 
     * @return The screenshot path, or null if no screenshot was saved.
     */
    public String takeScreenshot() {
        String path = null;

        View view = getScreenView();
        if (view == null) {
            LibLog.w(TAG, "Could not take screenshot -- unable to get root view of the screen");
        } else {
            Display display = windowManager.getDefaultDisplay();
            // The cache is used whether or not the cache feature is enabled. It is rebuilt
            // whenever its size differs from the display, for example 480x800 turning into
            // 800x480.
            if (screenshotCache == null || screenshotCache.getWidth() != display.getWidth()
                    || screenshotCache.getHeight() != display.getHeight()) {
                // This may happen if the device's screen was flipped, size or
                // orientation changed somehow
                LibLog.v(TAG, "Reallocating screenshot cache due to orientation change");
                if (screenshotCache != null) {
                    screenshotCache.recycle();
                }
                screenshotCache = Bitmap.createBitmap(display.getWidth(), display.getHeight(), Config.RGB_565);
            }
            LibLog.v(TAG, "Drawing screen view...");
            // The same bitmap is reused and overwritten on every call.
            Bitmap screen = screenshotCache;
            Canvas canvas = new Canvas(screen);
            view.draw(canvas);
            LibLog.d(TAG, "Screen view drawn");

            LibLog.v(TAG, "Proceeding to include OpenGL content...");
            // Must come after view.draw, so the OpenGL content is painted over what the view
            // hierarchy drew in that area.
            drawGLViews(view, canvas);

            // A random name keeps each screenshot from replacing the previous one.
            String screenFilename = Files.getRandomName(SCREENSHOT_FILENAME_PREFIX, SCREENSHOT_FILENAME_EXTENSION);
            File screenFile = saveBitmap(screen, screenFilename);
            if (screenFile != null) {
                path = screenFile.toString();
            }
        }

        return path;
    }

    private void drawGLViews(View rootView, Canvas canvas) {
        if (rootView == null) {
            throw new IllegalArgumentException("Root view must not be null");
        }
        if (canvas == null) {
            throw new IllegalArgumentException("Canvas must not be null");
        }
        /*
         * The view hierarchy is scanned for GLSurfaceViews, which are used for
         * OpenGL rendering. The content of every *visible* GLSurfaceView is
         * overlaid at its position on the canvas.
         */
        List<View> glSurfaceViews = com.garbero.android.util.System.findViewsByClass(rootView,
                GLSurfaceView.class);
        LibLog.d(TAG, "Found " + glSurfaceViews.size() + " GLSurfaceView(s)");
        for (View view : glSurfaceViews) {
            // Both INVISIBLE and GONE views are skipped.
            if (view.getVisibility() != View.VISIBLE) {
                // Ignore invisible objects
                continue;
            }
            GLSurfaceView glView = (GLSurfaceView) view;
            drawGLView(glView, canvas);
        }
    }

    /**
     * Draws OpenGL content of the given GLSurfaceView.
     * 
     * @param glView
     *            GLSurfaceView.
     * @param canvas
     *            Canvas on which we will be attempting to draw.
     */
    private void drawGLView(GLSurfaceView glView, Canvas canvas) {
        int[] pos = new int[2];
        // Screen coordinates match canvas coordinates because the canvas covers the whole display.
        // A 480x300 view at (0, 100) gives Rect(0, 100, 480, 400).
        glView.getLocationOnScreen(pos);
        int left = pos[0];
        int top = pos[1];
        Rect glViewRect = new Rect(left, top, left + glView.getWidth(), top + glView.getHeight());
        LibLog.v(TAG, "Attempting to overlay actual OpenGL content...");
        boolean glCaptured = overlayGLSurfaceContent(glView, glViewRect, canvas);
        if (!glCaptured) {
            // Fall back to a placeholder when the OpenGL content could not be
            // read
            overlayGLWatermark(canvas, glViewRect);
        }
    }

    /**
     * Draws a simple GL placeholder over the area of the given GLSurfaceView:
     * a border with the centered text "OpenGL".
     * 
     * @param canvas
     *            Canvas on which the watermark will be drawn.
     * @param glViewRect
     *            Location of the GLSurfaceView for which the watermark is drawn.
     */
    private void overlayGLWatermark(Canvas canvas, Rect glViewRect) {
        LibLog.w(TAG, "Unable to overlay OpenGL content; using placeholder instead");
        Rect textRect = new Rect(glViewRect);
        // Shrinks each side by 4 px, so 480x300 becomes 472x292 and the border stays inside the
        // view's area.
        textRect.inset(4, 4);
        canvas.drawRect(textRect, borderPaint);
        // The y value is the text baseline, so the text sits just above the vertical centre.
        canvas.drawText("OpenGL", textRect.left + textRect.width() / 2, textRect.top + textRect.height() / 2,
                watermarkPaint);
    }

    /**
     * Overlays GLSurfaceView's content over the selected area of the provided
     * canvas.
     * 
     * This method can be used to overlay OpenGL content over the screen canvas
     * acquired by View.draw(canvas)
     * 
     * @param glView
     *            Source GLSurfaceView.
     * @param glViewRect
     *            Target area which will be overlayed with OpenGL content.
     * @param canvas
     *            Screen canvas on which the content will be drawn.
     * @return Whether the OpenGL surface content has been overlayed.
     */
    private boolean overlayGLSurfaceContent(GLSurfaceView glView, final Rect glViewRect, final Canvas canvas) {
        if (glView == null) {
            throw new IllegalArgumentException("GLSurfaceView must not be null");
        }
        if (glViewRect == null) {
            throw new IllegalArgumentException("Rect must not be null");
        }
        if (canvas == null) {
            throw new IllegalArgumentException("Canvas must not be null");
        }

        // A view gets no wrapper until its layout pass has run, or if the scan did not find it.
        // Such views fall back to the placeholder.
        final GLSurfaceViewWrapper wrapper = glWrappers.get(glView);
        if (wrapper == null) {
            LibLog.d(TAG, "No GLSurfaceViewWrapper found for this GLSurfaceView");
            return false;
        }

        LibLog.v(TAG, "Waiting for GL rendering pass...");
        /*
         * Pausing and resuming the view forces a new rendering pass before the
         * pixels are read on the rendering thread.
         */
        glView.onPause();
        glView.onResume();

        // The GL thread draws onto the canvas, so the caller waits here before the bitmap is
        // saved.
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicBoolean screenshotTaken = new AtomicBoolean();
        // Runs on the view's rendering thread, where its GL context is current.
        glView.queueEvent(new Runnable() {

            @Override
            public void run() {
                LibLog.d(TAG, "Frame rendered; attempting to read pixels...");
                Bitmap pixels = wrapper.savePixels();
                if (pixels != null) {
                    LibLog.v(TAG, "OpenGL pixels read successfully");
                    /*
                     * The read pixels are scaled onto the GLSurfaceView's area
                     * of the canvas.
                     */
                    canvas.drawBitmap(pixels, new Rect(0, 0, pixels.getWidth(), pixels.getHeight()), glViewRect, null);
                    screenshotTaken.set(true);
                } else {
                    LibLog.i(TAG, "Could not read OpenGL pixels");
                    screenshotTaken.set(false);
                }
                // Releases the waiting caller whether or not pixels were read.
                latch.countDown();
            }

        });

        Common.waitOnLatch(latch);
        // The value is read only after the wait, so it reflects what the rendering thread set.
        return screenshotTaken.get();
    }

}
