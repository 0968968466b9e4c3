/*
 * Describes one comics website entry as four strings: an id, a site name, a link and the name of
 * the latest chapter. It can travel through an Android Parcel, using CREATOR and the private
 * Parcel constructor, or through Java object serialization, since it also implements Serializable.
 */
package com.velvoto.javabean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ComicswebsitesData implements Parcelable,Serializable{
	/**
	 * Fixed stream version; Java serialization rejects a stored object whose class declares a
	 * different value.
	 */
	private static final long serialVersionUID = 1L;
	
	private String id;
    private String comics_websites_name;
    private String comics_websites_link;
    private String latest_chapter_name;
    
	public static Parcelable.Creator<ComicswebsitesData>getCreator()
    {
    	return CREATOR;
    }

    public ComicswebsitesData(){}

	
	/**
	 * Reads the four strings in exactly the order writeToParcel writes them; swapping any two
	 * lines would swap field values after a round trip.
	 */
	private ComicswebsitesData(Parcel data){
		id = data.readString();
		comics_websites_name = data.readString();
		comics_websites_link = data.readString();
		latest_chapter_name = data.readString();
	}
	

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getComics_websites_name() {
		return comics_websites_name;
	}
	public void setComics_websites_name(String comics_websites_name) {
		this.comics_websites_name = comics_websites_name;
	}
	public String getComics_websites_link() {
		return comics_websites_link;
	}
	public void setComics_websites_link(String comics_websites_link) {
		this.comics_websites_link = comics_websites_link;
	}
	public String getLatest_chapter_name() {
		return latest_chapter_name;
	}
	public void setLatest_chapter_name(String latest_chapter_name) {
		this.latest_chapter_name = latest_chapter_name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Parcel.writeString accepts null, so an unset field comes back as null after the round
		// trip.
		dest.writeString(id);
		dest.writeString(comics_websites_name);
		dest.writeString(comics_websites_link);
		dest.writeString(latest_chapter_name);
	}
	
	public static final Parcelable.Creator<ComicswebsitesData> CREATOR=new Creator<ComicswebsitesData>() {

		@Override
		public ComicswebsitesData createFromParcel(Parcel source) {
			return new ComicswebsitesData(source);
		}

		@Override
		public ComicswebsitesData[] newArray(int size) {
			return new ComicswebsitesData[size];
		}
	};
}
