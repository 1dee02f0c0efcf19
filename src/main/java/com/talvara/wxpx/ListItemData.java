/*
 * Holds one news or video list entry and carries it between components as a Parcelable.
 * writeToParcel and createFromParcel must keep the same field order. The date travels as
 * milliseconds and is rebuilt into a fresh Time.
 */
package com.talvara.wxpx;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Time;

public class ListItemData implements Parcelable {
	public static final String TYPE_NEWS = "NEWS";
	public static final String TYPE_VOD = "VOD";

	public String title;
	public String description;
	public String imageUrl;
	public float score;
	public boolean showScore;
	public Time date;
	public String type;
	public String itemUrl;
	public String videoUrl;
	public int length;

	public ListItemData(String title, String description, String imageUrl, float score, boolean showScore,
			String type, String itemUrl, Time date, int length, String videoUrl) {
		this.title = title;
		this.description = description;
		this.imageUrl = imageUrl;
		this.score = score;
		this.showScore = showScore;
		this.type = type;
		this.itemUrl = itemUrl;
		this.date = date;
		this.length = length;
		this.videoUrl = videoUrl;
	}

	/**
	 * Leaves type, itemUrl and date null and length 0, so date must be set before the object is
	 * parcelled.
	 */
	public ListItemData() {
		title = null;
		description = null;
		imageUrl = null;
		videoUrl = null;
		score = 0.0F;
		showScore = false;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(imageUrl);
		dest.writeFloat(score);
		dest.writeByte((byte) (showScore ? 1 : 0));
		dest.writeString(type);
		dest.writeString(itemUrl);
		dest.writeString(videoUrl);
		// A null date throws here. toMillis(true) ignores the daylight-saving flag when
		// converting.
		dest.writeLong(date.toMillis(true));
		dest.writeInt(length);
	}

	public final static Parcelable.Creator<ListItemData> CREATOR = new Creator<ListItemData>() {
		@Override
		public ListItemData createFromParcel(Parcel source) {
			ListItemData p = new ListItemData();
			p.title = source.readString();
			p.description = source.readString();
			p.imageUrl = source.readString();
			p.score = source.readFloat();
			// Any byte other than 1 reads back as false; writeToParcel writes only 1 or 0.
			p.showScore = source.readByte() == 1;
			p.type = source.readString();
			p.itemUrl = source.readString();
			p.videoUrl = source.readString();
			Time time = new Time();
			time.set(source.readLong());
			p.date = time;
			p.length = source.readInt();
			return p;
		}

		@Override
		public ListItemData[] newArray(int size) {
			return new ListItemData[size];
		}

	};
}
