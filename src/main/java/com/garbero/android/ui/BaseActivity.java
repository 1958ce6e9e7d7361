package com.garbero.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garbero.android.ui.resources.ResourceManager;

/**
 * Base for screens whose layouts, view ids and strings are looked up by name through a
 * ResourceManager rather than by generated constants.
 */
public abstract class BaseActivity extends Activity {

	private ResourceManager resourceManager;

	public ResourceManager getResourceManager() {
		return resourceManager;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before a subclass's own onCreate continues, so setContentView(String) and
		// findViewByName work from there on. Any call made before super.onCreate finds no manager.
		resourceManager = new ResourceManager(this);
		resourceManager.loadValues("ui");
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!isFinishing()) {
			// While paused without finishing, the activity relaunches a copy of its own intent to
			// bring itself back in front. The clone leaves the stored intent's flags untouched.
			Intent newIntent = (Intent) getIntent().clone();
			// NEW_TASK is cleared, and REORDER_TO_FRONT and SINGLE_TOP are added, so the running
			// instance is moved forward instead of a new task or instance being started.
			newIntent.setFlags(newIntent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
			newIntent.setFlags(newIntent.getFlags() | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(newIntent);
		}
	}

	/**
	 * Sets the content view of the activity by name of the resource.
	 * 
	 * @param layout
	 *            layout name to be loaded
	 */
	public void setContentView(String layout) {
		if (layout == null || layout.length() == 0) {
			throw new IllegalArgumentException("Layout name must not be null or empty");
		}
		View layoutView = resourceManager.getLayoutView(layout);
		if (layoutView == null) {
			throw new IllegalArgumentException("Layout '" + layout + "' could not be found");
		}
		setContentView(layoutView);
	}

	/**
	 * Returns the child view identified by the given name.
	 * 
	 * @param idName
	 *            the name of the control to search for
	 * @return view representing the requested control or null when one does not
	 *         exist
	 */
	public View findViewByName(String idName) {
		View view = null;
		if (idName != null && idName.length() != 0) {
			// Ids of zero or below count as not found, and the method then returns null.
			int childId = resourceManager.getId(idName);
			if (childId > 0) {
				view = findViewById(childId);
			}
		}
		return view;
	}

	/**
	 * Returns the child view identified by the given dialog and name.
	 * 
	 * @param idName
	 *            the name of the control to search for
	 * @return view representing the requested control or null when one does not
	 *         exist
	 */
	public View findViewByName(Dialog dialog, String idName) {
		View view = null;
		if (idName != null && idName.length() != 0) {
			int childId = resourceManager.getId(idName);
			if (childId > 0) {
				// The dialog must not be null once the name resolves to an id.
				view = dialog.findViewById(childId);
			}
		}
		return view;
	}

	/**
	 * Returns whether the specified view has the specified name.
	 * 
	 * @param view
	 *            view to be tested
	 * @param name
	 *            name of the view to be searched for
	 * @return whether the view is of the specified name
	 */
	public boolean isViewNamed(View view, String name) {
		boolean isNamed = false;
		if (view == null) {
			throw new IllegalArgumentException("View must not be null");
		}
		if (name == null || name.length() == 0) {
			throw new IllegalArgumentException("View name must not be null or empty");
		}
		int id = resourceManager.getId(name);
		// The id > 0 check keeps an unknown name from ever matching a view.
		if (id > 0 && id == view.getId()) {
			isNamed = true;
		}
		return isNamed;
	}

	public String getString(String name, Object... formatArgs) {
		return resourceManager.getString(name, formatArgs);
	}
}
