/*
 * Captures the screen either from a native helper process over a local socket or, as a fallback,
 * through the instrumentation object held by Garbero. takeScreenshot first checks that a process
 * with the helper's name is running and then asks it for a raw frame. The pixels become a Bitmap,
 * rotated against the screen rotation and saved as a PNG in the app's private files directory, and
 * the file path is returned. A missing helper or a failed socket exchange drops to the fallback,
 * but a failure while saving returns null.
 */
package com.garbero.android.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.garbero.android.Garbero;
import com.garbero.android.device.conditions.ScreenCondition;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

public final class Screenshots {

    private static final String NATIVE_PROCESS_NAME = "asl-native";

    private static final String TAG = Screenshots.class.getSimpleName();

    private static final int NATIVE_PORT = 42380;

    private static final int NATIVE_CONNECT_TIMEOUT = 1000;

    private static final int SCREENSHOT_BUFFER_SIZE = 8 * 1024;

    private Screenshots() {}

    /**
     * Matches by substring, so any running process whose name contains asl-native counts. A
     * SecurityException from the process listing is logged and treated as not running.
     */
    public static boolean isNativeScreenshotServiceRunning(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            try {
                List<ActivityManager.RunningAppProcessInfo> ps = am.getRunningAppProcesses();
                if (ps != null) {
                    for (ActivityManager.RunningAppProcessInfo rapi : ps) {
                        if (rapi.processName.contains(Screenshots.NATIVE_PROCESS_NAME)) { return true; }
                    }
                }
            } catch (SecurityException e) {
                LibLog.w(Screenshots.TAG, "Could not check whether native screenshot service is running");
            }
        }
        return false;
    }

    static String saveScreenshot(Context context, Screenshot ss) {
        if (ss == null || !ss.isValid()) { return null; }
        // A 16-bit frame is read as RGB_565 and any other depth as ARGB_8888, so the pixel buffer
        // is interpreted in that layout.
        Bitmap.Config config = ss.bpp == 16 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
        Bitmap bmp = Bitmap.createBitmap(ss.width, ss.height, config);
        bmp.copyPixelsFromBuffer(ss.pixels);
        ScreenCondition sc = new ScreenCondition(context);
        int rot = sc.getScreenRotation();
        if (rot != 0) {
            Matrix m = new Matrix();
            // Rotates by the negative of the screen rotation. With 90, the new bitmap swaps width
            // and height.
            m.postRotate(-rot);
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
        }
        try {
            String screenFilename = Files.getRandomName("native_screen_", ".png");
            File outFile = new File(context.getFilesDir(), screenFilename);
            // openFileOutput writes into getFilesDir(), so outFile names the same file that is
            // written here.
            FileOutputStream fos = context.openFileOutput(screenFilename, Context.MODE_PRIVATE);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            bmp.recycle();
            LibLog.d(Screenshots.TAG, "Screenshot saved at: " + outFile.toString());
            return outFile.toString();
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Sends the ASCII command SCREEN to the helper's local port and reads the header up to a zero
     * byte. It then reads width*height*bpp/8 pixel bytes; for example, 480 x 800 at 16 bpp is
     * 768000 bytes. A header with fewer than three fields or an I/O error gives null, and the
     * socket is closed in every case.
     */
    static Screenshot retrieveRawScreenshot() {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress("localhost", NATIVE_PORT), NATIVE_CONNECT_TIMEOUT);
            OutputStream output = socket.getOutputStream();
            output.write("SCREEN".getBytes("ASCII"));
            InputStream input = socket.getInputStream();
            // Header is "width height bpp", terminated by a zero byte
            StringBuilder builder = new StringBuilder();
            int c = 0;
            while ((c = input.read()) != -1 && c != 0) {
                builder.append((char) c);
            }
            String[] screenData = builder.toString().split(" ");
            if (screenData.length >= 3) {
                Screenshot ss = new Screenshot();
                ss.width = Integer.parseInt(screenData[0]);
                ss.height = Integer.parseInt(screenData[1]);
                ss.bpp = Integer.parseInt(screenData[2]);
                ByteBuffer bytes = ByteBuffer.allocate(ss.width * ss.height * ss.bpp / 8);
                BufferedInputStream buffered = new BufferedInputStream(input, SCREENSHOT_BUFFER_SIZE);
                Files.read(buffered, bytes.array());
                bytes.position(0);
                ss.pixels = bytes;
                return ss;
            }
        } catch (IOException e) {
        } finally {
            try { socket.close(); } catch (IOException e) {}
        }
        return null;
    }

    public static String takeScreenshot(Context context) {
        if (context == null) { throw new IllegalArgumentException("Context must not be null"); }
        if (isNativeScreenshotServiceRunning(context)) {
            Screenshot ss = retrieveRawScreenshot();
            if (ss != null) { return saveScreenshot(context, ss); }
        }
        return Garbero.getInstrumentation() != null ? Garbero.getInstrumentation().takeScreenshot() : null;
    }

    /**
     * Holds one raw frame. retrieveRawScreenshot sets pixels to position 0 so copyPixelsFromBuffer
     * reads from the start.
     */
    private static class Screenshot {

        public int bpp;

        public int height;

        public Buffer pixels;

        public int width;

        /**
         * Rejects frames with no pixel data or a non-positive width or height. bpp is not checked
         * here.
         */
        public boolean isValid() {
            return pixels != null && pixels.capacity() != 0 && pixels.limit() != 0 && width > 0 && height > 0;
        }
    }
}
