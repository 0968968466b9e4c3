/*
 * Carries a list of chapters together with the Pagination for the page they belong to, and moves
 * both through an Android Parcel. writeToParcel writes the list and then the pagination. CREATOR
 * rebuilds an instance through the private Parcel constructor, which reads them back in that same
 * order.
 */
package com.velvoto.javabean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ChaptersInfo implements Parcelable {
    
    public static Parcelable.Creator<ChaptersInfo>getCreator()
    {
    	return CREATOR;
    }

    public ChaptersInfo(){}

	private static final int DESCRIBE = 0;
	
	ArrayList<ChapterData> chapter;
	
    Pagination pagination;
	
	
	/**
	 * 从序列化中拿出数据
	 */
	private ChaptersInfo(Parcel data){
		// Reads must follow the write order in writeToParcel, list first, or the pagination bytes
		// would be read as list data.
		chapter = data.readArrayList(ChapterData.class.getClassLoader());
		pagination = data.readParcelable(Pagination .class.getClassLoader());;
	}
	

	@Override
	public int describeContents() {
		return DESCRIBE;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(chapter);
		// Pagination.writeToParcel ignores its flags argument, so this flag has no effect on what
		// is written.
		dest.writeParcelable(pagination, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		
	}
	
	public static final Parcelable.Creator<ChaptersInfo> CREATOR=new Creator<ChaptersInfo>() {

		@Override
		public ChaptersInfo createFromParcel(Parcel source) {
			return new ChaptersInfo(source);
		}

		@Override
		public ChaptersInfo[] newArray(int size) {
			return new ChaptersInfo[size];
		}
	};

	public ArrayList<ChapterData> getChapter() {
		return chapter;
	}

	public void setChapter(ArrayList<ChapterData> chapter) {
		this.chapter = chapter;
	}

	public Pagination getPagination() {
		return pagination;
	}


	public void setPagination(Pagination pagination) {
		this.pagination = pagination;
	}
	
}
