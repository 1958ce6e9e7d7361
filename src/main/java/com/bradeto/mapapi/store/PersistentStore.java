package com.bradeto.mapapi.store;

import android.content.Context;

import com.bradeto.mapapi.BradetoManager;

import java.io.InputStream;
import java.util.List;

/*
 * The PersistentStore class issues the methods to the database and the fileStore
 * in order to provide the storage of objects.
 */
class PersistentStore {
  private PersistentDatabase db;
  private PersistentFileStorage fileStore;
  
  public PersistentStore() {
    // both the database and the file storage need the application context
    Context ctx = BradetoManager.getApplicationContext();
    db = new PersistentDatabase(ctx);
    fileStore = new PersistentFileStorage(ctx);
  }
  
  //open database
  public void open() {
    try {
      db.open();
    }
    catch(Exception ex) {
      ex.printStackTrace();
    }
  }
  
  //close database
  public void close() {
    db.close();
  }
  
  //load versions based upon a specific request
  public List<VersionInfo> loadVersions(String requestKey) {
    return db.loadVersions(requestKey);
  }

  //load specific data from database reference file
  public <T> T loadData(RequestInfo<T> reqInfo, String reference) {
    T result = null;
    try {
      // A missing or unreadable file throws here and is swallowed, so loadData returns null
      // instead of failing.
      InputStream stream = fileStore.getStreamFromFile(reference);
      if (null != stream) {
        result = reqInfo.parseResponse(stream);
      }
    }
    catch (Exception ex) {
    }
    return result;
  }
  
  //delete data based upon specific file reference
  public void deleteData(String reference) throws RequestException {
    try {
      fileStore.deleteFile(reference);
    }
    catch (Exception ex) {
      // Ignore errors on this, because the referenced records will be removed anyway.
    }
    // Runs whether or not the file deletion succeeded.
    db.deleteReferencedRecords(reference);
  }
  
  //delete specific community data (based upon cid)
  public void deleteCommunityData(int cid) {
    try {
      // An error stops the deletion of the remaining files, but the community records are still
      // removed below.
      List<String> refList = db.loadCommunityFileList(cid);
      for(String ref : refList) {
        fileStore.deleteFile(ref);
      }
    } catch(Exception e) {
      // ignore any errors
    }
    
    db.deleteCommunityRecords(cid);
  }

  //save reference to data
  public void saveReference(VersionInfo info, String reference) throws RequestException {
    db.insertData(info, reference);
  }
  
  //save data based upon version info
  public <T> void saveData(VersionInfo info, byte[] input) throws RequestException {
    // The reference is also the file name. For example, key "thm|a|b" with a null language and
    // version 3 gives "thm|a|b_null_3".
    String reference = info.requestKey + "_" + info.responseLang + "_" + info.responseVersion;
    // The reference row is inserted before the file is written.
    db.insertData(info, reference);
    try {
      fileStore.writeFileToStorage(input, reference);
    } catch(Exception e) {
      db.deleteReferencedRecords(reference);
    }
  }
}
