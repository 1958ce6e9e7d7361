/*
 * Base for layouts that build Android view trees in code. It keeps the context and the display
 * metrics read at construction, and resolves ids, strings, colours and drawables by name through a
 * resource manager. The rest are small factories for LinearLayout and RelativeLayout parameters
 * with sizes, weights, margins and alignment rules, which subclasses combine while building the
 * tree that build() returns.
 */
package com.garbero.android.ui.resources.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garbero.android.ui.resources.ResourceManager;

public abstract class BaseLayout {
	
	protected Context context;
	private ResourceManager resMan;
	private DisplayMetrics displayMetrics;
	
	/**
	 * Both arguments are checked before any field is set, so a null context or resource manager
	 * fails at once with IllegalArgumentException.
	 */
	public BaseLayout(Context context, ResourceManager resourceManager) {
		
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null");
		}
		
		if (resourceManager == null) {
			throw new IllegalArgumentException("Resource manager must not be null");
		}
		
		this.resMan = resourceManager;
		this.displayMetrics = context.getResources().getDisplayMetrics();
		this.context = context;
	}
	
	protected ResourceManager getResourceManager() {
		return resMan;
	}
	
	/** Convert dips to pixels */
	protected int dip(float dips) {
		// Adding 0.5 before the truncating cast rounds to the nearest pixel: at density 1.5,
		// dip(45) gives (int)(67.5 + 0.5) = 68 and dip(2) gives (int)(3.0 + 0.5) = 3.
		return (int)(displayMetrics.density*dips + 0.5f);
	}
	
	protected int id(String name) {
		// Views built here are later located by these ids, so lookups depend on the same name
		// yielding the same number.
		return resMan.generateId(name);
	}
	
	protected String string(String name) {
		return resMan.getString(name);
	}
	
	protected int color(String name) {
		// The value is looked up under the "color" type and parsed by Color.parseColor, which
		// throws IllegalArgumentException for a string it cannot read.
		return Color.parseColor(resMan.getValue("color", name));
	}
	
	protected Drawable drawable(String name) {
		return resMan.getDrawable(name);
	}
	
	protected LinearLayout.LayoutParams lp(int width, int height) {
		return new LinearLayout.LayoutParams(width, height);
	}
	
	protected LinearLayout.LayoutParams lp(int width, int height, float weight) {
		return new LinearLayout.LayoutParams(width, height, weight);
	}
	
	protected LinearLayout.LayoutParams lp(int width, int height, int marginLeft, int marginTop, int marginRight, int marginBottom) {
		LinearLayout.LayoutParams res = new LinearLayout.LayoutParams(width, height);
		res.setMargins(marginLeft, marginTop, marginRight, marginBottom);
		return res;
	}
	
	protected LinearLayout.LayoutParams lp(int width, int height, float weight, int marginLeft, int marginTop, int marginRight, int marginBottom) {
		LinearLayout.LayoutParams res = new LinearLayout.LayoutParams(width, height, weight);
		res.setMargins(marginLeft, marginTop, marginRight, marginBottom);
		return res;
	}
	
	protected ViewGroup.MarginLayoutParams margins(ViewGroup.MarginLayoutParams mlp, int margin) {
		// Applies one value to all four sides.
		return margins(mlp, margin, margin, margin, margin);
	}
	
	protected ViewGroup.MarginLayoutParams margins(ViewGroup.MarginLayoutParams mlp, int left, int top, int right, int bottom) {
		// Changes the passed object in place and returns it, so it can wrap a factory call;
		// reusing one params object across views would change the margins of all of them.
		mlp.leftMargin = left;
		mlp.topMargin = top;
		mlp.rightMargin = right;
		mlp.bottomMargin = bottom;
		return mlp;
	}
	
	/**
	 * Each true flag adds an ALIGN_PARENT rule for that edge; with all false the params carry no
	 * rule, and the caller adds its own, such as BELOW.
	 */
	protected RelativeLayout.LayoutParams rlpParent(int width, int height, boolean left, boolean top, boolean right, boolean bottom) {
		
		RelativeLayout.LayoutParams res = new RelativeLayout.LayoutParams(width, height);
		
		if (left) {
			res.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		}
		
		if (top) {
			res.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		}
		
		if (right) {
			res.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		}
		
		if (bottom) {
			res.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		}
		
		return res;
	}
	
	protected RelativeLayout.LayoutParams rlpCenter(int width, int height, boolean horz, boolean vert) {
		
		RelativeLayout.LayoutParams res = new RelativeLayout.LayoutParams(width, height);
		
		// Truth table: horz and vert gives CENTER_IN_PARENT, horz alone gives CENTER_HORIZONTAL,
		// and horz false gives CENTER_VERTICAL whatever vert is, so some centring rule is always
		// added.
		if (horz) {
			if (vert) {
				res.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			} else {
				res.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			}
		} else {
			res.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		}
		
		return res;
	}
	
	/**
	 * Combines the edge rules of rlpParent with the centring of rlpCenter; note that centerVert
	 * comes before centerHorz here, and with both false CENTER_VERTICAL is still added.
	 */
	protected RelativeLayout.LayoutParams rlp(int width, int height, 
			boolean left, boolean top, boolean right, boolean bottom, 
			boolean centerVert, boolean centerHorz) {
		
		RelativeLayout.LayoutParams res = new RelativeLayout.LayoutParams(width, height);
		
		if (left) {
			res.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		}
		
		if (top) {
			res.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		}
		
		if (right) {
			res.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		}
		
		if (bottom) {
			res.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		}

		if (centerHorz) {
			if (centerVert) {
				res.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			} else {
				res.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			}
		} else {
			res.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		}
		
		return res;
	}
	
	/**
	 * Returns the root of a newly created view tree on each call.
	 */
	public abstract View build();
	
}
