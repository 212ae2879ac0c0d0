/*
 * Holds one media item's metadata as strings plus a status and a progress count, with helpers that
 * parse the numeric strings and build a two-line caption giving the description and a formatted
 * size.
 */
package com.project.mediacenter.common;

import com.project.mediacenter.R;

public final class ObjectInfo {
	public String mUrl;
	public String mName;
	public String mDescription;
	public String mAuthor;
	public String mDuration;
	public String mSaveFileName;
	public String mFileSize;
	public String mDateTime;

	public int mStatus;
	public long mProgress;

	/**
	 * A new item starts in the normal status with size "0", so the caption shows a size of 0
	 * before any size is set.
	 */
	public ObjectInfo() {
		mStatus = Define.OBJECT_STATUS_NORMAL;
		mFileSize = "0";
	}

	public ObjectInfo(ObjectInfo other) {
		mUrl = other.mUrl;
		mName = other.mName;
		mDescription = other.mDescription;
		mAuthor = other.mAuthor;
		mDuration = other.mDuration;
		mSaveFileName = other.mSaveFileName;
		mFileSize = other.mFileSize;
		mStatus = other.mStatus;
		mProgress = other.mProgress;
	}

	@Override
	public String toString() {
		return Common.getString(R.string.listitem_caption_describe) + mDescription + "\n" 
				+ Common.getString(R.string.listitem_caption_size) + Common.formatSizeShow(fileSizeToInt());
	}

	/**
	 * Null or empty text gives 0. Other text must be a decimal integer within int range, for
	 * example "2048" gives 2048; anything else makes Integer.valueOf throw NumberFormatException.
	 */
	public long fileSizeToInt() {
		return (mFileSize != null && mFileSize.length() > 0) ? (Integer
				.valueOf(mFileSize)) : 0;
	}

	public int durationTimeToInt() {
		return (mDuration != null && mDuration.length() > 0) ? (Integer
				.valueOf(mDuration)) : 0;
	}
}
