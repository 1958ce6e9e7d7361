/*
 * Provides static helpers that read streams and files as lines, text, bytes or colon-separated
 * key/value maps, copy streams and files, and split file names at the last dot. Bytes flow from
 * readAll through readAllBytes to copyStream, and readMap parses what readLines returns. Read
 * failures come back as null rather than an exception, while null arguments are rejected with
 * IllegalArgumentException, so callers must check results for null.
 */
package com.garbero.android.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Files {

    private Files() {}

    /**
     * Decodes with the platform default charset through a 1024-char buffer and collects each line
     * without its terminator. An empty stream gives an empty array and a read error gives null.
     * Closing the reader in finally also closes the caller's stream.
     */
    public static String[] readLines(InputStream stream) {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new DataInputStream(stream)), 1024);
            List<String> lines = new ArrayList<String>();
            String line = null;
            while (null != (line = br.readLine())) {
                lines.add(line);
            }
            return lines.toArray(new String[lines.size()]);
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (null != br) {
                    br.close();
                }
            } catch (IOException e2) {}
        }
    }

    /**
     * Returns null when the file cannot be opened. The stream opened here is closed by the stream
     * overload.
     */
    public static String[] readLines(File file) {
        if (null == file) {
            throw new IllegalArgumentException("File must not be null.");
        }
        try {
            return readLines(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Reads the whole file as text in the platform default charset, keeping line terminators. An
     * empty file gives an empty string and a read error gives null.
     */
    public static String readFile(File file) {
        if (null == file) {
            throw new IllegalArgumentException("File must not be null.");
        }
        BufferedReader br = null;
        StringBuilder contents = new StringBuilder();
        try {
            char[] buffer = new char[1024];
            br = new BufferedReader(new FileReader(file), buffer.length);
            int read = 0;
            while ((read = br.read(buffer)) >= 0)
                contents.append(String.valueOf(buffer, 0, read));
            return contents.toString();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (null != br) {
                    br.close();
                }
            } catch (IOException e2) {}
        }
    }

    /**
     * Fills target completely, looping because one read call may return fewer bytes than asked.
     * Returns false if the stream ends first, leaving the bytes already read in the array. An
     * empty array returns true without reading.
     */
    public static boolean read(InputStream is, byte[] target) throws IOException {
        if (is == null) {
            throw new IllegalArgumentException("Stream must not be null");
        }
        if (target == null) {
            throw new IllegalArgumentException("Target array must not be null");
        }
        int offset = 0;
        while (offset < target.length) {
            int n = is.read(target, offset, target.length - offset);
            if (n < 0) { return false; }
            offset += n;
        }
        return true;
    }

    public static String readAll(InputStream stream) {
        if (stream == null) {
            throw new IllegalArgumentException("Stream must not be null");
        }
        try {
            return new String(readAllBytes(stream));
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] readAllBytes(InputStream stream) throws IOException {
        if (stream == null) {
            throw new IllegalArgumentException("Strram must not be null");
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
        copyStream(stream, baos);
        return baos.toByteArray();
    }

    /**
     * Copies in 256-byte chunks until read reports -1 and closes neither stream, so the caller
     * still owns both.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        if (input == null) {
            throw new IllegalArgumentException("Input stream must not be null");
        }
        if (output == null) {
            throw new IllegalArgumentException("Output stream must not be null");
        }
        byte[] buf = new byte[256];
        int n;
        while ((n = input.read(buf)) >= 0) {
            output.write(buf, 0, n);
        }
    }

    /**
     * Keeps only lines that contain a colon, mapping the trimmed text before the first colon to
     * the trimmed text before the second. For example, "host : a:b" splits into "host ", " a" and
     * "b" and stores host -> a. A line such as "key:" splits into one piece and is skipped, and a
     * later duplicate key replaces an earlier one.
     */
    public static Map<String, String> readMap(InputStream stream) {
        Map<String, String> result = new HashMap<String, String>();
        String[] lines = readLines(stream);
        if (lines == null) {
            return null;
        }
        for (String line : lines) {
            String[] s = line.split(":");
            if (s.length >= 2) {
                for (int i = 0; i < s.length; ++i) {
                    s[i] = s[i].trim();
                }
                result.put(s[0], s[1]);
            }

        }
        return result;
    }

    public static Map<String, String> readMap(File file) {
        try {
            return readMap(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Returns the text from the last dot on, dot included, so "a.tar.gz" gives ".gz" and a name
     * without a dot gives an empty string.
     */
    public static String getExtension(String filename) {
        if (filename == null) { return null; }
        int dot = filename.lastIndexOf('.');
        return (dot == -1) ? "" : filename.substring(dot);
    }

    /**
     * Cuts at the same last dot as getExtension, so "a.tar.gz" gives "a.tar".
     */
    public static String getBaseName(String filename) {
        if (filename == null) { return null; }
        int dot = filename.lastIndexOf('.');
        return (dot == -1) ? filename : filename.substring(0, dot);
    }

    /**
     * Creates the target if it is missing and throws IOException if that is refused. Opening it
     * for output replaces any old content before src.size() bytes are transferred from position 0.
     */
    public static void copyFile(File in, File out) throws IOException {
        if (!out.exists()) {
            if (!out.createNewFile()) { throw new IOException(); }
        }
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(in);
            FileChannel src = fis.getChannel();
            fos = new FileOutputStream(out);
            FileChannel dst = fos.getChannel();
            dst.transferFrom(src, 0, src.size());
        } finally {
            if (fis != null) {
                fis.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * A null prefix or extension counts as empty, so ("shot_", ".png") gives shot_ followed by the
     * 32 hex digits of Strings.randomString and then .png.
     */
    public static String getRandomName(String prefix, String extension) {
        if (prefix == null) {
            prefix = "";
        }
        if (extension == null) {
            extension = "";
        }
        return prefix + Strings.randomString() + extension;
    }
}
