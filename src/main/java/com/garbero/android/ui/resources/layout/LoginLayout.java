/*
 * Fills the shared activity frame with a login screen: a version strip pinned to the bottom and,
 * above it, a ViewFlipper holding two alternative login panels. The panel at QUICK_LOGIN is a hint
 * over a list of users; the one at MANUAL_LOGIN is a scrolling form with login and password fields
 * and two buttons. The version text and the list contents are not set here, and the views carry
 * ids generated by name through which the built tree can be searched.
 */
package com.garbero.android.ui.resources.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.garbero.android.device.DeviceUtils;
import com.garbero.android.ui.resources.ResourceManager;

public class LoginLayout extends ActivityLayout {
	
	public LoginLayout(Context context, ResourceManager resourceManager) {
		super(context, resourceManager);
	}

	@Override
	public String getTitle() {
		return string("login_title");
	}
	
	@Override
	public void fillContent(LinearLayout content) {
		
		RelativeLayout frame = new RelativeLayout(context);
		// A RelativeLayout filling the whole content area lets the flipper be placed relative to
		// the version strip.
		content.addView(frame, lp(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		// The version strip is 30 dp tall, pinned to the bottom, with 10 dp margins on every side.
		frame.addView(createAppVersionTextView(), 
				margins(
						rlpParent(LayoutParams.FILL_PARENT, dip(30), false, false, false, true),
						dip(10)));
		
		// rlpCenter with (true, false) adds CENTER_HORIZONTAL; the ABOVE rule keeps the flipper
		// clear of the version strip and works only if id("app_version") matches the id set in
		// createAppVersionTextView.
		RelativeLayout.LayoutParams rlparams = rlpCenter(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true, false);
		rlparams.addRule(RelativeLayout.ABOVE, id("app_version"));
		
		frame.addView(createLoginLayoutsFlipper(), rlparams);
	}
	
	private TextView createAppVersionTextView() {
		
		TextView appVersion = new TextView(context);
		appVersion.setId(id("app_version"));
		appVersion.setTextSize(16);
		appVersion.setTextColor(Color.BLACK);
		appVersion.setBackgroundColor(Color.rgb(243, 243, 243));
		appVersion.setTypeface(Typeface.SANS_SERIF);
		appVersion.setGravity(Gravity.CENTER);
		
		return appVersion;
	}
	
	private ViewFlipper createLoginLayoutsFlipper() {
		
		ViewFlipper vf = new ViewFlipper(context);
		vf.setId(id("layouts_flipper"));
		// Children are added at the indexes named by the constants; quick login must go in first,
		// because adding at index 1 to an empty flipper is out of range.
		vf.addView(createLayoutForQuickLogin(), QUICK_LOGIN);
		vf.addView(createLayoutForManualLogin(), MANUAL_LOGIN);
		
		return vf;
	}
	
	private LinearLayout createLayoutForLogin(String layoutId) {
		
		LinearLayout layout = new LinearLayout(context);
		layout.setId(id(layoutId));
		layout.setOrientation(LinearLayout.VERTICAL);
		// Gives every login panel a full-size default, used where it is added without explicit
		// params.
		layout.setLayoutParams(lp(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		return layout;
	}
	
	private ViewGroup createLayoutForQuickLogin() {
		
		LinearLayout content = createLayoutForLogin("quick_login_layout");
		
		TextView hint = new TextView(context);
		hint.setText(string("login_quickLoginHint"));
		hint.setTextColor(color("text_secondary"));
		
		// The hint spans the width with a 10 dp gap below it before the list.
		content.addView(hint, margins(lp(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT), 0, 0, 0, dip(10)));
		content.addView(createUsersListView(), lp(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		return content;
	}
	
	private ListView createUsersListView() {
		
		ListView users = new ListView(context);
		users.setId(id("users_list"));
		// Tells the list it is drawn over opaque white, the colour it uses for cached drawing
		// while scrolling.
		users.setCacheColorHint(Color.rgb(255, 255, 255));
		
		return users;
	}
	
	private ViewGroup createLayoutForManualLogin() {
		
		ScrollView scrollView = new ScrollView(context);
		scrollView.setLayoutParams(lp(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		LinearLayout content = createLayoutForLogin("manual_login_layout");
		// A ScrollView takes one child, so the fields go into this panel and the panel becomes
		// that single child.
		scrollView.addView(content);
		
		content.addView(createLoginEditText(), lp(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		// The password field sits 2 dp below the login field.
		content.addView(createPasswordEditText(), lp(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0, dip(2), 0, 0));
		content.addView(createLoginButtons(), lp(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		return scrollView;
	}
	
	private EditText createLoginEditText() {
		
		EditText login = new EditText(context);
		login.setId(id("email_edit"));
		login.setHint("Login");
		login.setHintTextColor(color("emphasize_color"));
		login.setTextSize(18);
		login.setTypeface(Typeface.SANS_SERIF);
		// Text input with the email-address variation.
		login.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		
		return login;
	}
	
	private EditText createPasswordEditText() {
		
		EditText password = new EditText(context);
		password.setId(id("password_edit"));
		password.setHint("Password");
		password.setHintTextColor(color("emphasize_color"));
		password.setTextSize(18);
		
		int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
		
		// The no-suggestions flag is added only when supportsApiVersion(5) is true, since that
		// flag belongs to API level 5.
		if (DeviceUtils.supportsApiVersion(5)) {
			inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		}
		
		password.setInputType(inputType);
		// The password variation sets a monospace typeface, so the sans-serif one follows it.
		password.setTypeface(Typeface.SANS_SERIF);
		// The input type is the password variation, and the characters are masked by this
		// transformation method.
		password.setTransformationMethod(new PasswordTransformationMethod());
		
		return password;
	}
	
	private LinearLayout createLoginButtons() {
		
		LinearLayout buttons = new LinearLayout(context);
		buttons.setId(id("login_buttons"));
		buttons.setPadding(dip(2), dip(2), dip(2), dip(2));
		buttons.setOrientation(LinearLayout.VERTICAL);
		
		// Both buttons span the width; the first gets 15 dp above and 10 dp below, the second 2 dp
		// above and 10 dp below.
		buttons.addView(createNormalLoginButton(), margins(lp(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT), 0, dip(15), 0, dip(10)));
		buttons.addView(createAnonymousLoginButton(), margins(lp(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT), 0, dip(2), 0, dip(10)));
		
		return buttons;
	}
	
	private Button createNormalLoginButton() {
		
		Button normalLogin = new Button(context);
		normalLogin.setId(id("btn_login"));
		normalLogin.setText(string("login_login_button"));
		normalLogin.setBackgroundDrawable(drawable("green_button"));
		normalLogin.setTextColor(Color.WHITE);
		normalLogin.setTextSize(18);
		normalLogin.setTypeface(Typeface.DEFAULT_BOLD);
		normalLogin.setGravity(Gravity.CENTER);
		
		return normalLogin;
	}
	
	private Button createAnonymousLoginButton() {
		
		Button anonLogin = new Button(context);
		anonLogin.setId(id("btn_anon_login"));
		anonLogin.setText(string("login_anon_login_button"));
		anonLogin.setBackgroundDrawable(drawable("green_button"));
		anonLogin.setTextColor(Color.WHITE);
		anonLogin.setTextSize(18);
		anonLogin.setTypeface(Typeface.DEFAULT_BOLD);
		anonLogin.setGravity(Gravity.CENTER);
		
		return anonLogin;
	}
	
	/**
	 * Child indexes inside the layouts_flipper view, matching the order used in
	 * createLoginLayoutsFlipper.
	 */
	public static final int QUICK_LOGIN  = 0;
	public static final int MANUAL_LOGIN = 1;
	
}
