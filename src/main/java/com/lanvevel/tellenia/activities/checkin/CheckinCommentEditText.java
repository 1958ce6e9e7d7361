/*
 * An EditText that tells an optional listener when the back key is released before the input
 * method handles it, which callers can treat as the soft keyboard closing.
 */
package com.lanvevel.tellenia.activities.checkin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class CheckinCommentEditText extends EditText {

	public interface CheckinKeyboardClosedListener {

		public void keyboardDidClose();

	}

	private CheckinKeyboardClosedListener listener = null;

	public CheckinCommentEditText(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public void setListener(CheckinKeyboardClosedListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if (listener != null) {
					listener.keyboardDidClose();
				}
				// Returning false leaves the back release unhandled, so it still reaches the input
				// method and the keyboard closes as usual.
				return false;
			}
		}
		return super.onKeyPreIme(keyCode, event);
	}

}
