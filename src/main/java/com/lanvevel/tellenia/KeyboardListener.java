/*
 * Inflates the given layout vertically into itself and turns changes in its own height into
 * keyboard events for the registered listeners.
 */
package com.lanvevel.tellenia;

import android.app.Activity;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * The content view of screens with text fields: holds the given layout and tells its listeners
 * when the soft keyboard shows or hides, seen as its own height shrinking or growing (the window
 * resizes for the keyboard).
 */
public class KeyboardListener extends LinearLayout {
	public interface IKeyboardChanged {
		void onKeyboardShown();
		void onKeyboardHidden();
	}

	private final ArrayList<IKeyboardChanged> keyboardListeners = new ArrayList<IKeyboardChanged>();

	public KeyboardListener(Activity activity, AttributeSet attrs, int layout) {
		super(activity, attrs);
		setOrientation(VERTICAL);
		activity.getLayoutInflater().inflate(layout, this, true);
	}

	public void addKeyboardStateChangedListener(IKeyboardChanged listener) {
		keyboardListeners.add(listener);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// oldh is 0 on the first layout, which is not a keyboard change, and a change in width
		// alone leaves h equal to oldh.
		if (oldh == 0 || h == oldh)
			return;
		// Iterates over a copy so a listener may register another one during the callback; e.g. a
		// height going from 800 to 500 pixels reports shown, and from 500 to 800 reports hidden.
		for (IKeyboardChanged listener : new ArrayList<IKeyboardChanged>(keyboardListeners)) {
			if (h < oldh)
				listener.onKeyboardShown();
			else
				listener.onKeyboardHidden();
		}
	}
}
