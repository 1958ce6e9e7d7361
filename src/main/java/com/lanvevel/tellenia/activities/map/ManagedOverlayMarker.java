/*
 * An overlay-manager item that carries a JSON info object and an optional profile photo and paints
 * itself through a custom Drawable. Each getMarker call builds a new InfoDrawable that draws the
 * base marker, then the photo scaled to a square above the pin's shadow. It also draws small
 * comment and photo icons when the info has non-null "comment" or "photos" entries. Every icon
 * position is computed from the base marker's bounds, which the drawable copies, so the base
 * marker needs bounds before it is drawn. The public info field lets tap handlers read the item's
 * data.
 */
package com.lanvevel.tellenia.activities.map;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.gson.JsonObject;
import com.tellenia.android.snapp.R;
import com.lanvevel.tellenia.activities.BaseActivity;

import de.android1.overlaymanager.ManagedOverlayItem;

public class ManagedOverlayMarker extends ManagedOverlayItem
{
	
	private Drawable marker;
	private Activity context;
	private Bitmap profile_photo;
	
	public JsonObject info;
	
	
	public ManagedOverlayMarker(GeoPoint point, String name, String snippet,Drawable drawable,JsonObject info,Activity context,String profile_photo_url,Bitmap profile_photo) {
		super(point, name, snippet);
		this.marker=drawable;
		this.info=info;
		this.context=context;
		this.profile_photo=profile_photo;
		
		// The same drawable is kept in the marker field, whose bounds and draw calls InfoDrawable
		// relies on.
		setMarker(marker);
	}
	
	@Override
	public Drawable getMarker(int stateBitset) {
		// wrap the marker in a drawable that adds the photo and info icons
		Drawable _drawable = new InfoDrawable(info,profile_photo);
		setState(_drawable, stateBitset);
		// Copying the base marker's bounds puts both drawables in the same coordinate frame, with
		// the origin at the anchor point.
		_drawable.setBounds(marker.getBounds());
		return _drawable;
	}
	
	private class InfoDrawable extends Drawable
	{
		private JsonObject info;
		/**
		 * This is the vertical gap in pixels between the anchor and the bottom of the photo and
		 * icons.
		 */
		private int shadowHeight;
		private Drawable icon_photo=null;
		private Drawable icon_shoutout=null;
		private int shoutoutIconWidth=0;
		private int icon_padding=0;

		private Bitmap resizedBitmap;
		private int newWidth;
		private int newHeight;
		public InfoDrawable(JsonObject info,Bitmap profile_photo)
		{
			this.info=info;
			shadowHeight=BaseActivity.spToPixels(17);
			icon_padding=BaseActivity.spToPixels(3);
			
			
			// Scales to a square of spToPixels(50) on each side without keeping the aspect ratio.
			// E.g. with spToPixels(50)=50, a 100x200 photo gets scales 0.5 and 0.25.
			if(profile_photo!=null){
				int width = profile_photo.getWidth();
				int height = profile_photo.getHeight();
				newWidth = BaseActivity.spToPixels(50);
				newHeight = BaseActivity.spToPixels(50);
	
				// calculate the scale
				float scaleWidth = ((float) newWidth) / width;
				float scaleHeight = ((float) newHeight) / height;
				
				// create a matrix for the manipulation
				Matrix matrix = new Matrix();
				// resize the bit map
				matrix.postScale(scaleWidth, scaleHeight);
	
				// recreate the new Bitmap
				resizedBitmap = Bitmap.createBitmap(profile_photo, 0, 0, width, height, matrix, true);

			}
		
		}
		@Override
		public void draw(Canvas c)
		{
			
			marker.draw(c);
			
			int shoutoutOffset=0;
			if(resizedBitmap!=null){
				// The photo is centred horizontally on the anchor with its bottom shadowHeight
				// above it; with spToPixels giving 50 and 17, its top-left is at (-25, -67).
				c.drawBitmap(resizedBitmap, 0-newWidth/2, 0-(shadowHeight+newHeight), null);

			}
			
			
			if(info!=null)
			{
				
				// The offset starts at spToPixels(2). When a comment icon is shown, it drops by
				// that icon's width plus 4, which moves the photo icon right past it.
				shoutoutOffset+=BaseActivity.spToPixels(2);
				if(info.get("comment")!=null&&!info.get("comment").isJsonNull())
				{
					if(icon_shoutout==null)
					{
						 icon_shoutout=context.getResources().getDrawable(R.drawable.map_icon_shoutout);
						 shoutoutIconWidth=BaseActivity.spToPixels(11);
						 int icon_shoutout_height=BaseActivity.spToPixels(10);
						 // With a marker 40 wide, padding 3 and icon width 11, this gives left -17
						 // and right -6, and with height 10 and shadow 17, top -27 and bottom -17.
						 icon_shoutout.setBounds(0-((marker.getBounds().width()/2)-icon_padding),0-(shadowHeight+icon_shoutout_height),0-(((marker.getBounds().width()/2)-shoutoutIconWidth)-icon_padding),0-shadowHeight);
					}
					icon_shoutout.draw(c);
					shoutoutOffset-=((shoutoutIconWidth)+4);
				}
				
				
			if(info.get("photos")!=null&&!info.get("photos").isJsonNull())
			{
				if(icon_photo==null)
				{
				 icon_photo=context.getResources().getDrawable(R.drawable.map_icon_photo);
				 int icon_photo_width=BaseActivity.spToPixels(12);
				 int icon_photo_height=BaseActivity.spToPixels(9);
				 // With a marker 40 wide, padding 3, icon width 12 and spToPixels(2)=2, the icon
				 // spans -19 to -7 without a comment icon; after a comment icon shifts the offset
				 // to -13, it spans -4 to 8.
				 icon_photo.setBounds(0-((marker.getBounds().width()/2)-icon_padding+shoutoutOffset),0-(shadowHeight+icon_photo_height),0-(((marker.getBounds().width()/2)-icon_photo_width)-icon_padding+shoutoutOffset),0-shadowHeight);
				}
				icon_photo.draw(c);	
			}
			

			}
			
		}

		@Override
		public int getOpacity() {
			// The drawable always reports itself as translucent, and the two setters below do
			// nothing, so alpha or tint changes from state or callers have no effect.
			return PixelFormat.TRANSLUCENT;
		}

		@Override
		public void setAlpha(int alpha) {
			
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			
		}
	}
}
