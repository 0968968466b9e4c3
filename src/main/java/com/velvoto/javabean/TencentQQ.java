/*
 * Holds whether QQ sharing is open and the share message text, with getters and setters, and
 * implements Parcelable with writeToParcel writing nothing to the parcel.
 */
package com.velvoto.javabean;

import android.os.Parcel;
import android.os.Parcelable;

public class TencentQQ implements Parcelable {
	private boolean open;
	private String share_msg;

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	public String getShare_msg() {
		return share_msg;
	}

	public void setShare_msg(String share_msg) {
		this.share_msg = share_msg;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

}
