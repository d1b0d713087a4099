/*
 * Parcelable creator that rebuilds a QueryInfo from a parcel and makes typed QueryInfo arrays.
 */
package com.lanrovan.takepic;

import android.os.Parcel;
import android.os.Parcelable;

final class QueryInfoCreator implements Parcelable.Creator {
	
	@Override
	public final Object createFromParcel(final Parcel in) {
		return new QueryInfo(in);
	}
	
	@Override
	public final Object[] newArray(final int size) {
		return new QueryInfo[size];
	}
}
