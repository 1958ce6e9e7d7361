package com.lanvevel.tellenia.activities.checkin;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.tellenia.android.snapp.R;
import com.lanvevel.tellenia.activities.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Full-screen camera preview. Tapping the preview takes a photo, which is saved to the private
 * file "CheckinPhoto" before the activity finishes with RESULT_OK.
 */
public class PhotoView extends BaseActivity implements SurfaceHolder.Callback, View.OnClickListener {
	static final int FOTO_MODE = 0;
	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	private Camera mCamera;
	private boolean mPreviewRunning = false;
	private CheckinActivity.Type type = CheckinActivity.Type.CHECKIN;
	private PhotoView mContext = this;
	
	// orientation handling
	private int cameraOrientation;
	private int deviceOrientation;
	private OrientationEventListener orientationEventListener;
	private static final int ORIENTATION_PORTRAIT_NORMAL      = 1;
	private static final int ORIENTATION_PORTRAIT_INVERTED    = 2;
	private static final int ORIENTATION_LANDSCAPE_NORMAL     = 3;
	private static final int ORIENTATION_LANDSCAPE_INVERTED   = 4;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// extract arguments
	    Intent intent = getIntent();
	    int typeOrdinal = intent.getIntExtra("checkinType", CheckinActivity.Type.CHECKIN.ordinal());

	    // check type
	    if (typeOrdinal >= 0 && typeOrdinal < CheckinActivity.Type.values().length) {
	      type = CheckinActivity.Type.values()[typeOrdinal];
	    }
	    
		// setup the orientation listener to update the device and camera orientation state
		orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int orientation) {

				int currentOrientation = deviceOrientation;
				if ((orientation >= 315) || (orientation < 45)) {
					if (deviceOrientation != ORIENTATION_PORTRAIT_NORMAL) {
						deviceOrientation = ORIENTATION_PORTRAIT_NORMAL;
						cameraOrientation = 90;
					}
				} else if ((orientation < 315) && (orientation >= 225)) {
					if (deviceOrientation != ORIENTATION_LANDSCAPE_NORMAL) {
						deviceOrientation = ORIENTATION_LANDSCAPE_NORMAL;
						cameraOrientation = 0;
					}
				} else if ((orientation < 225) && (orientation >= 135)) {
					if (deviceOrientation != ORIENTATION_PORTRAIT_INVERTED) {
						deviceOrientation = ORIENTATION_PORTRAIT_INVERTED;
						cameraOrientation = 0;
					}
				} else {
				  if (deviceOrientation != ORIENTATION_LANDSCAPE_INVERTED) {
				    deviceOrientation = ORIENTATION_LANDSCAPE_INVERTED;
					  cameraOrientation = 180;
				  }
				}
				
			}
		};

		// if the phone actually has an accelerometer, then enable our orientation listener
		if(orientationEventListener.canDetectOrientation()) {
			orientationEventListener.enable();
		}

		// Turn off the title bar, activate full screen mode
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		// requestWindowFeature must be called before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN );

		// set the entry xml
		setContentView(R.layout.photo_view);

		mSurfaceView = (SurfaceView) findViewById(R.id.surface_camera);
		mSurfaceView.setOnClickListener(this);
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(this);
		// Push buffers are required for camera preview surfaces on older Android releases.
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void onPause() {
		super.onPause();
		orientationEventListener.disable();
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	public void onResume() {
		super.onResume();
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}	

	protected void onStop() {
		super.onStop();
	}	

	/**
	 * Called on surfaceCreated() ensures that the camera service has been opened
	 * and the camera preview can be (re)started.
	 */
	public void surfaceCreated(SurfaceHolder holder) {

		// check for a camera service
		if (mPreviewRunning) {
			mCamera.stopPreview();
			mPreviewRunning = false;
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}

		// open the camera and catch any errors
		AlertDialog dialog;
		try { 
			mCamera = Camera.open(); 
		} catch (Exception e) {
			// When opening fails, the user sees the dialog and the activity finishes without a
			// camera.
			dialog = new AlertDialog.Builder(this).create();
			dialog.setTitle("Camera Error");
			dialog.setMessage("Unable to connect to your camera. Please make sure it's not being used by another application.");
			dialog.show();
			if (mCamera != null){
				mCamera.stopPreview();
				mCamera.setPreviewCallback(null);
				mCamera.release();
				mCamera = null;
			}
			mPreviewRunning = false;
			finish();
		}
	}

	/**
	 * surfaceChanged() is called on any change to the surface. If the preview is
	 * already running it is stopped; the camera parameters are then configured
	 * and the preview is (re)started.
	 */
	public void surfaceChanged (SurfaceHolder holder, int format, int w, int h) { 
		if (mPreviewRunning) {
			mCamera.stopPreview(); 
			mPreviewRunning = false;
			mCamera.setPreviewCallback(null);
		}
		if (mCamera != null) {
			Camera.Parameters parameters = mCamera.getParameters(); 

			// setDisplayOrientation exists only from API level 8, so it is found by reflection.
			// Older releases get the orientation and rotation parameter strings instead.
			if (Integer.parseInt(Build.VERSION.SDK) >= 8) { 
				// potentially handle android 2.2's phone rotation functionality?
				try {
					Method downPolymorphic = mCamera.getClass().getMethod("setDisplayOrientation", int.class);
					if (downPolymorphic != null)
						downPolymorphic.invoke(mCamera, cameraOrientation);
				} catch (Exception e1) {}
			} else { 
				if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					parameters.set("orientation", "portrait"); 
					parameters.set("rotation", cameraOrientation);
				}
				if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { 
					parameters.set("orientation", "landscape"); 
					parameters.set("rotation", cameraOrientation);
				}
			}
			
			// grab the first image size available
			Camera.Size size = parameters.getSupportedPictureSizes().get(0);
			parameters.setPictureSize(size.width, size.height);
			
			mCamera.setParameters(parameters);
			
			try {
				mCamera.setPreviewDisplay(holder);
			} catch (IOException e) {
				e.printStackTrace();
			}
			mCamera.startPreview(); 
			mPreviewRunning = true;
		}
	}

	/**
	 * Get rid of the camera service if the surface is killed - important!
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			mCamera.stopPreview();
			mPreviewRunning = false;
			mCamera.setPreviewCallback(null);
			mCamera.release(); 
			mCamera = null;
		} 
	}

	/**
	 * Invoke the camera service's takePicture method on a surface click to allow the client to
	 * take a picture when they're ready.
	 */
	public void onClick(View arg0) {
		// The same callback receives both raw and JPEG data. The null check below skips a call
		// that delivers no data.
		if (!mPreviewRunning) {
			return;
		}
		mPreviewRunning = false;
		mCamera.takePicture(null, mPictureCallback, mPictureCallback);
	}	

	Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] imageData, Camera c) {

			if (imageData != null) {
				Intent mIntent = new Intent();

				Bitmap image = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);

				// create a bytestream we can use to flatten the image to a byte[]
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				try {
					// write out the image
					FileOutputStream fos = openFileOutput("CheckinPhoto", MODE_PRIVATE);

					try {
						// The photo is scaled to 700 px wide, keeping its aspect ratio. For
						// example, 2048x1536 gives a factor of about 0.342, which makes 700x525.
						float scalingFactor = 700f / image.getWidth();
					    int scaleHeight = (int) (image.getHeight() * scalingFactor);
					    int scaleWidth = (int) (image.getWidth() * scalingFactor);

					    Bitmap resizedImage =
					    		Bitmap.createScaledBitmap(image, scaleWidth, scaleHeight, true);

					    Matrix _matrix = new Matrix();
						// A fixed 90 degree rotation is applied, whatever orientation the device
						// was in.
						_matrix.preRotate(90);    
						Bitmap rotatedImage = Bitmap.createBitmap(resizedImage, 0, 0, resizedImage.getWidth(), resizedImage.getHeight(), _matrix, true);
				   
						// convert it to a byte array (AS WELL AS writing it out into a file)
						rotatedImage.compress(Bitmap.CompressFormat.JPEG, 75, bos);
						byte[] data = bos.toByteArray();
						fos.write(data);
						fos.close();

					} catch (IOException e) {
						e.printStackTrace();
					}	    			
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}

				// Restart the preview
				mCamera.startPreview();
				mPreviewRunning = true;

				// return to the calling activity
				setResult(RESULT_OK, mIntent);
				Toast.makeText(mContext, "Photograph attached to " + (type == CheckinActivity.Type.CHECKIN ? "Check In" : "Shout Out"),
		                10000).show();   
				finish();	
			}
		}
	};

}
