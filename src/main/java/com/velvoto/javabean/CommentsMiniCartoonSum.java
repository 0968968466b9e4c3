/*
 * Pairs a list of CommentsMiniCartoon entries with the Pagination of the page they came from, and
 * sends both through an Android Parcel. writeToParcel writes the list and then the pagination.
 * CREATOR hands the parcel to the private constructor, which reads them back in the same order.
 */
package com.velvoto.javabean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CommentsMiniCartoonSum implements Parcelable {
    
    public static Parcelable.Creator<CommentsMiniCartoonSum>getCreator()
    {
    	return CREATOR;
    }

    public CommentsMiniCartoonSum(){}

	private static final int DESCRIBE = 0;

	ArrayList<CommentsMiniCartoon> list;
	
	Pagination pagination;
	
	private CommentsMiniCartoonSum(Parcel data){
		// The list must be read before the pagination because that is the order writeToParcel
		// uses.
		list = data.readArrayList(CommentsMiniCartoon.class.getClassLoader());
		pagination = data.readParcelable(Pagination.class.getClassLoader());
	}
	

	
	public ArrayList<CommentsMiniCartoon> getList() {
		return list;
	}



	public void setList(ArrayList<CommentsMiniCartoon> list) {
		this.list = list;
	}



	public Pagination getPagination() {
		return pagination;
	}



	public void setPagination(Pagination pagination) {
		this.pagination = pagination;
	}



	@Override
	public int describeContents() {
		return DESCRIBE;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(list);
		// The caller's flags are handed on to Pagination.writeToParcel, which does not use them.
		dest.writeParcelable(pagination, flags);
	}
	
	public static final Parcelable.Creator<CommentsMiniCartoonSum> CREATOR=new Creator<CommentsMiniCartoonSum>() {

		@Override
		public CommentsMiniCartoonSum createFromParcel(Parcel source) {
			return new CommentsMiniCartoonSum(source);
		}

		@Override
		public CommentsMiniCartoonSum[] newArray(int size) {
			return new CommentsMiniCartoonSum[size];
		}
	};
	
}
