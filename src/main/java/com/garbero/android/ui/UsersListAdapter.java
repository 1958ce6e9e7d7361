/*
 * Feeds the quick-login ListView from its own copy of the User array. Each row is inflated by name
 * through the ResourceManager and shows the user's name. The avatar is requested from
 * AsyncImageLoader and set on the row's ImageView when a drawable arrives.
 */
package com.garbero.android.ui;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbero.android.common.User;
import com.garbero.android.ui.resources.ResourceManager;
import com.garbero.android.ui.util.AsyncImageLoader;
import com.garbero.android.util.LibLog;

public class UsersListAdapter extends BaseAdapter {

	private static final String TAG = UsersListAdapter.class.getSimpleName();

	private User[] users;
	private ResourceManager resManager;
	private AsyncImageLoader imageLoader;

	public UsersListAdapter(ResourceManager resMan, User[] users) {
		super();
		// Copies the array, so later changes to the caller's array do not affect the list. The
		// User objects themselves are shared, and users must not be null.
		this.users = users.clone();
		this.resManager = resMan;
		this.imageLoader = new AsyncImageLoader();
	}
	
	@Override
	public int getCount() {
		return users.length;
	}

	@Override
	public Object getItem(int position) {
		return users[position];
	}

	@Override
	public long getItemId(int position) {
		String email = users[position].getEmail();
		// Derives the id from the email's hash, so every user needs a non-null email. Two emails
		// with equal hashes get the same id.
		return email.hashCode();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (position < 0 || position >= users.length) {
			throw new IndexOutOfBoundsException("Invalid users' list item index");
		}
		final User user = users[position];
		// Inflates a new row on each call and does not reuse convertView.
		View cv = resManager.getLayoutView("users_list_item");
		final ImageView avatar = (ImageView) resManager.findViewByName(cv, "user_avatar");
		loadAvatar(position, user, avatar);
		TextView txt = (TextView) resManager.findViewByName(cv, "user_name");
		txt.setText(user.getName());
		return cv;
	}

	private void loadAvatar(final int position, final User user, final ImageView avatar) {
		if (user.getAvatarUrl() != null) {
			// The request key is the row position as text. The callback writes to the ImageView
			// captured for that row, and a null drawable leaves the image unchanged.
			imageLoader.loadImage(Integer.toString(position), user.getAvatarUrl(),
					new AsyncImageLoader.Callback() {
						@Override
						public void onImageLoaded(Drawable imageDrawable) {
							if (imageDrawable != null) {
								LibLog.i(TAG, "Avatar #" + position + " loaded from URL: " + user.getAvatarUrl());
								avatar.setImageDrawable(imageDrawable);
							}
						}
					});
		}
	}
}
