/*
 * Builds the view for one row of a users list: a RelativeLayout with a background drawable, an
 * avatar image at its left and a bold user name placed to the avatar's right. The avatar and name
 * views are kept in fields, so they can be reached after build returns.
 */
package com.garbero.android.ui.resources.layout;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbero.android.ui.resources.ResourceManager;

/**
 * Layout for an item of the users list.
 */
public class UsersListItemLayout extends BaseLayout
{
	private ImageView avatar;
	private TextView userName;

	public UsersListItemLayout(Context context, ResourceManager resourceManager)
	{
		super(context, resourceManager);
	}

	@Override
	public View build()
	{
		RelativeLayout item = new RelativeLayout(context);
		item.setBackgroundDrawable(getResourceManager().getDrawable("users_list_item_background"));

		// The avatar must be added first, because the name's RIGHT_OF rule reads avatar.getId().
		// The avatar has to exist with its id set before addUserNameText runs.
		addAvatarImage(item);
		addUserNameText(item);

		return item;
	}

	private void addAvatarImage(RelativeLayout item) 
	{
		avatar = new ImageView(context);
		// Children that are not focusable and copy their parent's state leave focus to the row and
		// draw the row's pressed or selected look.
		avatar.setFocusable(false);
		avatar.setDuplicateParentStateEnabled(true);
		avatar.setId(id("user_avatar"));
		avatar.setScaleType(ImageView.ScaleType.FIT_XY);
		
		item.addView(avatar, margins(rlpParent(dip(44.0F), dip(48.0F), true, false, false, false), 0, 0, dip(5.0F), 0));
	}

	private void addUserNameText(RelativeLayout item)
	{
		userName = new TextView(context);
		userName.setFocusable(false);
		userName.setDuplicateParentStateEnabled(true);
		userName.setId(id("user_name"));
		userName.setTextSize(18);
		userName.setTextColor(color("text_secondary"));
		userName.setTypeface(Typeface.DEFAULT_BOLD);
		userName.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

		RelativeLayout.LayoutParams rlparams = rlpCenter(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT, false, true);
		rlparams.addRule(RelativeLayout.RIGHT_OF, avatar.getId());
		
		item.addView(userName, rlparams);
	}
}
