/*
 * Lets the user type a problem description, with an optional screenshot preview, and report it.
 * Report builds an IssueMessage holding the text and, when a path was given, the screenshot file.
 * It queues the message on the client's active session and dispatches the text. Cancel and the
 * Back key close the screen without sending. Typed text survives recreation through the "message"
 * state key.
 */
package com.garbero.android.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garbero.android.Garbero;
import com.garbero.android.messages.IssueMessage;
import com.garbero.android.session.Session;

import java.io.File;

public class ProblemActivity extends BaseActivity {

	public static final String TAG = ProblemActivity.class.getSimpleName();

	public static final String EXTRA_ANONYMOUS = "anonymous";
	public static final String EXTRA_SCREENSHOT_PATH = "path";
	public static final String EXTRA_CANCELED = "canceled";
	public static final String EXTRA_MESSAGE = "message";

	public static final String STATE_MESSAGE = "message";

	private Button btnNext;
	private Button btnBack;
	private EditText etxMessage;
	private ImageView imvScreenshot;
	private TextView txtIncludesScreen;

	private String screenshotPath;

	public static Intent compose(Context context, boolean anonymous, String screenshotPath) {
		return new Intent(context, ProblemActivity.class).setFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra(
				EXTRA_ANONYMOUS, anonymous).putExtra(EXTRA_SCREENSHOT_PATH, screenshotPath);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView("problem");
		// Keeps the soft keyboard hidden when the window opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		btnNext = (Button) findViewByName("btn_next");
		btnBack = (Button) findViewByName("btn_back");
		etxMessage = (EditText) findViewByName("message_edit");
		imvScreenshot = (ImageView) findViewByName("screenshot_img");
		txtIncludesScreen = (TextView) findViewByName("problem_includes_screen");
		btnNext.setOnClickListener(buttonsListener);
		btnBack.setOnClickListener(buttonsListener);

		screenshotPath = getIntent().getStringExtra(EXTRA_SCREENSHOT_PATH);

		// Without a screenshot path, both the image and the caption that mentions the screen are
		// hidden.
		if (screenshotPath != null) {
			imvScreenshot.setImageBitmap(loadScreenshot(screenshotPath));
		} else {
			imvScreenshot.setVisibility(View.GONE);
			txtIncludesScreen.setVisibility(View.GONE);
		}
		btnNext.setText(getString("problem_report"));
		btnBack.setText(getString("ui_cancel"));
		if (savedInstanceState != null) {
			// Put in with putSerializable in onSaveInstanceState. It is still a String, so
			// getString reads it back.
			etxMessage.setText(savedInstanceState.getString(STATE_MESSAGE));
		}
		btnNext.setVisibility(View.VISIBLE);
		btnBack.setVisibility(View.VISIBLE);
	}

	private Bitmap loadScreenshot(String screenshotPath) {

		int scale = 1;

		BitmapFactory.Options bfo = new BitmapFactory.Options();
		// This first pass reads only the image's dimensions into bfo.outWidth and outHeight,
		// without allocating pixels.
		bfo.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(screenshotPath, bfo);

		// Uses the width from the ImageView's layout params in the inflated layout.
		int viewWidth = imvScreenshot.getLayoutParams().width;

		// Example: a 1280 px wide image and a 300 px view give a ratio of 0.234.
		// log(0.234)/log(0.5) is 2.09, which rounds to 2, so the scale becomes 4 and the image
		// decodes 320 px wide. An image no wider than the view keeps scale 1.
		if (bfo.outWidth > viewWidth) {
			double scaleDouble = (double) viewWidth / bfo.outWidth;
			scale = (int) Math.round(Math.log(scaleDouble) / Math.log(0.5));
			scale = 1 << scale; // scale now equals 2^scale
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		// The decoder takes every Nth pixel in each dimension, so a power-of-two sample size
		// shrinks both width and height by that factor.
		options.inSampleSize = scale;
		Bitmap bm = BitmapFactory.decodeFile(screenshotPath, options);
		return bm;
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		if (etxMessage != null) {
			out.putSerializable(STATE_MESSAGE, etxMessage.getText().toString());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// Back closes the screen and discards the report, the same as the Cancel button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	private final View.OnClickListener buttonsListener = new View.OnClickListener() {
		public void onClick(View v) {
			// One listener serves both buttons. isViewNamed tells them apart by comparing resource
			// ids.
			if (isViewNamed(v, "btn_next")) {
				sendReport();
			} else if (isViewNamed(v, "btn_back")) {
				finish();
			}
		}
	};

	private void sendReport() {
		String message = etxMessage.getText().toString();
		// An empty message shows a toast and leaves the screen open, so nothing is sent.
		if (message == null || message.length() == 0) {
			Toast t = Toast.makeText(this, getString("problem_toast_no_message"), Toast.LENGTH_LONG);
			t.show();
			return;
		}
		IssueMessage problemMessage = new IssueMessage("PROBLEM");
		problemMessage.setMessage(message);
		if (screenshotPath != null) {
			problemMessage.addAttachment("screenshot", new File(screenshotPath));
		}
		// With no active session, nothing is queued or dispatched, but the screen still closes
		// below.
		Session activeSession = Garbero.getClient().getActiveSession();
		if (activeSession != null) {
			activeSession.putMessage(problemMessage);
			Garbero.dispatchProblemReport(message);
		}
		finish();
	}
}
