/*
 * Parcelable creator that rebuilds VersionItem objects from a Parcel and allocates VersionItem
 * arrays of a requested size.
 */
package com.lanrovan.data;

import android.os.Parcel;
import android.os.Parcelable;

final class VersionItemCreator implements Parcelable.Creator {

	@Override
	public final Object createFromParcel(Parcel source) {
		return new VersionItem(source);
	}
	
	@Override
	public final Object[] newArray(int size) {
		return new VersionItem[size];
	}
}
