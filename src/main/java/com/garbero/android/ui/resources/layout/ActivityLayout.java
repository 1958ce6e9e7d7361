/*
 * Builds a shared screen frame in code: a full-size root holding a header bar with a logo and back
 * and next buttons, and below it a rounded panel with a title text over a vertical content area.
 * build() creates the whole frame first, then finds the title text and the content area by the ids
 * set on them during construction. It fills the title from getTitle() and hands the content area
 * to fillContent(), so each subclass supplies only a title and the views inside that area. Every
 * colour, drawable, string and id is resolved by name through the BaseLayout helpers.
 */
package com.garbero.android.ui.resources.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbero.android.ui.resources.ResourceManager;

public abstract class ActivityLayout extends BaseLayout {

	public ActivityLayout(Context context, ResourceManager resourceManager) {
		super(context, resourceManager);
	}

	@Override
	public View build() {
		
		ViewGroup root = createLayoutFrame();
		// The title view is found by id rather than kept in a variable, so this works only if
		// id("header_text") gives the same value here as when the view was created; otherwise
		// findViewById returns null and setText throws.
		TextView headerText = (TextView)root.findViewById(id("header_text"));
		headerText.setText(getTitle());
		
		LinearLayout content = (LinearLayout)root.findViewById(id("content_layout"));
		// The subclass receives the vertical LinearLayout that sits below the title text inside
		// the rounded panel; everything it adds lands there.
		fillContent(content);
		
		return root;
	}
	
	private ViewGroup createLayoutFrame() {

		RelativeLayout root = new RelativeLayout(context);
		ViewGroup.MarginLayoutParams lparams;
		
		// Root
		// 	frame for header and contents
		
		root.setLayoutParams(lp(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		// color() parses a resource string with Color.parseColor, so a missing or malformed colour
		// value throws while the frame is being built.
		root.setBackgroundColor(color("background_color"));
		
		// Root -> Header
		//  frame with header image and buttons
		
		RelativeLayout header = new RelativeLayout(context);
		// The header needs an id because the main panel is placed BELOW it, and RelativeLayout
		// rules refer to siblings only by id.
		header.setId(id("header"));
		header.setGravity(Gravity.CENTER);
		header.setBackgroundDrawable(drawable("header"));
		header.setPadding(0, dip(2), 0, 0);

		// The header is a fixed 45 dp tall and pinned to the parent top (the second flag); its
		// margins are then set to zero explicitly.
		lparams = rlpParent(LayoutParams.FILL_PARENT, dip(45), false, true, false, false);
		lparams = margins(lparams, 0, 0, 0, 0);
		root.addView(header, lparams);
		
		// Root -> Header -> image
		
		ImageView logo = new ImageView(context);
		logo.setImageDrawable(drawable("logo"));
		logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		header.addView(logo, rlpCenter(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true, true));
		
		// Root -> Header -> "Next" button
				
		Button btnNext = new Button(context);
		btnNext.setId(id("btn_next"));
		btnNext.setText(string("ui_next"));
		btnNext.setTextColor(Color.WHITE);
		btnNext.setTypeface(Typeface.SANS_SERIF);
		btnNext.setBackgroundDrawable(drawable("green_button"));
		btnNext.setPadding(dip(3), 0, dip(3), 0);
		
		// The flags pin the Next button to the header's right edge; because centerHorz is false,
		// rlp adds CENTER_VERTICAL, and its full height is reduced by the 2 dp top and bottom
		// margins.
		lparams = rlp(
				LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT,
				false, false, true, false, 
				true, false);
		lparams = margins(lparams, 0, dip(2), dip(7), dip(2));
		header.addView(btnNext, lparams);
				
		// Root -> Header -> "Back" button
				
		Button btnBack = new Button(context);
		btnBack.setId(id("btn_back"));
		btnBack.setText(string("ui_back"));
		btnBack.setTextColor(Color.WHITE);
		btnBack.setTypeface(Typeface.SANS_SERIF);
		btnBack.setBackgroundDrawable(drawable("green_button"));
		btnBack.setPadding(dip(3), 0, dip(3), 0);
		
		// Mirror of the Next button: pinned to the left edge, vertically centred, with a 7 dp gap
		// on the outer side instead of the right.
		lparams = rlp(
				LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT,
				true, false, false, false, 
				true, false);
		lparams = margins(lparams, dip(7), dip(2), 0, dip(2));
		header.addView(btnBack, lparams);
		
		// Root -> Layout main
		// 	frame with main content layout
		
		RelativeLayout main = new RelativeLayout(context);
		main.setBackgroundDrawable(drawable("rounded_rect"));
		
		// No parent-edge rules are set, so the panel's position comes only from the BELOW rule on
		// the header id plus its 10 dp side and 15 dp top and bottom margins.
		RelativeLayout.LayoutParams rlparams = rlpParent(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, false, false, false, false);
		rlparams.addRule(RelativeLayout.BELOW, header.getId());
		lparams = margins(rlparams, dip(10), dip(15), dip(10), dip(15));
		root.addView(main, lparams);
		
		// Root -> Layout main -> header
		
		TextView htxt = new TextView(context);
		htxt.setId(id("header_text"));
		htxt.setTextSize(24);
		htxt.setTextColor(color("emphasize_color"));
		htxt.setTypeface(Typeface.SANS_SERIF);
		htxt.setBackgroundDrawable(drawable("rounded_rect"));
		htxt.setGravity(Gravity.CENTER | Gravity.LEFT);		
		htxt.setPadding(dip(12), dip(8), 0, dip(8));
		
		rlparams = rlpParent(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, false, false, false, false);
		lparams = margins(rlparams, 0, 0, 0, 15);
		main.addView(htxt, lparams);
		
		// Root -> Layout main -> contents
		
		LinearLayout content = new LinearLayout(context);
		content.setId(id("content_layout"));
		content.setOrientation(LinearLayout.VERTICAL);
		
		rlparams = rlpParent(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, false, false, false, false);
		// The content area sits BELOW the title text, which depends on the title's id being set
		// earlier in this method.
		rlparams.addRule(RelativeLayout.BELOW, htxt.getId());
		lparams = margins(rlparams, dip(15), 0, dip(15), dip(15));
		main.addView(content, lparams);
		
		return root;
	}
	
	/**
	 * Subclasses return the text shown in the title view; it is read once per build().
	 */
	public abstract String getTitle();
	/**
	 * Subclasses add their views to the given content area; it is called after the frame exists,
	 * once per build().
	 */
	public abstract void fillContent(LinearLayout content);
	
}
