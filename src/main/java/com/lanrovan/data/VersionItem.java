/*
 * Moves one version entry between components as a Parcelable: four strings, written and read back
 * in one fixed order.
 */
package com.lanrovan.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One published app version from the server: its attributes and, as content, the download URL.
 */
public class VersionItem implements Parcelable {

	public static final Parcelable.Creator CREATOR = new VersionItemCreator();

	public String verId;
	public String description;
	public String version;
	public String content;

	public VersionItem() {
	}

	/**
	 * Reads the strings in the order writeToParcel writes them. Changing one order without the
	 * other silently swaps the fields.
	 */
	public VersionItem(Parcel source) {
		verId = source.readString();
		description = source.readString();
		version = source.readString();
		content = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(verId);
		dest.writeString(description);
		dest.writeString(version);
		dest.writeString(content);
	}
}
