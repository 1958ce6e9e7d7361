/*
 * Wraps a stream and copies every byte a reader gets from it into an in-memory buffer, so the
 * consumed bytes can be fetched again afterwards with getData.
 */
package com.bradeto.mapapi.store;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

class CachingInputStream extends InputStream {
    private ByteArrayOutputStream baos;
    private InputStream is;

    public CachingInputStream(InputStream is, int initialSize) {
        this.is = is;
        baos = new ByteArrayOutputStream(initialSize);
    }

    @Override
    public final int read(byte[] b, int offset, int length) throws IOException {
        int cnt = is.read(b, offset, length);
        // A count of -1 means end of stream, not data, so nothing is copied.
        if (cnt != -1) {
            baos.write(b, offset, cnt);
        }

        return cnt;
    }

    @Override
    public final int read(byte[] b) throws IOException {
        int cnt = is.read(b);
        if (cnt != -1) {
            baos.write(b, 0, cnt);
        }

        return cnt;
    }

    @Override
    public final int read() throws IOException {
        int data = is.read();
        if (data != -1) {
            baos.write(data);
        }

        return data;
    }

    /**
     * Returns a new array holding every byte read so far.
     */
    public byte[] getData() {
        return baos.toByteArray();
    }
}
