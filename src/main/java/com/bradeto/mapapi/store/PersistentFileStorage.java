/*
 * Reads, writes and deletes named files in the app's private internal storage through the Android
 * Context, using the reference string directly as the file name. A write replaces any existing
 * file of that name, because MODE_PRIVATE without append truncates it.
 */
package com.bradeto.mapapi.store;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

class PersistentFileStorage {
  private Context context;

  public PersistentFileStorage(Context ctx) {
    context = ctx;
  }

  public String writeFileToStorage(byte[] data, String reference) {
    String result = null;
    try {
      FileOutputStream fos = context.openFileOutput(reference,
          Context.MODE_PRIVATE);
      BufferedOutputStream bos = new BufferedOutputStream(fos);
      bos.write(data);
      bos.flush();
      bos.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return result;
  }

  /**
   * The caller must close the returned stream, and a missing file surfaces as the
   * FileNotFoundException thrown by openFileInput.
   */
  public InputStream getStreamFromFile(String reference) throws IOException {
    FileInputStream fis = context.openFileInput(reference);
    return fis;
  }
  
  public boolean deleteFile(String reference) throws IOException {
    return context.deleteFile(reference);
  }
}
