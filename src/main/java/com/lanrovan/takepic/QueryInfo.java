/*
 * Holds the filter settings of a record query (period and time range, several ids, keyword,
 * remark, amount and time bounds, sort mode, mask, status and flags) and carries them between
 * Android components as a Parcelable. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, and CREATOR is the factory Android uses to rebuild instances.
 * setPeriod derives startTime and endTime from a period type through SimpleDate, and equals
 * compares the filter fields to decide whether two queries match.
 */
package com.lanrovan.takepic;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanrovan.util.SimpleDate;

import java.util.Date;

public class QueryInfo implements Parcelable {
	public int period = 10;
	public long startTime = 0;
	public long endTime = 0;
	public int typeId = -1;
	public int accountId = -1;
	public int memberId = -1;
	public int sortId = -1;
	public String keyword = "";

	private String remark = "";
	private long minAmount = -1;
	private long maxAmount = -1;
	public long minTime = -1;
	public long maxTime = -1;
	private int sourceId = -1;
	private int targetId = -1;
	private int bookId = -1;
	private int subTypeId = -1;
	private int mainTypeId = -1;
	public int status = -1;
	private int statFlag = 0;

	private int sortMode = 0;
	/**
	 * 15 is the sum of the other four options 1, 2, 4 and 8, so the default mask has all four bits
	 * set.
	 */
	private int mask = 15;
	private int[] maskOptions = { 15, 1, 2, 4, 8 };

	public int flag;

	private int extra;

	/**
	 * Fields must be read in the same order and with the same types that writeToParcel writes
	 * them. sortMode comes right after sourceId, not among the other ids. A field added to one
	 * method must go at the same position in the other, or every later field is read from the
	 * wrong place.
	 */
	QueryInfo(Parcel p) {
		period = p.readInt();
		startTime = p.readLong();
		endTime = p.readLong();
		typeId = p.readInt();
		accountId = p.readInt();
		memberId = p.readInt();
		sortId = p.readInt();
		keyword = p.readString();
		remark = p.readString();
		minAmount = p.readLong();
		maxAmount = p.readLong();
		minTime = p.readLong();
		maxTime = p.readLong();
		sourceId = p.readInt();
		sortMode = p.readInt();
		targetId = p.readInt();
		bookId = p.readInt();
		mask = p.readInt();
		subTypeId = p.readInt();
		mainTypeId = p.readInt();
		statFlag = p.readInt();
		status = p.readInt();
		flag = p.readInt();
		extra = p.readInt();
	}

	public QueryInfo() {
	}

	/**
	 * Both Dates start at the current time. SimpleDate.setRangeByType then sets them to the range
	 * for this period type, and both are converted with toDateNumber, so startTime and endTime
	 * hold date numbers for that range.
	 */
	public final void setPeriod(int type) {
		period = type;
		Date startDate = new Date();
		Date endDate = new Date();
		SimpleDate.setRangeByType(period, startDate, endDate);
		startTime = SimpleDate.toDateNumber(startDate.getTime());
		endTime = SimpleDate.toDateNumber(endDate.getTime());
	}

	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object p) {
		if (!(p instanceof QueryInfo))
			return false;
		QueryInfo rhs = (QueryInfo) p;
		return (period == rhs.period && startTime == rhs.startTime && endTime == rhs.endTime
				&& typeId == rhs.typeId && accountId == rhs.accountId && memberId == rhs.memberId
				&& sortId == rhs.sortId && keyword.equals(rhs.keyword) && remark.equals(rhs.remark)
				&& minAmount == rhs.minAmount && maxAmount == rhs.maxAmount
				&& minTime == rhs.minTime && maxTime == rhs.maxTime && sourceId == rhs.sourceId
				&& sortMode == rhs.sortMode && targetId == rhs.targetId && bookId == rhs.bookId && mask == rhs.mask
				&& subTypeId == rhs.subTypeId && mainTypeId == rhs.mainTypeId
				&& statFlag == rhs.statFlag && status == rhs.status && extra == rhs.extra);
	}

	/**
	 * This write order is the format the Parcel constructor reads back.
	 */
	public void writeToParcel(Parcel p, int flags) {
		p.writeInt(period);
		p.writeLong(startTime);
		p.writeLong(endTime);
		p.writeInt(typeId);
		p.writeInt(accountId);
		p.writeInt(memberId);
		p.writeInt(sortId);
		p.writeString(keyword);
		p.writeString(remark);
		p.writeLong(minAmount);
		p.writeLong(maxAmount);
		p.writeLong(minTime);
		p.writeLong(maxTime);
		p.writeInt(sourceId);
		p.writeInt(sortMode);
		p.writeInt(targetId);
		p.writeInt(bookId);
		p.writeInt(mask);
		p.writeInt(subTypeId);
		p.writeInt(mainTypeId);
		p.writeInt(statFlag);
		p.writeInt(status);
		p.writeInt(flag);
		p.writeInt(extra);
	}

	/**
	 * By the Parcelable convention, Android looks up this static field to recreate a QueryInfo
	 * from a Parcel.
	 */
	public static final Parcelable.Creator<QueryInfo> CREATOR = new QueryInfoCreator();
}
