/*
 * Parcelable record for one media item or list entry, holding display strings, a path, an id and a
 * type byte. writeToParcel and readFromParcel must keep the same field order, because CREATOR
 * reads the values back by position. Each constructor fills a different subset of fields, and type
 * stays TYPE_NORMAL unless a constructor sets it.
 */
package com.project.mediacenter.common;

import android.os.Parcel;
import android.os.Parcelable;

public class DataEntity implements Parcelable{
	
	public final static byte TYPE_PATH	  = 0x00; //路径
	public final static byte TYPE_FILE	  = 0x01;
	public final static byte TYPE_DB      = 0x02;
	public final static byte TYPE_MT_URL  = 0x03; //播放的是MT URL类型
	public final static byte TYPE_DOWNLOAD  = 0x04; //播放的是DOWNLOAD URL类型
	
	public final static byte TYPE_NORMAL  = 100;

	public static final Parcelable.Creator<DataEntity> CREATOR = new Creator<DataEntity>() {
		public DataEntity createFromParcel(Parcel source) {
			DataEntity msg = new DataEntity();
			msg.readFromParcel(source);
			return msg;
		}

		public DataEntity[] newArray(int size) {
			return new DataEntity[size];
		}
	};
    
    public String duration;
    /**
     * 专辑封面文件路径
     */
    public String albumImagePath;
    public String artist;
    
    public String displayname;
    
    public String title;
    public String mimetype;
    public String size;//文件大小
    
    /**
     * The default 100 stays clear of the 0x00–0x04 kinds above.
     */
    public byte type = TYPE_NORMAL;
    
    public String path;
    public String id;
    

    public DataEntity() {
    	
	}
    
    public DataEntity(String title) {
    	this.title = title;
	}
    
    public DataEntity(String title, String displayname) {
    	this.title = title;
    	this.displayname = displayname;
	}
    
    public DataEntity(String path, String displayname, byte type) {
    	this.path = path;
    	this.displayname = displayname;
    	this.type = type;
	}
    
    /**
     * Marks the entry as TYPE_MT_URL; the first two arguments come in the opposite order from the
     * (path, displayname, type) constructor.
     */
    public DataEntity(String displayname, String path, String size) {
    	this.type = TYPE_MT_URL;
    	this.displayname = displayname;
    	this.path = path;
    	this.size = size;
	}
    
    /**
     * Null or empty size gives 0 and "4096" gives 4096; since it parses with Integer.valueOf, text
     * that is not a number or is above Integer.MAX_VALUE throws NumberFormatException.
     */
    public long getSize() {
    	long temp = 0;
    	if (size != null && size.length() > 0)
    		temp = Integer.valueOf(size);
    	return temp;
    }
    
    @Override
	public int describeContents() {
		return 0;
	}

    @Override
	public void writeToParcel(Parcel dest, int flags) {
    	dest.writeString(displayname);
		dest.writeString(path);
		dest.writeString(duration);
		dest.writeString(albumImagePath);
		dest.writeString(artist);
		dest.writeString(title);
		dest.writeString(mimetype);
		dest.writeString(size);
		// The type goes in as one byte between size and id, and readFromParcel reads it back at
		// that same position.
		dest.writeByte(type);
		dest.writeString(id);
	}

    
    private final void readFromParcel(Parcel source) {
    	displayname = source.readString();
    	path   = source.readString();
    	duration = source.readString();
    	albumImagePath = source.readString();
    	artist = source.readString();
    	title = source.readString();
    	mimetype = source.readString();
    	size = source.readString();
    	type = source.readByte();
    	id = source.readString();
	}
}
