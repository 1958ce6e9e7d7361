/*
 * Pairs a build number with a display name and lets Android pass the pair between components as a
 * Parcelable. writeToParcel and CREATOR must handle the same fields in the same order.
 */
package com.garbero.android.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A version: its number (as the build counts) and its name (as people read it).
 */
public class Version implements Parcelable
{
	public static final Parcelable.Creator<Version> CREATOR = new Parcelable.Creator<Version> ()
	{
		@Override
		public Version[] newArray (int size)
		{
			return new Version[size];
		}
		@Override
		public Version createFromParcel (Parcel source)
		{
			// Reads the number and then the name, the order writeToParcel writes them; reordering
			// either side would mix up the fields.
			return new Version (source.readInt (), source.readString ());
		}
	};

	private int number;
	public int getNumber ()
	{
		return number;
	}

	private String name;
	public String getName ()
	{
		return name;
	}

	public Version (int number, String name)
	{
		this.number = number;
		this.name = name;
	}

	@Override
	public String toString ()
	{
		return name + " (" + number + ")";
	}

	@Override
	public int describeContents ()
	{
		return 0;
	}

	@Override
	public void writeToParcel (Parcel dest, int flags)
	{
		dest.writeInt (number);
		dest.writeString (name);
	}
}
