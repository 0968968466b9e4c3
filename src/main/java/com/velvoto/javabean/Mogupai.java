/*
 * Holds three icon links, a nickname, an open flag and a share message. The constructor sets the
 * links and the nickname, while open starts false and share_msg starts null until their setters
 * run.
 */
package com.velvoto.javabean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 蘑菇牌
 */
public class Mogupai implements Parcelable{

    private String mIcon_30;//小图链接
	
	private String mIcon_50;//中图链接
	
	private String mIcon_100;//大图链接
	
	private String mNickName;//卡牌名称
	
	/**
	 * Defaults to false, since Java boolean fields start false; only setOpen changes it.
	 */
	private boolean open;
    
    private String share_msg;
	
	
	/**
	 * Parameters map one to one onto mIcon_30, mIcon_50, mIcon_100 and mNickName; as the only
	 * constructor, it makes callers supply all four.
	 */
	public Mogupai(String icon_30, String icon_50, String icon_100,
			String nickName) {
		this.mIcon_30 = icon_30;
		this.mIcon_50 = icon_50;
		this.mIcon_100 = icon_100;
		this.mNickName = nickName;
	}
	
	public String getmIcon_30() {
		return mIcon_30;
	}
	public void setmIcon_30(String mIcon_30) {
		this.mIcon_30 = mIcon_30;
	}
	public String getmIcon_50() {
		return mIcon_50;
	}
	public void setmIcon_50(String mIcon_50) {
		this.mIcon_50 = mIcon_50;
	}
	public String getmIcon_100() {
		return mIcon_100;
	}
	public void setmIcon_100(String mIcon_100) {
		this.mIcon_100 = mIcon_100;
	}
	public String getmNickName() {
		return mNickName;
	}
	public void setmNickName(String mNickName) {
		this.mNickName = mNickName;
	}
	public boolean isOpen() {
		return open;
	}
	public void setOpen(boolean open) {
		this.open = open;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		
	}

    public String getShare_msg() {
        return share_msg;
    }

    public void setShare_msg(String share_msg) {
        this.share_msg = share_msg;
    }
}
