/*
 * Wraps a list of comments held in the estimate field and passes it through an Android Parcel.
 * writeToParcel writes the list, and CREATOR rebuilds an instance through the private constructor,
 * which reads it back.
 */
package com.velvoto.javabean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CommentsInfo implements Parcelable {
    
    public static Parcelable.Creator<CommentsInfo>getCreator()
    {
    	return CREATOR;
    }

    public CommentsInfo(){}

	private static final int DESCRIBE = 0;
	
	ArrayList<CommentsData> estimate;
	
	private CommentsInfo(Parcel data){
		// readArrayList uses the CommentsData class loader to find the element classes while
		// unpacking the list.
		estimate = data.readArrayList(CommentsData.class.getClassLoader());
	}
	

	@Override
	public int describeContents() {
		return DESCRIBE;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(estimate);
	}
	
	public static final Parcelable.Creator<CommentsInfo> CREATOR=new Creator<CommentsInfo>() {

		@Override
		public CommentsInfo createFromParcel(Parcel source) {
			return new CommentsInfo(source);
		}

		@Override
		public CommentsInfo[] newArray(int size) {
			return new CommentsInfo[size];
		}
	};

	public ArrayList<CommentsData> getEstimate() {
		return estimate;
	}

	public void setEstimate(ArrayList<CommentsData> estimate) {
		this.estimate = estimate;
	}
	
	
	
}
