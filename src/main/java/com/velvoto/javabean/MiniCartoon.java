package com.velvoto.javabean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Holds one page of MiniCartoonItem entries together with its Pagination and an int limit_start,
 * all read and set through plain accessors.
 */
public class MiniCartoon implements Parcelable {

	private ArrayList<MiniCartoonItem> mini_cartoon;
	private Pagination pagination;
	/**
	 * Stays 0 until setLimit_start is called, since Java int fields default to 0.
	 */
	private int limit_start;
	
	public ArrayList<MiniCartoonItem> getMini_cartoon() {
		return mini_cartoon;
	}

	public void setMini_cartoon(ArrayList<MiniCartoonItem> mini_cartoon) {
		this.mini_cartoon = mini_cartoon;
	}

	public Pagination getPagination() {
		return pagination;
	}

	public void setPagination(Pagination pagination) {
		this.pagination = pagination;
	}

	public int getLimit_start() {
		return limit_start;
	}

	public void setLimit_start(int limit_start) {
		this.limit_start = limit_start;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {

	}
}
