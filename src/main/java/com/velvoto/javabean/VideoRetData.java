/*
 * Holds one page of Video results with its Pagination and moves it as a Parcelable. writeToParcel
 * writes the video list and then the pagination, and CREATOR rebuilds an instance through the
 * private constructor, which reads them back in that same order.
 */
package com.velvoto.javabean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class VideoRetData implements Parcelable {
	private ArrayList<Video> video;
	private Pagination pagination;

	public static Parcelable.Creator<VideoRetData> getCreator() {
		return CREATOR;
	}

	private VideoRetData(Parcel p) {
		// The cast is unchecked because readArrayList returns a raw list; Video's class loader
		// resolves the element classes written by writeList.
		video = (ArrayList<Video>) p.readArrayList(Video.class.getClassLoader());
		pagination = p.readParcelable(Pagination.class.getClassLoader());
	}

	public VideoRetData() {
	}

	public ArrayList<Video> getVideo() {
		return video;
	}

	public void setVideo(ArrayList<Video> video) {
		this.video = video;
	}

	public Pagination getPagination() {
		return pagination;
	}

	public void setPagination(Pagination pagination) {
		this.pagination = pagination;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(video);
		// Unlike SubCategoryInfo, the caller's flags are passed on unchanged to the nested
		// Pagination.
		dest.writeParcelable(pagination, flags);
	}

	/**
	 * createFromParcel depends on the field order in writeToParcel, so any field added must be
	 * written and read at the same position.
	 */
	public static final Parcelable.Creator<VideoRetData> CREATOR = new Creator<VideoRetData>() {

		@Override
		public VideoRetData[] newArray(int size) {
			return new VideoRetData[size];
		}

		@Override
		public VideoRetData createFromParcel(Parcel source) {
			return new VideoRetData(source);
		}
	};
}
