/*
 * Downloads an image from a full URL, decodes it into a Bitmap and hands it back to the
 * ImageDataListener with the caller's reference and manager. Images carry no community, language
 * or version. The base class therefore gets 0, null and -1, and the response version and language
 * accessors return -1 and null to match.
 */
package com.bradeto.mapapi.store;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bradeto.mapapi.BradetoErrors;
import com.bradeto.mapapi.BradetoManager;

import java.io.InputStream;
import java.net.URI;

class ImageRequestInfo extends RequestInfo<Bitmap> {
	
	private static final String KEY_BASE = "img";
	
	private String url;
	private String ref;
	private BradetoManager bradetoManager;
	private ImageDataListener dataListener;
	

	ImageRequestInfo(ImageDataListener dataListener, BradetoManager bradetoManager, String url, String ref,
	                 boolean persistCache, boolean ramCache) {
		super(0, null, -1, false, persistCache, ramCache);
		this.url = url;
		this.ref = ref;
		this.dataListener = dataListener;
		this.bradetoManager = bradetoManager;
	}


	@Override
	URI getRequestUri() throws RequestException {
		try {
			return new URI(url);
		} catch (Exception ex) {
			throw new RequestException(BradetoErrors.INVALID_URL, ex);
		}
	}

	@Override
	Bitmap parseResponse(InputStream is) throws RequestException {
		try {
			
			//source and target density are the same, so the image is decoded 1 to 1 without density scaling
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = true;
			options.inDensity = 160;
			options.inTargetDensity = 160;
			
			// decodeStream returns null instead of throwing when the data cannot be decoded, so
			// that case does not reach the catch block.
			Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
			
			return bitmap;
		} catch (Exception ex) {
			throw new RequestException(BradetoErrors.FAILED_REQUEST, ex);
		}
	}

	@Override
	int getResponseVersion(Bitmap data) {
		return -1;
	}

	@Override
	String getResponseLanguage(Bitmap data) {
		return null;
	}
	
	@Override
	void onDataLoaded(Bitmap t) {
		dataListener.onImageLoaded(t, getRef(), bradetoManager);
	}

	@Override
	void onDataError(int error) {	
		dataListener.onImageError(error, getRef(), bradetoManager);
	}
	
	@Override
	int getNameStringCode() {		
		return 5;
	}

	
	@Override
	String createRequestKey() {
		String modifiedUrl = url.replace('/', '|');
		return KEY_BASE + "|" + modifiedUrl;
	}
	
	@Override
	int getRequestType() {
		// Type 0 is used only by image requests here; the other request kinds return 1.
		return 0;
	}


	public String getRef() {
		return ref;
	}
}
