/*
 * Holds ten paging values, nine ints and the string all_items, each read and set through its own
 * accessor. writeToParcel writes all ten one after another, and CREATOR passes the parcel to the
 * private constructor, which reads them back in that exact order. The flags argument of
 * writeToParcel is not used.
 */
package com.velvoto.javabean;

import android.os.Parcel;
import android.os.Parcelable;

public class Pagination implements Parcelable{

    private int offset;
	
	/**
	 * Kept as a String, unlike the nine int fields, so it travels with writeString and readString
	 * and may be null.
	 */
	private String all_items;//检索结果数目
	
	private int page;//当前页码
	
	private int show_page;
	
	private int all_page;//总页数
	
	private int start;
	
	private int last_page;
	
	private int next_page;
	
	private int start_show_page;
	
	private int end_show_page;

	/**
	 * Every int field starts at 0 and all_items at null until set.
	 */
	public Pagination() {
	}

	/**
	 * Reads the fields in the order writeToParcel writes them.
	 */
	private Pagination(Parcel data) {
		// A Parcel has no field tags, so each read takes the next value in sequence; moving
		// all_items to another position would make readString consume int data and shift every
		// later field.
		offset = data.readInt();
		all_items = data.readString();
		page = data.readInt();
		show_page = data.readInt();
		all_page = data.readInt();
		start = data.readInt();
		last_page = data.readInt();
		next_page = data.readInt();
		start_show_page = data.readInt();
		end_show_page = data.readInt();
	}
	
	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public String getAll_items() {
		return all_items;
	}

	public void setAll_items(String all_items) {
		this.all_items = all_items;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getShow_page() {
		return show_page;
	}

	public void setShow_page(int show_page) {
		this.show_page = show_page;
	}

	public int getAll_page() {
		return all_page;
	}

	public void setAll_page(int all_page) {
		this.all_page = all_page;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getLast_page() {
		return last_page;
	}

	public void setLast_page(int last_page) {
		this.last_page = last_page;
	}

	public int getNext_page() {
		return next_page;
	}

	public void setNext_page(int next_page) {
		this.next_page = next_page;
	}

	public int getStart_show_page() {
		return start_show_page;
	}

	public void setStart_show_page(int start_show_page) {
		this.start_show_page = start_show_page;
	}

	public int getEnd_show_page() {
		return end_show_page;
	}

	public void setEnd_show_page(int end_show_page) {
		this.end_show_page = end_show_page;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		// Changing this order, or adding a field here, needs the same change in the Parcel
		// constructor, or values are restored into the wrong members.
		parcel.writeInt(offset);
		parcel.writeString(all_items);
		parcel.writeInt(page);
		parcel.writeInt(show_page);
		parcel.writeInt(all_page);
		parcel.writeInt(start);
		parcel.writeInt(last_page);
		parcel.writeInt(next_page);
		parcel.writeInt(start_show_page);
		parcel.writeInt(end_show_page);
	}

	public static final Parcelable.Creator<Pagination> CREATOR = new Creator<Pagination>() {

		@Override
		public Pagination createFromParcel(Parcel source) {
			return new Pagination(source);
		}

		@Override
		public Pagination[] newArray(int size) {
			return new Pagination[size];
		}
	};
}
