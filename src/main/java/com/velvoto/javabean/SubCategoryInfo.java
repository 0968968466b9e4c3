/*
 * Carries one page of results: a list of Book, a list of Category and a Pagination. It moves
 * between components as a Parcelable: writeToParcel writes the fields, and CREATOR rebuilds them
 * through the private Parcel constructor in the same order.
 */
package com.velvoto.javabean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SubCategoryInfo implements Parcelable {
	ArrayList<Book> list;
	ArrayList<Category> type;
	Pagination pagination;

	/**
	 * Returns the same static CREATOR the framework uses.
	 */
	public static Parcelable.Creator<SubCategoryInfo> getCreator() {
		return CREATOR;
	}

	public SubCategoryInfo() {
	}

	private SubCategoryInfo(Parcel p) {
		// Reads must match writeToParcel exactly, first list, then type, then pagination; swapping
		// any two would hand Book data to the Category list. The class loaders resolve the element
		// classes recorded by writeList.
		list = (ArrayList<Book>) p.readArrayList(Book.class.getClassLoader());
		// readArrayList returns a raw ArrayList, so this assignment is unchecked and the element
		// types are not verified.
		type = p.readArrayList(Category.class.getClassLoader());
		pagination = p.readParcelable(Pagination.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// same order as read in SubCategoryInfo(Parcel)
		dest.writeList(list);
		dest.writeList(type);
		// The flag is fixed to PARCELABLE_WRITE_RETURN_VALUE instead of passing on the caller's
		// flags.
		dest.writeParcelable(pagination, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
	}

	/**
	 * Android finds a public static field named CREATOR to unparcel this class; createFromParcel
	 * calls the private constructor, and newArray sizes typed arrays.
	 */
	public static final Parcelable.Creator<SubCategoryInfo> CREATOR = new Creator<SubCategoryInfo>() {

		@Override
		public SubCategoryInfo[] newArray(int size) {
			return new SubCategoryInfo[size];
		}

		@Override
		public SubCategoryInfo createFromParcel(Parcel source) {
			return new SubCategoryInfo(source);
		}
	};

	public ArrayList<Category> getType() {
		return type;
	}

	public void setType(ArrayList<Category> type) {
		this.type = type;
	}

	public ArrayList<Book> getList() {
		return list;
	}

	public void setList(ArrayList<Book> list) {
		this.list = list;
	}

	public Pagination getPagination() {
		return pagination;
	}

	public void setPagination(Pagination pagination) {
		this.pagination = pagination;
	}

}
