/*
 * Bundles four lists, three of Book and one of Cartoon, and moves them through an Android Parcel.
 * writeToParcel writes editor, user, lastupdate and ad in that order. CREATOR builds a new
 * instance through the private constructor, which reads the four lists back in the same sequence.
 */
package com.velvoto.javabean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 首页pojo
 * 
 * 
 */
public class MainData implements Parcelable{

	ArrayList<Book> editor;// 编辑推荐

	ArrayList<Book> user;// 用户最爱

	ArrayList<Book> lastupdate;// 最新更新
	
	ArrayList<Cartoon> ad;

	public static Parcelable.Creator<MainData> getCreator() {
		return CREATOR;
	}

	public MainData() {
	}

	/**
	 * 从序列化中拿出数据
	 */
	private MainData(Parcel data) {
		// Each readArrayList call takes the next list from the parcel, so these four lines must
		// keep the order of writeToParcel; reading user before editor would swap their contents.
		editor = data.readArrayList(Book.class.getClassLoader());
		user = data.readArrayList(Book.class.getClassLoader());
		lastupdate = data.readArrayList(Book.class.getClassLoader());
		// The ad list resolves its elements with Cartoon's class loader rather than Book's.
		ad = data.readArrayList(Cartoon.class.getClassLoader());

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(editor);
		dest.writeList(user);
		dest.writeList(lastupdate);
		dest.writeList(ad);
	}

	public static final Parcelable.Creator<MainData> CREATOR = new Creator<MainData>() {

		@Override
		public MainData createFromParcel(Parcel source) {
			return new MainData(source);
		}

		@Override
		public MainData[] newArray(int size) {
			return new MainData[size];
		}
	};

	public ArrayList<Book> getEditor() {
		return editor;
	}

	public void setEditor(ArrayList<Book> editor) {
		this.editor = editor;
	}

	public ArrayList<Book> getUser() {
		return user;
	}

	public void setUser(ArrayList<Book> user) {
		this.user = user;
	}

	public ArrayList<Book> getLastupdate() {
		return lastupdate;
	}

	public void setLastupdate(ArrayList<Book> lastupdate) {
		this.lastupdate = lastupdate;
	}

	public ArrayList<Cartoon> getAd() {
		return ad;
	}

	public void setAd(ArrayList<Cartoon> ad) {
		this.ad = ad;
	}}
