/*
 * Holds one settings object for each of four sharing services (TencentQQ, Renren, SinaWeibo,
 * Mogupai) behind getters and setters, and implements Parcelable with writeToParcel writing
 * nothing to the parcel.
 */
package com.velvoto.javabean;

import android.os.Parcel;
import android.os.Parcelable;

public class SnsInfo implements Parcelable {
	/**
	 * The fields are package-private, so other classes in com.velvoto.javabean can read and set
	 * them directly as well as through the accessors.
	 */
	TencentQQ qq;
	Renren renren;
	SinaWeibo weibo;
	Mogupai mogupai;
	public TencentQQ getQq() {
		return qq;
	}
	public void setQq(TencentQQ qq) {
		this.qq = qq;
	}
	public Renren getRenren() {
		return renren;
	}
	public void setRenren(Renren renren) {
		this.renren = renren;
	}
	public SinaWeibo getWeibo() {
		return weibo;
	}
	public void setWeibo(SinaWeibo weibo) {
		this.weibo = weibo;
	}
	public Mogupai getMogupai() {
		return mogupai;
	}
	public void setMogupai(Mogupai mogupai) {
		this.mogupai = mogupai;
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

}
