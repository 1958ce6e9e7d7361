/*
 * A map marker icon that draws a pin background with a contact's photo over it, scaled to a
 * square. draw follows one of three paths: it draws the cached scaled bitmap, or starts a
 * background fetch when only a URL is known, or draws a bundled default photo when there is no
 * URL. When the fetch succeeds, the callback stores the scaled bitmap and asks the shared manager
 * to redraw the map, so the next draw takes the first path. When it fails, the URL is cleared and
 * later draws fall back to the default image.
 */
package com.lanvevel.tellenia.activities.map;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.DisplayMetrics;

import com.bradeto.mapapi.data.MarkerIcon;
import com.tellenia.android.snapp.R;
import com.lanvevel.tellenia.activities.BaseActivity;
import com.lanvevel.tellenia.lib.DrawableManager;

public class BradetoMapMarker extends MarkerIcon {
	private String profile_photo_url;
	private Activity context;
	private Bitmap resizedBitmap;
	private boolean drawn = false;

	public BradetoMapMarker(Activity activity, String profile_photo_url) {
		super(activity.getResources().getDrawable(R.drawable.pin_background),
				25, 30);
		this.context = activity;
		this.profile_photo_url = profile_photo_url;
	}

	@Override
	public void draw(Canvas canvas, float pixX, float pixY) {
		super.draw(canvas, pixX, pixY);
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);

		// per-density correction so the photo sits inside the pin
		int dpiClassification = dm.densityDpi;
		int offsetX = 0;
		int offsetY = 0;
		// Densities that are not listed keep both offsets at zero.
		if (dpiClassification == DisplayMetrics.DENSITY_XHIGH) {
			offsetX = -6;
			offsetY = 8;
		} else if (dpiClassification == DisplayMetrics.DENSITY_LOW) {
			offsetX = 14;
			offsetY = 22;
		} else if (dpiClassification == DisplayMetrics.DENSITY_MEDIUM) {
			offsetX = 10;
			offsetY = 19;
		} else if (dpiClassification == DisplayMetrics.DENSITY_HIGH) {
			offsetX = 2;
			offsetY = 15;
		}

		if (resizedBitmap != null) {
			int newWidth = BaseActivity.spToPixels(50);
			int newHeight = BaseActivity.spToPixels(50);
			int shadowHeight = BaseActivity.spToPixels(17);

			// With spToPixels giving 50 and 17 at medium density, x = pixX - 12 - 10 and y = pixY
			// + (17 - 25) - 19 = pixY - 27.
			canvas.drawBitmap(resizedBitmap, pixX - newWidth / 4 - offsetX,
					(shadowHeight - newHeight / 2) + pixY - offsetY, null);
		} else if (profile_photo_url != null) {
			// Until the callback sets resizedBitmap, each draw that reaches this branch calls
			// loadPhoto again and shows only the pin background.
			loadPhoto();
		} else {
			Bitmap profilePhoto;
			// The default photo is decoded on every draw that reaches this branch and is drawn at
			// its native size, using the same offsets as the scaled photo.
			profilePhoto = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.default_tellenia_profilephoto);

			int newWidth = BaseActivity.spToPixels(50);
			int newHeight = BaseActivity.spToPixels(50);
			int shadowHeight = BaseActivity.spToPixels(17);
			
			canvas.drawBitmap(profilePhoto, pixX - newWidth / 4 - offsetX,
					(shadowHeight - newHeight / 2) + pixY - offsetY, null);
		}
	}

	private void loadPhoto() {
		BaseActivity
				.drawableManager()
				.fetchDrawableOnThread(
						profile_photo_url,
						null,
						new DrawableManager.DrawableLoadedListener() {

							@Override
							public void drawableDidLoad(Bitmap drawable) {

								// load the original Bitmap
								if (drawable != null) {

									int width = drawable.getWidth();
									int height = drawable.getHeight();
									// For example, if spToPixels(50) gives 50, a 200x100 photo
									// gets scales 0.25 and 0.5 and becomes 50x50.
									int newWidth = BaseActivity
											.spToPixels(50);
									int newHeight = BaseActivity
											.spToPixels(50);

									// calculate the scale
									float scaleWidth = ((float) newWidth)
											/ width;
									float scaleHeight = ((float) newHeight)
											/ height;

									// create a matrix for the manipulation
									Matrix matrix = new Matrix();
									// resize the bit map
									matrix.postScale(scaleWidth, scaleHeight);

									// recreate the new Bitmap
									resizedBitmap = Bitmap
											.createBitmap(drawable, 0, 0, width,
													height, matrix, true);

									// The map is redrawn only after resizedBitmap is stored, so
									// that redraw takes the cached-bitmap branch.
									BradetoMapHolder.getBradetoManager()
									.redrawMap();
								}
							}

							@Override
							public void drawableLoadFailed() {
								// Clearing the URL sends later draws to the default-photo branch
								// and stops further fetch attempts.
								profile_photo_url = null;
								BradetoMapHolder.getBradetoManager()
								.redrawMap();
							}
						});
	}
}
