/*
 * Fills the shared activity frame with a problem-report form inside a scroll view: a prompt, a
 * multi-line message field, and a block that pairs a screenshot image with dotted lines listing
 * what the report includes. The message field, image and include lines get ids generated by name,
 * and the image is given no drawable here.
 */
package com.garbero.android.ui.resources.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garbero.android.ui.resources.ResourceManager;

public class ProblemLayout extends ActivityLayout {
	
	public ProblemLayout(Context context, ResourceManager resourceManager) {
		super(context, resourceManager);
	}
	
	@Override
	public String getTitle() {
		return string("problem_title");
	}
	
	@Override
	public void fillContent(LinearLayout content) {
		
		ScrollView scrollView = new ScrollView(context);
		scrollView.setLayoutParams(lp(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		content.addView(scrollView);
		
		LinearLayout scrolledContent = new LinearLayout(context);
		scrolledContent.setId(id("scrolled_content"));
		scrolledContent.setOrientation(LinearLayout.VERTICAL);
		scrolledContent.setLayoutParams(lp(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		// A ScrollView takes one child, so every form view goes into this vertical layout.
		scrollView.addView(scrolledContent);
		
		TextView prompt = new TextView(context);
		prompt.setText(string("problem_prompt"));
		prompt.setTextSize(16);
		prompt.setTypeface(Typeface.SANS_SERIF);
		prompt.setTextColor(Color.BLACK);
		scrolledContent.addView(prompt, lp(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, dip(4)));
		
		EditText messageEdit = new EditText(context);
		messageEdit.setId(id("message_edit"));
		messageEdit.setTextSize(18);
		messageEdit.setTypeface(Typeface.SANS_SERIF);
		// The multi-line flag lets the field wrap and take new lines, and the short-message
		// variation sets the keyboard style.
		messageEdit.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE
				| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		messageEdit.setMinLines(3);
		messageEdit.setHint(string("problem_hint"));
		// With at least three lines, top-left gravity keeps typed text at the top of the taller
		// box instead of centred in it.
		messageEdit.setGravity(Gravity.TOP | Gravity.LEFT);
		scrolledContent.addView(messageEdit, lp(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, dip(3)));
		
		// One height, 140 dp, is shared by the image and the description column so both stand
		// equally tall.
		int infoLayoutHeight = dip(140);
		
		RelativeLayout infoLayout = new RelativeLayout(context);
		scrolledContent.addView(infoLayout, lp(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 
				dip(2), dip(2), dip(2), dip(2)));
		
		ImageView screen = new ImageView(context);
		screen.setId(id("screenshot_img"));
		screen.setPadding(dip(2), dip(2), dip(2), dip(2));
		screen.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The image is 80 dp wide, pinned left and centred vertically, and its 8 dp right margin
		// separates it from the column placed RIGHT_OF it.
		RelativeLayout.LayoutParams rlparams = rlpParent(dip(80), infoLayoutHeight, true, false, false, false);
		rlparams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		ViewGroup.MarginLayoutParams lparams = margins(rlparams, dip(2), 0, dip(8), 0);
		infoLayout.addView(screen, lparams);
		
		LinearLayout descLayout = new LinearLayout(context);
		descLayout.setOrientation(LinearLayout.VERTICAL);
		descLayout.setGravity(Gravity.TOP | Gravity.LEFT);
		rlparams = rlpParent(LayoutParams.WRAP_CONTENT, infoLayoutHeight, false, false, false, false);
		// RIGHT_OF refers to the image by the id set on it above, so the column starts after the
		// image and its margin.
		rlparams.addRule(RelativeLayout.RIGHT_OF, screen.getId());
		infoLayout.addView(descLayout, rlparams);
		
		TextView includes = new TextView(context);
		includes.setText(string("problem_includes"));
		includes.setTypeface(Typeface.SANS_SERIF);
		includes.setTextColor(Color.GRAY);
		descLayout.addView(includes, lp(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		// Adds one line per key; each key forms both the id name and the string name, so "logs"
		// gives problem_includes_logs for each.
		for (String inc : new String[] { "screen", "logs", "comment" } ) {
			TextView txtIncl = new TextView(context);
			txtIncl.setId(id("problem_includes_" + inc));
			txtIncl.setText(string("problem_includes_" + inc));
			txtIncl.setTypeface(Typeface.SANS_SERIF);
			txtIncl.setTextColor(Color.GRAY);
			// The dot drawable is drawn left of the text at its own size, with a 2 dp gap.
			txtIncl.setCompoundDrawablesWithIntrinsicBounds(drawable("dot"), null, null, null);
			txtIncl.setCompoundDrawablePadding(dip(2));
			// Each line is indented 20 dp beneath the heading.
			descLayout.addView(txtIncl, lp(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, dip(20), 0, 0, 0));
		}
	}
	
}
