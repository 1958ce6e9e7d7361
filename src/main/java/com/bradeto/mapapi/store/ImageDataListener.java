/*
 * Receives the outcome of an image download: the decoded bitmap or an error code, together with
 * the caller's reference string and manager.
 */
package com.bradeto.mapapi.store;

import android.graphics.Bitmap;

import com.bradeto.mapapi.BradetoManager;

public interface ImageDataListener {
	void onImageLoaded(Bitmap bitmap, String ref, BradetoManager bradetoManager);
	void onImageError(int error, String ref, BradetoManager bradetoManager);
}
