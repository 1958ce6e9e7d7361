/*
 * Builds a full-screen update prompt directly on BaseLayout, without the shared activity frame. A
 * vertical root splits its height between a scrolling body and a row with skip and perform
 * buttons. The body stacks an intro text, label and value rows for version and link, a changelog
 * row with its own scroll view, and a warning text. The value texts hold placeholder strings in
 * parentheses, and each carries an id generated by name through which the built tree can be
 * searched.
 */
package com.garbero.android.ui.resources.layout;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garbero.android.ui.resources.ResourceManager;

public class UpdateLayout extends BaseLayout {
	
	public UpdateLayout(Context context, ResourceManager resourceManager) {
		super(context, resourceManager);
	}
	
	@Override
	public View build() {
		
		LinearLayout root = new LinearLayout(context);
		root.setLayoutParams(lp(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		root.setBackgroundColor(color("background_secondary"));
		root.setOrientation(LinearLayout.VERTICAL);
		
		// Root -> Main Scroll layout 
		
		ScrollView scrollView = new ScrollView(context);
		
		// Height 0 with weight 80 lets LinearLayout share out the height: with the buttons row at
		// weight 20, the body gets 80 / (80 + 20) = 80% and the buttons 20%.
		root.addView(scrollView, lp(LayoutParams.FILL_PARENT, 0, 80));
		
		// Root -> Main Scroll layout -> Main layout
		
		LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		
		scrollView.addView(mainLayout, lp(LayoutParams.FILL_PARENT, 0, 80));
		
		// Root -> Main Scroll layout -> Main layout -> Intro
		
		TextView intro = new TextView(context);
		intro.setId(id("update_introText"));
		intro.setText("(Intro text)");
		intro.setTextSize(18);
		intro.setTextColor(color("text_secondary"));
		// Centred horizontally with FILL_VERTICAL so the text fills the height it is given.
		intro.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.FILL_VERTICAL);
		
		mainLayout.addView(intro, lp(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0, dip(10), 0, dip(10)));
		
		// Root -> Main Scroll layout -> Main layout -> Version layout
		
		LinearLayout versionLayout = new LinearLayout(context);
		versionLayout.setId(id("update_version_layout"));
		versionLayout.setPadding(dip(4), dip(4), dip(4), dip(4));
		
		mainLayout.addView(versionLayout, lp(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		TextView versionLabel = new TextView(context);
		versionLabel.setId(id("update_version_label"));
		versionLabel.setText(string("update_version"));
		versionLabel.setTextSize(16);
		versionLabel.setTextColor(color("text_secondary"));
		versionLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		
		// Zero width with weight 30 against the value's 70 splits the row's free width 30% to 70%;
		// the value's 10 dp left margin is taken off before the split.
		versionLayout.addView(versionLabel, lp(0, LayoutParams.WRAP_CONTENT, 30));
		
		TextView version = new TextView(context);
		version.setId(id("update_version"));
		version.setText("(Version)");
		version.setTextColor(color("text_secondary"));
		
		// The value text gets the remaining 70% of the row, starting 10 dp from the label.
		versionLayout.addView(version, lp(0, LayoutParams.WRAP_CONTENT, 70, dip(10), 0, 0, 0));
		
		// Root -> Main Scroll layout -> Main layout -> Link layout
		
		LinearLayout linkLayout = new LinearLayout(context);
		linkLayout.setId(id("update_link_layout"));
		linkLayout.setPadding(dip(4), dip(4), dip(4), dip(4));
		
		mainLayout.addView(linkLayout, lp(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		TextView linkLabel = new TextView(context);
		linkLabel.setId(id("update_link_label"));
		linkLabel.setText(string("update_link"));
		linkLabel.setTextSize(16);
		linkLabel.setTextColor(color("text_secondary"));
		linkLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		
		linkLayout.addView(linkLabel, lp(0, LayoutParams.WRAP_CONTENT, 30));
		
		TextView link = new TextView(context);
		link.setId(id("update_link"));
		link.setText("(Link)");
		link.setTextColor(color("text_secondary"));
		link.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		
		linkLayout.addView(link, lp(0, LayoutParams.WRAP_CONTENT, 70, dip(10), 0, 0, 0));
		
		// Root -> Main Scroll layout -> Main layout -> Changelog layout
		
		LinearLayout changelogLayout = new LinearLayout(context);
		changelogLayout.setId(id("update_changelog_layout"));
		// FILL_VERTICAL gravity lets the label and the changelog scroll stretch to the row's
		// height.
		changelogLayout.setGravity(Gravity.FILL_VERTICAL);
		changelogLayout.setPadding(dip(4), dip(4), dip(4), dip(4));
		
		mainLayout.addView(changelogLayout, lp(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		TextView changelogLabel = new TextView(context);
		changelogLabel.setId(id("update_changelog_label"));
		changelogLabel.setText(string("update_changelog"));
		changelogLabel.setTextSize(16);
		changelogLabel.setTextColor(color("text_secondary"));
		changelogLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		
		changelogLayout.addView(changelogLabel, lp(0, LayoutParams.WRAP_CONTENT, 30));
		
		ScrollView changelogScroll = new ScrollView(context);
		changelogScroll.setId(id("update_changelog_scroll"));
		
		// The changelog scroll takes the 70% value column and the full row height, 10 dp after the
		// label.
		changelogLayout.addView(changelogScroll, lp(0, LayoutParams.FILL_PARENT, 70, dip(10), 0, 0, 0));
		
		TextView changelog = new TextView(context);
		changelog.setId(id("update_changelog"));
		changelog.setTextColor(color("text_secondary"));
		
		// The changelog text is the scroll view's single child and is given no placeholder text
		// here.
		changelogScroll.addView(changelog, lp(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		// Root -> Main Layout -> Warning
		
		TextView warning = new TextView(context);
		warning.setId(id("update_warningText"));
		warning.setText("(Warning)");
		warning.setTextSize(17);
		warning.setTextColor(color("text_secondary"));
		warning.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.FILL_VERTICAL);
		
		// Added to the body after the changelog row, so the warning appears last in the scrolled
		// area, with 10 dp above and below it.
		mainLayout.addView(warning, lp(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0, dip(10), 0, dip(10)));
		
		// Root -> Buttons Layout
		
		LinearLayout buttonsLayout = new LinearLayout(context);
		
		// Weight 20 against the body's 80 gives the button row the bottom fifth of the screen,
		// outside the scroll view so it stays visible.
		root.addView(buttonsLayout, lp(LayoutParams.FILL_PARENT, 0, 20));
		
		// Root -> Buttons Layout -> Skip Button
		
		Button skipBtn = new Button(context);
		skipBtn.setId(id("update_skip_btn"));
		skipBtn.setText(string("update_skip_btn"));
		
		// Zero width with weight 50 for each button splits the row into two equal halves.
		buttonsLayout.addView(skipBtn, lp(0, LayoutParams.WRAP_CONTENT, 50));
		
		// Root -> Buttons Layout -> Perform Button
		
		Button performBtn = new Button(context);
		performBtn.setId(id("update_perform_btn"));
		performBtn.setText(string("update_perform_btn"));
		
		buttonsLayout.addView(performBtn, lp(0, LayoutParams.WRAP_CONTENT, 50));
		
		return root;
	}
	
}
